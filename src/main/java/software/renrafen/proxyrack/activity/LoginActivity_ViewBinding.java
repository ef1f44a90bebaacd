/*
 * Fills each @BindView field of LoginActivity by resource id through the Finder; the string
 * argument names the field for lookup error messages. Views declared as plain View use
 * findRequiredView, and the rest use the typed lookup that casts to the field's class. unbind
 * nulls every field and then the target, so it can run only once per binding.
 */
package software.renrafen.proxyrack.activity;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import software.renrafen.proxyrack.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  public LoginActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.containerView = finder.findRequiredViewAsType(source, R.id.content_layout, "field 'containerView'", ViewGroup.class);
    target.emailEdit = finder.findRequiredViewAsType(source, R.id.email_edit, "field 'emailEdit'", EditText.class);
    target.usernameEdit = finder.findRequiredViewAsType(source, R.id.username_edit, "field 'usernameEdit'", EditText.class);
    target.passwordEdit = finder.findRequiredViewAsType(source, R.id.password_edit, "field 'passwordEdit'", EditText.class);
    target.emailSeparator = finder.findRequiredView(source, R.id.email_separator, "field 'emailSeparator'");
    target.showPasswordCheckbox = finder.findRequiredViewAsType(source, R.id.show_password_checkbox, "field 'showPasswordCheckbox'", CheckBox.class);
    target.backToLoginButton = finder.findRequiredView(source, R.id.back_to_login_button, "field 'backToLoginButton'");
    target.forgotPasswordButton = finder.findRequiredView(source, R.id.forgot_password_button, "field 'forgotPasswordButton'");
    target.loginButton = finder.findRequiredViewAsType(source, R.id.login_button, "field 'loginButton'", Button.class);
    target.createAccountButton = finder.findRequiredViewAsType(source, R.id.create_account_button, "field 'createAccountButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call finds target null and throws, rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.containerView = null;
    target.emailEdit = null;
    target.usernameEdit = null;
    target.passwordEdit = null;
    target.emailSeparator = null;
    target.showPasswordCheckbox = null;
    target.backToLoginButton = null;
    target.forgotPasswordButton = null;
    target.loginButton = null;
    target.createAccountButton = null;

    // Dropping the target releases the activity and marks this binding as cleared.
    this.target = null;
  }
}
