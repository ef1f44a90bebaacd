package software.renrafen.proxyrack;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;
import software.renrafen.proxyrack.activity.MainActivity;

/**
 * Runs the app in Robolectric against the API stand-in, with a {@link Host} doing the system's
 * part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class AppTest {

    protected ApiServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.HTTP_PORT, ApiServer.VPN_PORT).start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new Host();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Logs in through the login screen as a user would and returns the main screen. */
    protected MainActivity logIn() {
        Activity login = host.launch();
        type(login, R.id.username_edit, "demo");
        type(login, R.id.password_edit, "demo1234");
        click(login, R.id.login_button);
        host.waitFor("the main screen", () -> host.top() instanceof MainActivity);
        return (MainActivity) host.top();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
