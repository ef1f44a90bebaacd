/*
 * Checks the emailed code for the address stored at sign-up, then signs in and opens the main
 * screen. The steps run as a chain of asynchronous calls: verifyClick sends the code, signIn logs
 * in with the stored login and password, and on success it asks for the server list. The logged-in
 * flag and that list are then stored, and MainActivity replaces this screen. The preferences
 * written before this screen under LoginActivity's keys supply the email, login and password.
 * Failed steps end in signInFailed, except a network failure of the code check, which only
 * dismisses the progress dialog and logs.
 */
package software.renrafen.proxyrack.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.manager.NetworkManager;
import software.renrafen.proxyrack.model.LoginResponse;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.model.VerifyCodeResponse;
import software.renrafen.proxyrack.util.UtilsHelper;

/**
 * Takes the code sent to the email given at sign-up, then signs in with the stored credentials.
 */
public class EmailVerificationActivity extends TrackedActivity {

    private EditText codeEdit;
    /**
     * Created by each verifyClick and dismissed by the failure and rejection branches, so
     * signInFailed and the callbacks rely on verifyClick having run first.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        codeEdit = findViewById(R.id.code_edit);
    }

    public void verifyClick(View view) {
        codeEdit.setError(null);
        // An empty code is marked on the field and no network call is made.
        if (codeEdit.length() == 0) {
            codeEdit.setError(getString(R.string.credentials_error_empty));
            return;
        }
        progressDialog = UtilsHelper.createProgressDialog(this);
        // If no email is stored under LoginActivity.USER_EMAIL, an empty string is sent.
        String email = PreferenceManager.getDefaultSharedPreferences(this).getString(LoginActivity.USER_EMAIL, "");
        NetworkManager.getApi(this).verifyCode(email, codeEdit.getText().toString()).enqueue(new Callback<VerifyCodeResponse>() {
            @Override
            public void onResponse(Call<VerifyCodeResponse> call, Response<VerifyCodeResponse> response) {
                // A missing body, which Retrofit gives for an error HTTP status, is treated as a
                // server error.
                if (response.body() == null) {
                    signInFailed();
                } else if (response.body().success) {
                    // Cleared as soon as the code is accepted and before sign-in, so it stays
                    // cleared even if the sign-in below fails.
                    PreferenceManager.getDefaultSharedPreferences(EmailVerificationActivity.this).edit()
                            .putBoolean("isUserWaitingCode", false).apply();
                    signIn();
                } else {
                    progressDialog.dismiss();
                    // A rejected code keeps the user on this screen with the server's message on
                    // the field, so another code can be tried.
                    codeEdit.setError(response.body().message);
                }
            }

            @Override
            public void onFailure(Call<VerifyCodeResponse> call, Throwable t) {
                progressDialog.dismiss();
                Log.e("Verification Error ", t.getMessage());
            }
        });
    }

    /**
     * Login runs first and the server list is requested only if login reports no error; both calls
     * use the same stored credentials.
     */
    private void signIn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String login = prefs.getString(LoginActivity.USER_LOGIN, "");
        final String password = prefs.getString(LoginActivity.USER_PASSWORD, "");
        NetworkManager.getApi(this).loginUser(login, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.body() != null && !response.body().error) {
                    NetworkManager.getApi(EmailVerificationActivity.this).requestServers(login, password).enqueue(new Callback<ServersResponse>() {
                        @Override
                        public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                            if (response.body() != null && response.body().servers != null) {
                                // The flag and the server list's string form go into one edit, so
                                // both are applied together before the main screen opens; finish
                                // then removes this screen from the back stack.
                                PreferenceManager.getDefaultSharedPreferences(EmailVerificationActivity.this).edit()
                                        .putBoolean(LoginActivity.IS_USER_LOGGED_IN, true)
                                        .putString(LoginActivity.JSON_SERVERS_KEY, response.body().toString()).apply();
                                startActivity(new Intent(EmailVerificationActivity.this, MainActivity.class));
                                finish();
                            } else {
                                signInFailed();
                            }
                        }

                        @Override
                        public void onFailure(Call<ServersResponse> call, Throwable t) {
                            signInFailed();
                        }
                    });
                } else {
                    signInFailed();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                signInFailed();
            }
        });
    }

    /**
     * The shared end of every failed sign-in step: it hides the progress dialog and shows the
     * generic server error.
     */
    private void signInFailed() {
        progressDialog.dismiss();
        UtilsHelper.makeToast(this, getString(R.string.server_error));
    }
}
