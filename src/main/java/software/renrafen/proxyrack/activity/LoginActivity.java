/*
 * Sign-in and sign-up screen. In login mode, loginClick checks for empty fields and calls
 * sendLoginRequest. A successful reply chains into requestServers with the same credentials, which
 * stores the login state, the credentials and the server list in default shared preferences and
 * then opens MainActivity. setCreateAccount switches to sign-up mode and reveals the email field;
 * createAccountClick validates the input, calls requestSignup, saves the pending credentials and
 * opens EmailVerificationActivity. Validation problems appear as EditText errors, server problems
 * as toasts, and network failures are only logged after the progress dialog is hidden.
 */
package software.renrafen.proxyrack.activity;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.manager.NetworkManager;
import software.renrafen.proxyrack.model.LoginResponse;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.model.SignupResponse;
import software.renrafen.proxyrack.util.UtilsHelper;

public class LoginActivity extends TrackedActivity {

    /**
     * Preference keys; LaunchVPN reads USER_LOGIN and USER_PASSWORD to fill a VPN profile.
     */
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_PASSWORD = "userPassword";
    public static final String USER_EMAIL = "userEmail";
    public static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
    public static final String JSON_SERVERS_KEY = "jsonServersKey";

    @BindView(R.id.content_layout)
    ViewGroup containerView;
    @BindView(R.id.email_edit)
    EditText emailEdit;
    @BindView(R.id.username_edit)
    EditText usernameEdit;
    @BindView(R.id.password_edit)
    EditText passwordEdit;
    @BindView(R.id.email_separator)
    View emailSeparator;
    @BindView(R.id.show_password_checkbox)
    CheckBox showPasswordCheckbox;
    @BindView(R.id.back_to_login_button)
    View backToLoginButton;
    @BindView(R.id.forgot_password_button)
    View forgotPasswordButton;
    @BindView(R.id.login_button)
    Button loginButton;
    @BindView(R.id.create_account_button)
    Button createAccountButton;

    /**
     * Set by getCredentials when a field is empty; it is reset before each validation pass so old
     * errors do not block a new attempt.
     */
    private boolean credentialsError;

    /**
     * Decides which button the keyboard's Done action presses, and whether Back leaves the screen
     * or returns to login mode.
     */
    private boolean createAccount = false;
    /**
     * Kept in fields because requestServers runs after the login reply and needs the same
     * credentials.
     */
    private String login;
    private String password;

    /**
     * Created on the first request and shown again with show() on later ones; callbacks hide it
     * rather than dismiss it, so it can be reused.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        // Layout transition for showing and hiding the sign-up fields
        LayoutTransition lt = new LayoutTransition();
        // Hidden sign-up views vanish at once instead of fading, and the zero delay lets the
        // remaining views move into place immediately.
        lt.disableTransitionType(LayoutTransition.DISAPPEARING);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        containerView.setLayoutTransition(lt);

        initViews();
    }

    private void initViews() {

        showPasswordCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is captured so the cursor can be put back at the end of the text
                // after the transformation changes.
                int len = passwordEdit.getText().length();
                if (showPasswordCheckbox.isChecked()) {
                    passwordEdit.setTransformationMethod(null);
                    passwordEdit.setSelection(len);
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordEdit.setSelection(len);
                }
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the password field presses the button for the current mode; any other
                // IME action is reported as not handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (createAccount) {
                        createAccountButton.performClick();
                    } else {
                        loginButton.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // The filter array replaces any input filters these fields had before.
        usernameEdit.setFilters(new InputFilter[]{UtilsHelper.spaceFilter()});
        emailEdit.setFilters(new InputFilter[]{UtilsHelper.spaceFilter()});
    }

    private void setCreateAccount(
            final boolean createAccount) {

        this.createAccount = createAccount;
        emailEdit.setVisibility(createAccount ? View.VISIBLE : View.GONE);
        emailSeparator.setVisibility(createAccount ? View.VISIBLE : View.GONE);
        showPasswordCheckbox.setVisibility(createAccount ? View.VISIBLE : View.GONE);
        backToLoginButton.setVisibility(createAccount ? View.VISIBLE : View.GONE);
        forgotPasswordButton.setVisibility(createAccount ? View.GONE : View.VISIBLE);
        loginButton.setVisibility(!createAccount ? View.VISIBLE : View.GONE);
        // Leaving sign-up while the password is visible clicks the checkbox, which unchecks it and
        // runs its listener so the text is masked again.
        if (!createAccount && showPasswordCheckbox.isChecked()) {
            showPasswordCheckbox.performClick();
        }

        clearEditTextErrors();
    }

    public void createAccountClick(View v) {
        clearEditTextErrors();
        // The first click only switches into sign-up mode; a second click validates the input and
        // submits it.
        if (!createAccount) {
            setCreateAccount(true);
        } else {
            credentialsError = false;
            // All three fields are read before checking, so every empty field shows its error at
            // the same time.
            String email = getCredentials(emailEdit);
            String pass = getCredentials(passwordEdit);
            final String login = getCredentials(usernameEdit);

            if (!credentialsError) {
                // Checks run in order (username, then email), and only the first failing field
                // gets an error.
                if (checkUserNameEditText(usernameEdit)) {
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        if (progressDialog == null) {
                            progressDialog = UtilsHelper.createProgressDialog(this);
                        } else progressDialog.show();

                        /*Instantiating call interface*/
                        final Call<SignupResponse> call =
                                NetworkManager.getApi(LoginActivity.this).requestSignup(email, login, pass);
                        /*Sending request asynchronously*/
                        call.enqueue(new Callback<SignupResponse>() {
                            @Override
                            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                                // Retrofit gives a null body for non-success responses, which is
                                // reported as a generic server error.
                                if (response.body() == null) {
                                    progressDialog.hide();
                                    UtilsHelper.makeToast(LoginActivity.this, getResources().getString(R.string.server_error));
                                } else if (response.body().success) {
                                    progressDialog.hide();
                                    Intent intent = new Intent(LoginActivity.this, EmailVerificationActivity.class);
                                    // The pending credentials are saved with the isUserWaitingCode
                                    // flag. This activity then finishes, so Back from the
                                    // verification screen does not return here.
                                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                                            .putBoolean("isUserWaitingCode", true)
                                            .putString(USER_LOGIN, login)
                                            .putString(USER_PASSWORD, pass)
                                            .putString(USER_EMAIL, email)
                                            .apply();
                                    startActivity(intent);
                                    LoginActivity.this.finish();
                                } else {
                                    progressDialog.hide();
                                    // A rejected sign-up shows the server's message on the
                                    // password field.
                                    passwordEdit.setError(response.body().message);
                                }
                            }

                            @Override
                            public void onFailure(Call<SignupResponse> call, Throwable t) {
                                progressDialog.hide();
                                Log.e("Registration Error ", t.getMessage());
                            }
                        });
                    } else {
                        emailEdit.setError(getString(R.string.incorrect_email));
                    }
                }
            }
        }
    }

    private void clearEditTextErrors() {
        passwordEdit.setError(null);
        usernameEdit.setError(null);
        emailEdit.setError(null);
    }

    public void backToLoginClick(View view) {
        setCreateAccount(false);
    }

    public void loginClick(View v) {
        clearEditTextErrors();
        credentialsError = false;
        login = getCredentials(usernameEdit);
        password = getCredentials(passwordEdit);
        if (!credentialsError) {

            // A new progress dialog is created from the utility; an existing one is shown again.
            if(progressDialog==null)
            {
                progressDialog=UtilsHelper.createProgressDialog(this);
            }
            else progressDialog.show();

            sendLoginRequest(login, password);
        }
    }

    private void sendLoginRequest(final String login, final String pass) {
    /*Instantiating call interface*/
        final Call<LoginResponse> call = NetworkManager.getApi(LoginActivity.this).loginUser(login, pass);
    /*Sending request asynchronously*/
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> ignored, Response<LoginResponse> response) {
                if (response.body() == null) {
                    progressDialog.hide();
                    UtilsHelper.makeToast(LoginActivity.this, getResources().getString(R.string.server_error));
                } else if (!response.body().error) {
                    // A successful login keeps the dialog showing, because requestServers hides it
                    // or leaves the screen.
                    requestServers();
                } else {
                    // A wrong login is recognised by comparing the server message, ignoring case,
                    // with the wrong_login string; any other error message gives the generic
                    // toast.
                    if (response.body().message.equalsIgnoreCase(getResources().getString(R.string.wrong_login))) {
                        wrongLoginResponse();
                    } else {
                        progressDialog.hide();
                        UtilsHelper.makeToast(LoginActivity.this, getResources().getString(R.string.server_error));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                progressDialog.hide();
                Log.e("Login Error ", t.getMessage());
            }
        });
    }

    private String getCredentials(EditText text) {
        String str = null;
        // An empty field sets its error, raises credentialsError and returns null. Text made only
        // of spaces counts as non-empty and is returned unchanged.
        if (text.length() == 0) {
            text.setError(getResources().getString(R.string.credentials_error_empty));
            credentialsError = true;
        } else {
            str = text.getText().toString();
        }
        return str;
    }

    private boolean checkUserNameEditText(EditText editText) {
        // The username must be three or more letters, digits or underscores: "user_1" passes,
        // while "ab" (too short) and "user-1" (hyphen) fail.
        String regex = "^([a-zA-Z0-9_]{3,}$)";
        Matcher matcher;
        Pattern pattern;
        boolean check = true;

        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(editText.getText());

        if (!matcher.matches()) {
            editText.setError(getString(R.string.username_error));
            check = false;
        }
        return check;
    }

    public void wrongLoginResponse() {
        progressDialog.hide();
        passwordEdit.setError(getResources().getString(R.string.wrong_login));
    }

    private void requestServers() {
    /*Instantiating call interface*/
        final Call<ServersResponse> call = NetworkManager.getApi(LoginActivity.this).requestServers(login, password);
    /*Sending request asynchronously*/
        call.enqueue(new Callback<ServersResponse>() {
            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                if (response.body() == null) {
                    progressDialog.hide();
                    UtilsHelper.makeToast(LoginActivity.this, getResources().getString(R.string.server_error));
                    return;
                }

                // The body's string form is stored as the servers JSON and also parsed back with
                // Gson; only a non-null servers field counts as success.
                String serversJson = response.body().toString();
                Gson gson = new Gson();
                ServersResponse serversResponse = gson.fromJson(response.body().toString(), ServersResponse.class);

                if (serversResponse.servers == null) {
                    progressDialog.hide();
                    UtilsHelper.makeToast(LoginActivity.this, getResources().getString(R.string.server_error));
                } else {
                    // Login state, credentials and the servers JSON are written together, and
                    // MainActivity replaces this screen.
                    PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                            .putBoolean(IS_USER_LOGGED_IN, true)
                            .putString(USER_LOGIN, login)
                            .putString(USER_PASSWORD, password)
                            .putString(JSON_SERVERS_KEY, serversJson).apply();

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    LoginActivity.this.finish();
                }
            }

            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
                progressDialog.hide();
                Log.e("Error", t.getMessage());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In sign-up mode, Back returns to login mode instead of closing the activity.
        if (createAccount) {
            setCreateAccount(false);
        } else {
            super.onBackPressed();
        }
    }

    public void forgotPassword(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.forgot_password_url)));
        // With no app able to open the URL, a toast is shown instead of crashing.
        try {
            startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e) {
            UtilsHelper.makeToast(this, getString(R.string.no_browser_installed));
        }
    }
}
