/*
 * Acts only on the boot-completed broadcast, and starts LaunchVPN's background action with the
 * stored profile UUID when the restart preference is on.
 */
package software.renrafen.proxyrack.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import software.renrafen.proxyrack.activity.LaunchVPN;

/**
 * After boot, with "Connect on startup" set, launches the last connected profile again in the
 * background.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("alwaysOnVpn", null);
        // Both are required; ProfileManager removes alwaysOnVpn when the user disconnects, which
        // stops the restart.
        if (prefs.getBoolean("restartvpnonboot", false) && uuid != null) {
            Intent launch = new Intent(LaunchVPN.LAUNCH_VPN_BACKGROUND_ACTION);
            launch.putExtra(LaunchVPN.EXTRA_KEY, uuid);
            // Needed because the activity is started from a receiver's context rather than an
            // activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
