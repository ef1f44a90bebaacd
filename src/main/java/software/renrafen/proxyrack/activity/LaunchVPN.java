/*
 * Starts an OpenVPN connection for a stored profile. The profile UUID is read from an intent extra
 * and loaded through ProfileManager, the saved login credentials are copied onto the profile, the
 * profile is validated, and then VPN permission is requested. On approval,
 * VPNLaunchHelper.startOpenVpn takes over. The consent state is published through VpnStatus. On
 * refusal, a background launch turns to UtilsHelper.disableNetwork with LaunchToyVpn's action,
 * while a foreground launch broadcasts a permission-denied status. selectedProfile carries the
 * profile from startVpnFromIntent to the result callback.
 */
package software.renrafen.proxyrack.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.service.VpnControllerService;
import software.renrafen.proxyrack.util.UtilsHelper;
import software.renrafen.proxyrack.vpn.ProfileManager;
import software.renrafen.proxyrack.vpn.VPNLaunchHelper;
import software.renrafen.proxyrack.vpn.VpnProfile;
import software.renrafen.proxyrack.vpn.VpnStatus;

public class LaunchVPN extends Activity {
    /**
     * Public request code for callers; the permission dialog below uses LAUNCH_VPN instead.
     */
    public static final int START_VPN_PROFILE_REQUEST_CODE = 70;//request code for onActivityResult
    private static final int LAUNCH_VPN=75; // launch vpn code for onActivityResult

    public final static String LAUNCH_VPN_ACTION = "software.renrafen.proxyrack.action.LAUNCH_VPN";
    public final static String LAUNCH_VPN_BACKGROUND_ACTION = "software.renrafen.proxyrack.action.LAUNCH_VPN_BACKGROUND";
    public static final String EXTRA_KEY = "software.renrafen.proxyrack.shortcutProfileUUID";
    /**
     * Error codes 4 and 5 are distinct from LaunchToyVpn's 1 and 2.
     */
    public static final String ERROR_TYPE = "ErrorType";

    public static final int PERMISSION_ERROR = 4;
    public static final int SETTINGS_ERROR = 5;

    private String action; // variable to store Action fom the intent
    /**
     * Set before launchVPN is called and read again in onActivityResult, so it is non-null
     * whenever the permission result is handled.
     */
    private VpnProfile selectedProfile;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        startVpnFromIntent();
    }

    protected void startVpnFromIntent() {
        Intent intent = getIntent();
        action=intent.getAction(); //getting our action

        // Only these two actions start anything; any other action skips the whole launch.
        if (LAUNCH_VPN_ACTION.equals(action)||LAUNCH_VPN_BACKGROUND_ACTION.equals(action)) {
            //getting profile UUID
            String shortcutUUID = intent.getStringExtra(EXTRA_KEY);

            // A missing extra or an unknown UUID yields null, which ends with SETTINGS_ERROR.
            VpnProfile profileToConnect = ProfileManager.get(this, shortcutUUID);
            if (profileToConnect == null) {
                finishWithError(SETTINGS_ERROR);// if profile is null finish with error
                return;
            }

            selectedProfile=profileToConnect;

            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
            // Credentials come from the keys that LoginActivity saves; "Empty" is used when
            // nothing has been stored.
            String username = pref.getString(LoginActivity.USER_LOGIN,"Empty");
            String password = pref.getString(LoginActivity.USER_PASSWORD,"Empty");

            selectedProfile.mUsername=username;
            selectedProfile.mTransientPW=password;

            launchVPN(); //our start vpn method
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LAUNCH_VPN:
                if (resultCode == Activity.RESULT_OK) {
                    // Permission granted: the filled-in profile is started, and the caller
                    // receives RESULT_OK with an empty intent.
                    VPNLaunchHelper.startOpenVpn(selectedProfile, getBaseContext());
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);//finish intent with OK
                    finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Publishes the not-connected state so status observers leave the
                    // waiting-for-input state set in launchVPN.
                    VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Log.e(LAUNCH_VPN_ACTION, "User does not want us to start");

                    // action is non-null here, because this branch is reached only through
                    // launchVPN, which runs only for the two launch actions.
                    if (action.equals(LaunchVPN.LAUNCH_VPN_BACKGROUND_ACTION)) {
                        UtilsHelper.makeToast(this, getString(R.string.permission_opnvpn_denied));
                        // A background refusal is passed to UtilsHelper.disableNetwork with
                        // LaunchToyVpn's launch action; a non-null intent it returns is started
                        // before this activity finishes.
                        Intent intent = UtilsHelper.disableNetwork(this, LaunchToyVpn.LAUNCH_TOY_VPN_ACTION);
                        if (intent != null) {
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        finishWithError(PERMISSION_ERROR); //finish with ERROR
                    }
                }
        }
    }

    private void launchVPN() {
        // checkProfile returns a string resource id, and R.string.no_error_found is the only value
        // that lets the launch continue.
        int vpnOk = selectedProfile.checkProfile(this);

        if (vpnOk != R.string.no_error_found) {
            // The check is run a second time here only to put its result in the log.
            Log.e("onActivityResult", selectedProfile.getName() + " Error is " + selectedProfile.checkProfile(this));
            finishWithError(SETTINGS_ERROR); //finish with error
            return;
        }

        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            // The state is set to waiting-for-user-input just before the consent dialog opens;
            // onActivityResult replaces it with the outcome.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, LAUNCH_VPN);
            } catch (ActivityNotFoundException ane) {
                ane.printStackTrace();
            }
        } else {
            // No consent is needed, so the OK branch runs directly and starts the VPN at once.
            onActivityResult(LAUNCH_VPN, Activity.RESULT_OK, null);
        }
    }

    private void finishWithError(int errorType) {

        // Only PERMISSION_ERROR sends a status broadcast; SETTINGS_ERROR just finishes. No result
        // is set in either case.
        switch (errorType) {
            case PERMISSION_ERROR:
                VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_PERMISSION_DENIED,getBaseContext()); // send broadcast with error message
                break;
        }

        finish();
    }

}
