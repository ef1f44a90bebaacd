/*
 * Exercises the main screen's settings dialog and the VPN service's blocking tunnel: the user
 * details and sharing, logging out from the dialog and after the saved password is changed,
 * blocking traffic while the VPN is off, and reconnecting on a boot broadcast. Tests log in, click
 * views of the dialog that openSettings returns, and wait on host for screens, service state or
 * notifications. ToyVpnService.isNetworkDisabled is read as static state that the service and the
 * tests share.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import apiserver.ApiServer;
import software.renrafen.proxyrack.activity.LaunchVPN;
import software.renrafen.proxyrack.activity.LoginActivity;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.service.ToyVpnService;

public class SettingsTest extends AppTest {

    private Dialog openSettings(MainActivity main) {
        // Settings opens as a dialog, not an activity, so the latest dialog after the menu click
        // is taken as the settings dialog.
        shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String notificationText(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the text of the first notification that the manager reports, or null when none
        // is posted.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
        return null;
    }

    @Test
    public void settingsShowTheUserAndShare() {
        MainActivity main = logIn();
        Dialog settings = openSettings(main);
        assertEquals("demo", ((TextView) settings.findViewById(R.id.setting_user_name)).getText().toString());
        assertEquals("Version 1.01", ((TextView) settings.findViewById(R.id.version_id_tv)).getText().toString());

        settings.findViewById(R.id.share_on_twitter_layout).performClick();
        host.settle();
        // The Twitter share leaves the app, so its intent is read as the last entry of
        // host.outside rather than as an opened activity.
        Intent twitter = host.outside.get(host.outside.size() - 1);
        assertEquals("http://twitter.com/share?url=" + main.getString(R.string.share_url) + "&text="
                + main.getString(R.string.share_text), twitter.getDataString());

        settings.findViewById(R.id.share_on_facebook_layout).performClick();
        host.settle();
        assertTrue(host.opened.contains(FacebookActivity.class));
    }

    @Test
    public void logOutFromSettingsOrFromTheServer() {
        MainActivity main = logIn();
        Dialog settings = openSettings(main);
        // Ticks connect-on-startup before logging out, so the restartvpnonboot check below shows
        // that logout turns it off.
        settings.findViewById(R.id.connect_on_startup_checkbox).performClick();
        settings.findViewById(R.id.logout_button).performClick();
        host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Both reads default to true, so each assertion passes only if the key was written as
        // false, not merely left out.
        assertFalse(prefs.getBoolean("isUserLoggedIn", true));
        assertFalse(prefs.getBoolean("restartvpnonboot", true));

        MainActivity again = logIn();
        // The saved password is changed outside the app; after help opens and closes, the app is
        // expected to land on LoginActivity with the logged-in flag cleared.
        prefs.edit().putString("userPassword", "changed elsewhere").apply();
        shadowOf(again).clickMenuItem(R.id.help_menu_item);
        host.settle();
        host.top().finish();
        host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
        assertFalse(prefs.getBoolean("isUserLoggedIn", true));
    }

    @Test
    public void disabledInternetBlocksTrafficWhileTheVpnIsOff() throws Exception {
        MainActivity main = logIn();
        CheckBox disable = openSettings(main).findViewById(R.id.disable_internet_checkbox);
        disable.performClick();
        // Ticking the box raises the blocking tunnel while no VPN is connected: its notification
        // shows network_disabled, and the main screen still reads not connected.
        host.waitFor("the blocking tunnel", ToyVpnService::isNetworkDisabled);
        assertEquals(main.getString(R.string.network_disabled), notificationText(main));
        assertTrue(disable.isChecked());
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.connection_text));

        click(main, R.id.connect_button);
        waitForState(main, R.string.connected);
        // A real connection replaces the blocking tunnel. After closeVpnPort drops that
        // connection, blocking comes back by itself because the box is still ticked.
        assertFalse(ToyVpnService.isNetworkDisabled());

        server.closeVpnPort();
        host.waitFor("the blocking tunnel after the drop", ToyVpnService::isNetworkDisabled);
        waitForState(main, R.string.not_connected);

        disable.performClick();
        host.waitFor("the open network", () -> !ToyVpnService.isNetworkDisabled());
        // The default is true, so this passes only if unticking stored false under this key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("software.renrafen.proxyrack.disableintenet", true));
    }

    @Test
    public void blockingTunnelNeedsTheVpnConsent() {
        Context app = RuntimeEnvironment.getApplication();
        // The user gave the VPN to another app, and the system restarts the sticky service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // With prepare returning an intent, ShadowVpnBuilder.establish gives no descriptor, so the
        // service must neither report blocking nor post a notification.
        app.startService(new Intent(app, ToyVpnService.class));
        host.settle();
        assertFalse(ToyVpnService.isNetworkDisabled());
        assertNull(notificationText(app));
    }

    @Test
    public void connectOnStartupRelaunchesTheDroppedVpn() throws Exception {
        MainActivity main = logIn();
        ((CheckBox) openSettings(main).findViewById(R.id.connect_on_startup_checkbox)).performClick();
        click(main, R.id.connect_button);
        waitForState(main, R.string.connected);
        server.closeVpnPort();
        waitForState(main, R.string.not_connected);
        // closeVpnPort left nothing listening on the VPN port, so a fresh server on the same ports
        // gives the boot reconnect something to reach.
        server.stop();
        server = new ApiServer(ApiServer.HTTP_PORT, ApiServer.VPN_PORT).start();

        // Counts the LaunchVPN openings before the broadcast, so the check below proves that the
        // boot broadcast added exactly one launch.
        int launches = java.util.Collections.frequency(host.opened, LaunchVPN.class);
        host.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitForState(main, R.string.connected);
        assertEquals(launches + 1, java.util.Collections.frequency(host.opened, LaunchVPN.class));

        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);
        // After a manual disconnect, a boot broadcast must not launch LaunchVPN again, so the
        // count stays one above the starting value.
        host.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(launches + 1, java.util.Collections.frequency(host.opened, LaunchVPN.class));
    }
}
