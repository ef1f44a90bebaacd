/*
 * Holds an imported profile; ProfileManager stores it as Gson JSON, which skips the transient
 * password. checkProfile reports the first problem as a string resource id, a missing server
 * before a missing CA, and otherwise no_error_found.
 */
package software.renrafen.proxyrack.vpn;

import android.content.Context;

import java.util.UUID;

import software.renrafen.proxyrack.R;

/**
 * An imported OpenVPN profile: its server, port and CA. The password is never stored.
 */
public class VpnProfile {

    public String mName;
    public String mUuid = UUID.randomUUID().toString();
    public String mServerName;
    /**
     * Kept when the remote line gives no port.
     */
    public int mServerPort = 1194;
    public String mCaCert;
    public String mUsername;
    public transient String mTransientPW;

    public VpnProfile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int checkProfile(Context context) {
        if (mServerName == null || mServerName.isEmpty()) {
            return R.string.no_remote_defined;
        }
        if (mCaCert == null || mCaCert.isEmpty()) {
            return R.string.no_ca_found;
        }
        return R.string.no_error_found;
    }
}
