/*
 * Asks the user for VPN permission and then either starts ToyVpnService or reports back to the
 * caller, depending on which of the two actions launched the activity. onCreate stores the intent
 * action and calls checkVpnPermission. The outcome of the system consent dialog, or a direct call
 * when no dialog is needed, arrives in onActivityResult, which branches on the result code and the
 * stored action. Results go back through setResult: a boolean extra under EXTRA_KEY on success, or
 * an int code under ERROR_TYPE on failure. The DISABLE_INTERNET_KEY preference records whether
 * permission was granted.
 */
package software.renrafen.proxyrack.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.service.ToyVpnService;
import software.renrafen.proxyrack.service.VpnControllerService;
import software.renrafen.proxyrack.util.UtilsHelper;

public class LaunchToyVpn extends Activity {
    public static final String LAUNCH_TOY_VPN_ACTION = "software.renrafen.proxyrack.action.LAUNCH_TOY_VPN";
    public static final String ENABLE_FROM_SETTINGS_ACTION = "software.renrafen.proxyrack.action.ENABLE_FROM_SETTINGS";

    public static final String ERROR_TYPE = "LaunchToyVpnErrorType";
    public static final String TAG = "LAUNCH_TOY_VPN";


    /**
     * Boolean extra in RESULT_OK replies; it is false when the settings path was declined.
     */
    public static final String EXTRA_KEY = "software.renrafen.proxyrack.enabeledflag";
    /**
     * Preference key that is set to true when permission is granted on the settings path, and set
     * to false whenever the dialog is canceled.
     */
    public static final String DISABLE_INTERNET_KEY = "software.renrafen.proxyrack.disableintenet";


    /**
     * The permission request below does not use this public code; it uses LAUNCH_TOY_VPN.
     */
    public static final int LAUNCH_TOY_VPN_REQUEST_CODE = 43;

    /**
     * Private request code that onActivityResult matches for the consent dialog.
     */
    private static final int LAUNCH_TOY_VPN = 82;
    /**
     * Error codes sent under ERROR_TYPE with RESULT_CANCELED.
     */
    public static final int PERMISSION_ERROR = 1;
    public static final int VPN_ACTIVE_ERROR = 2;
    private String action; // variable to store Action fom the intent

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The action must be stored before the permission check, because the result branch reads
        // it, and when no dialog is needed onActivityResult runs synchronously inside onCreate.
        action = i.getAction();
        checkVpnPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LAUNCH_TOY_VPN:
                if (resultCode == Activity.RESULT_OK) {
                    // If VpnControllerService reports a running VPN, the settings path replies
                    // success(true) without starting anything, and the launch path replies
                    // VPN_ACTIVE_ERROR.
                    if (checkIfVpnIsActive()) {
                        if (ENABLE_FROM_SETTINGS_ACTION.equals(action)) {
                            UtilsHelper.saveOptionToPreferences(this, DISABLE_INTERNET_KEY, true);
                            finishWithSuccess(true);
                        } else if (LAUNCH_TOY_VPN_ACTION.equals(action)) {
                            finishWithError(VPN_ACTIVE_ERROR);
                        }
                    } else {
                        // With no VPN running, both actions start ToyVpnService; only the settings
                        // path first saves the preference.
                        if (ENABLE_FROM_SETTINGS_ACTION.equals(action)) {
                            UtilsHelper.saveOptionToPreferences(this, DISABLE_INTERNET_KEY, true);
                        }
                        launchToyVpn();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.e(TAG, "User doesn`t want to start");
                    // A cancel clears the preference for every action before the reply is chosen.
                    UtilsHelper.saveOptionToPreferences(this, DISABLE_INTERNET_KEY, false);
                    if (ENABLE_FROM_SETTINGS_ACTION.equals(action)) {
                        finishWithSuccess(false);//user canceled the permission dialog
                    } else if (LAUNCH_TOY_VPN_ACTION.equals(action)) {
                        UtilsHelper.makeToast(this, getString(R.string.permission_ntw_disabler_denied));
                        finishWithError(PERMISSION_ERROR);//user canceled the permission dialog
                    }
                }
                break;
        }
    }

    private void checkVpnPermission() {
        // VpnService.prepare returns a consent intent when the user still has to approve, and null
        // when this app is already prepared.
        Intent vpnRepresentationIntent = VpnService.prepare(this);
        if (vpnRepresentationIntent != null) {
            try {
                startActivityForResult(vpnRepresentationIntent, LAUNCH_TOY_VPN);
            } catch (ActivityNotFoundException ane) {
                ane.printStackTrace();
            }
        } else {
            // Already prepared: an OK result is fed in by hand, so the same branching runs without
            // a dialog.
            onActivityResult(LAUNCH_TOY_VPN, Activity.RESULT_OK, null);
        }
    }

    // Check if vpn is running
    private boolean checkIfVpnIsActive() {
        return VpnControllerService.isVpnEnabled();
    }


    //method to start TOY vpn
    private void launchToyVpn() {
        Intent intent = new Intent(this, ToyVpnService.class);
        startService(intent);
        // No result is set before finishing, so a caller waiting on startActivityForResult
        // receives Android's default RESULT_CANCELED with no data.
        finish();
    }

    /**
     * Always replies RESULT_OK; the caller reads EXTRA_KEY to tell acceptance (true) from a
     * declined dialog (false).
     */
    private void finishWithSuccess(boolean flag) {
        Intent finishIntent = new Intent();
        finishIntent.putExtra(EXTRA_KEY, flag);
        setResult(Activity.RESULT_OK, finishIntent);
        finish();
    }

    private void finishWithError(int errorType) {
        Intent errorIntent = new Intent();
        errorIntent.putExtra(ERROR_TYPE, errorType);
        setResult(Activity.RESULT_CANCELED, errorIntent);
        finish();
    }
}
