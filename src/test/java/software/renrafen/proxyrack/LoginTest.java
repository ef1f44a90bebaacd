/*
 * Tests of the login screen, which host.launch opens for a user who is not signed in. They cover
 * empty and wrong credentials, and local checks on the sign-up form. They follow a sign-up to the
 * main screen using the code the local server prints. They check that an error status at each
 * server step of login, sign-up and verification shows one more toast while the current screen
 * stays put. The last test checks that "forgot password" hands a browser intent to the system.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.renrafen.proxyrack.activity.EmailVerificationActivity;
import software.renrafen.proxyrack.activity.LoginActivity;
import software.renrafen.proxyrack.activity.MainActivity;

public class LoginTest extends AppTest {

    @Test
    public void knownUserReachesMainScreen() {
        MainActivity main = logIn();
        assertEquals("Amsterdam", text(main, R.id.server_city_text));
    }

    @Test
    public void wrongOrEmptyCredentialsShowFieldErrors() {
        Activity login = host.launch();
        click(login, R.id.login_button);
        // With both fields empty, the error appears at once, with no server call.
        assertEquals(login.getString(R.string.credentials_error_empty), error(login, R.id.username_edit));

        type(login, R.id.username_edit, "demo");
        type(login, R.id.password_edit, "wrong");
        click(login, R.id.login_button);
        // The server's answer comes back on another thread, so the test waits until an error
        // appears on the password field.
        host.waitFor("the wrong-login error", () -> error(login, R.id.password_edit) != null);
        assertEquals(login.getString(R.string.wrong_login), error(login, R.id.password_edit));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void newAccountIsVerifiedByTheMailedCode() {
        Activity login = host.launch();
        // The first click on create account switches the form to sign-up, which shows the email
        // field. Later clicks submit the form.
        click(login, R.id.create_account_button);
        type(login, R.id.email_edit, "new@example.com");
        type(login, R.id.username_edit, "ab");
        type(login, R.id.password_edit, "secret");
        click(login, R.id.create_account_button);
        // The username "ab" is rejected on the device before the email is looked at.
        assertEquals(login.getString(R.string.username_error), error(login, R.id.username_edit));

        type(login, R.id.username_edit, "newuser");
        type(login, R.id.email_edit, "not-an-email");
        click(login, R.id.create_account_button);
        assertEquals(login.getString(R.string.incorrect_email), error(login, R.id.email_edit));

        // The local server prints each verification code to standard output, so output is captured
        // while signing up. The finally block restores the console even if the wait times out.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            type(login, R.id.email_edit, "new@example.com");
            click(login, R.id.create_account_button);
            host.waitFor("the verification screen", () -> host.top() instanceof EmailVerificationActivity);
        } finally {
            System.setOut(console);
        }
        Matcher code = Pattern.compile("Verification code for new@example.com: (\\d+)").matcher(printed.toString());
        assertTrue(code.find());

        Activity verification = host.top();
        click(verification, R.id.verify_button);
        assertEquals(login.getString(R.string.credentials_error_empty), error(verification, R.id.code_edit));

        // Prefixing "x" gives a code that passes the device's non-empty check but does not match,
        // so the error text comes from the server.
        type(verification, R.id.code_edit, "x" + code.group(1));
        click(verification, R.id.verify_button);
        host.waitFor("the server's message", () -> error(verification, R.id.code_edit) != null);
        assertEquals("Wrong verification code", error(verification, R.id.code_edit));

        type(verification, R.id.code_edit, code.group(1));
        click(verification, R.id.verify_button);
        host.waitFor("the main screen", () -> host.top() instanceof MainActivity);
    }

    @Test
    public void serverErrorStatusesAreShownAsServerErrors() throws Exception {
        // At first every request fails with 503. In each later call, the listed paths get the body
        // given next to them, so every step moves one request further before the next one fails.
        serverFails(503);
        Activity login = host.launch();
        type(login, R.id.username_edit, "demo");
        type(login, R.id.password_edit, "demo1234");
        click(login, R.id.login_button);
        // Each failing step adds exactly one toast, so the running count tells which step failed.
        host.waitFor("the login's error", () -> ShadowToast.shownToastCount() == 1);

        // Login now succeeds, so the 503 comes from loading the server list that follows it.
        serverFails(503, "/vpn-client/json/login", NO_ERROR);
        click(login, R.id.login_button);
        host.waitFor("the server list's error", () -> ShadowToast.shownToastCount() == 2);

        click(login, R.id.create_account_button);
        type(login, R.id.email_edit, "new@example.com");
        click(login, R.id.create_account_button);
        host.waitFor("the sign-up's error", () -> ShadowToast.shownToastCount() == 3);
        // A failed sign-up must leave the user on the login screen.
        assertTrue(host.top() instanceof LoginActivity);

        String success = "{\"success\":true,\"message\":\"\"}";
        // A successful sign-up body lets the verification screen open. The verify request then
        // fails.
        serverFails(503, "/vpn-client/mobile/signup", success);
        click(login, R.id.create_account_button);
        host.waitFor("the verification screen", () -> host.top() instanceof EmailVerificationActivity);
        Activity verification = host.top();
        type(verification, R.id.code_edit, "123456");
        click(verification, R.id.verify_button);
        host.waitFor("the verification's error", () -> ShadowToast.shownToastCount() == 4);

        // Once verify succeeds, the app signs in, and that sign-in is what fails next.
        serverFails(503, "/vpn-client/mobile/verify", success);
        click(verification, R.id.verify_button);
        host.waitFor("the sign-in's error", () -> ShadowToast.shownToastCount() == 5);

        // With both verify and login answering, only the server list fails. The error shows as
        // server_error and the verification screen stays on top.
        serverFails(503, "/vpn-client/mobile/verify", success, "/vpn-client/json/login", NO_ERROR);
        click(verification, R.id.verify_button);
        host.waitFor("the server list's error", () -> ShadowToast.shownToastCount() == 6);
        assertEquals(login.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EmailVerificationActivity);
    }

    @Test
    public void forgotPasswordOpensTheBrowser() {
        Activity login = host.launch();
        click(login, R.id.forgot_password_button);
        // No app activity answers the link, so Host puts the browser intent in outside. It is the
        // first entry, because nothing else has left the app since launch.
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.forgot_password_url), browser.getDataString());
        assertNull(error(login, R.id.password_edit));
    }
}
