/*
 * Runs the OpenVPN engine for one profile at a time. onStartCommand loads the profile by UUID from
 * the intent and adds the username and password, which are not stored with it. It stops any
 * running engine and starts a new one on its own thread. The engine reports back through onState
 * and onLog: connected opens a tunnel, and any other state but connecting closes it. Each state
 * goes into VpnStatus and out as a broadcast.
 */
package software.renrafen.proxyrack.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import openvpn.OpenVpnEngine;
import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.service.VpnControllerService;

/**
 * Runs the OpenVPN engine for a profile, turns each of its states into VpnStatus's state and into
 * the VPN_STATUS broadcast, and holds the tunnel while connected.
 */
public class OpenVPNService extends VpnService implements OpenVpnEngine.Listener {

    public static final String START_SERVICE = "software.renrafen.proxyrack.vpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "software.renrafen.proxyrack.profileUUID";
    static final String EXTRA_USERNAME = "software.renrafen.proxyrack.username";
    static final String EXTRA_PASSWORD = "software.renrafen.proxyrack.password";
    /**
     * Fixed address given to the tunnel interface with a /32 prefix once the engine reports
     * connected.
     */
    private static final String TUNNEL_ADDRESS = "10.8.0.2";

    private final IBinder binder = new LocalBinder();
    private VpnProfile profile;
    private OpenVpnEngine engine;
    private ParcelFileDescriptor tunnel;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stored profile lacks the password, so username and password come from this intent on
        // each start.
        profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        profile.mUsername = intent.getStringExtra(EXTRA_USERNAME);
        profile.mTransientPW = intent.getStringExtra(EXTRA_PASSWORD);
        // The previous engine is stopped before a new one is made; any state it still sends is
        // dropped by the check in onState.
        if (engine != null) {
            engine.stopVPN(true);
        }
        VpnStatus.logInfo("Starting profile " + profile.getName() + " as " + profile.mUsername);
        engine = new OpenVpnEngine(profile.mServerName, profile.mServerPort, this);
        // The engine calls onState and onLog from this thread, which is why onState is
        // synchronized.
        new Thread(engine, "OpenVPN").start();
        // If the system kills the service, it is not recreated without a new start.
        return START_NOT_STICKY;
    }

    public OpenVpnEngine getManagement() {
        return engine;
    }

    @Override
    public synchronized void onState(OpenVpnEngine source, String state, String message) {
        // States from a replaced engine are ignored, so they cannot close the current tunnel or
        // overwrite the reported state.
        if (source != engine) {
            return;
        }
        switch (state) {
            case OpenVpnEngine.STATE_CONNECTING:
                updateState(state, message, R.string.state_connecting, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                break;
            case OpenVpnEngine.STATE_CONNECTED:
                tunnel = new Builder().setSession(profile.getName()).addAddress(TUNNEL_ADDRESS, 32).establish();
                updateState(state, message, R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                break;
            // Every other state counts as disconnected and closes any open tunnel.
            default:
                closeTunnel();
                updateState(state, message, R.string.state_disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    @Override
    public void onLog(boolean error, String message) {
        if (error) {
            VpnStatus.logError(message);
        } else {
            VpnStatus.logInfo(message);
        }
    }

    private void updateState(String state, String message, int resid, VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, resid, level);
        // The broadcast carries the level's enum name, such as LEVEL_CONNECTED.
        VpnControllerService.sendStateBroadcast(level.name(), this);
    }

    private void closeTunnel() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                VpnStatus.logError("Closing the tunnel: " + e.getMessage());
            }
            // Cleared even when close fails, so a later state does not try to close it again.
            tunnel = null;
        }
    }

    @Override
    public void onDestroy() {
        if (engine != null) {
            engine.stopVPN(false);
        }
        super.onDestroy();
    }
}
