/*
 * Starts OpenVPNService with the profile's UUID, username and password as extras; the password
 * travels this way because the saved profile does not hold it.
 */
package software.renrafen.proxyrack.vpn;

import android.content.Context;
import android.content.Intent;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.mUuid);
        intent.putExtra(OpenVPNService.EXTRA_USERNAME, profile.mUsername);
        intent.putExtra(OpenVPNService.EXTRA_PASSWORD, profile.mTransientPW);
        context.startService(intent);
    }
}
