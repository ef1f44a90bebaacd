package software.renrafen.proxyrack.vpn;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Keeps the imported profiles, so that a later start of the app, or of the device, finds them.
 */
public class ProfileManager {

    private static final String PROFILES = "VPNList";
    private static final String ALWAYS_ON_VPN = "alwaysOnVpn";

    public static VpnProfile get(Context context, String uuid) {
        String json = context.getSharedPreferences(PROFILES, Context.MODE_PRIVATE).getString(uuid, null);
        return json == null ? null : new Gson().fromJson(json, VpnProfile.class);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        context.getSharedPreferences(PROFILES, Context.MODE_PRIVATE).edit()
                .putString(profile.mUuid, new Gson().toJson(profile)).apply();
    }

    /**
     * The user ended the connection: the profile is no longer restarted when the device boots.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(ALWAYS_ON_VPN).apply();
    }
}
