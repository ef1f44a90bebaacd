/*
 * Coordinates a bound Android service that connects, reconnects and disconnects the OpenVPN tunnel
 * and keeps the UI told of its progress. A connect request first stops the toy VPN if it is
 * blocking the network. It then either pings every stored server and takes the first result after
 * sorting, or uses the server chosen through setServer. The matching profile is downloaded,
 * imported and handed to the LaunchVPN activity. Status strings come back on the VPN_STATUS
 * action, including ones this class broadcasts itself. openVpnReceiver turns them into the private
 * State and rebroadcasts integer UI states. The static status, state and server fields are shared
 * by the instance methods and the static query helpers.
 */
package software.renrafen.proxyrack.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import software.renrafen.proxyrack.Manifest;
import software.renrafen.proxyrack.activity.LaunchToyVpn;
import software.renrafen.proxyrack.activity.LaunchVPN;
import software.renrafen.proxyrack.activity.LoginActivity;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.interfaces.ServersPingListener;
import software.renrafen.proxyrack.model.Server;
import software.renrafen.proxyrack.model.ServerPing;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.task.ImportProfileTask;
import software.renrafen.proxyrack.task.VpnPingTask;
import software.renrafen.proxyrack.task.VpnProfileDownloader;
import software.renrafen.proxyrack.util.UtilsHelper;
import software.renrafen.proxyrack.vpn.OpenVPNService;
import software.renrafen.proxyrack.vpn.VpnStatus;

public class VpnControllerService extends Service {

    private static final String TAG = "VpnControllerService";
    public static final String START_SERVICE = "software.renrafen.proxyrack.service.VPN_CONTROL";
    public static final String BROADCAST_ACTION_CONNECTION_STATUS = "software.renrafen.proxyrackvpnservicebackbroadcastconnectingstatus";
    public static final String BROADCAST_ACTION_ERROR = "software.renrafen.proxyrackvpnservicebackbroadcast_error_type";

    /**
     * Last status string handled by openVpnReceiver, used to drop repeats. It is static so the
     * static helpers such as isNetworkEnabled and isVpnEnabled can read it without an instance.
     */
    public static String status = "LEVEL_NOTCONNECTED";

    /**
     * Server used when fastestServer is false, set by setServer or by the fastest-server pick.
     * Being static, it is shared by all instances.
     */
    private static Server server;

    /**
     * Internal lifecycle of a connection attempt. getVpnState folds it into the three UI states
     * defined on MainActivity.
     */
    private enum State {
        PREPARING_CONNECTION,
        CONNECTION_ERROR,
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    private static State state = State.DISCONNECTED;

    private BroadcastReceiver openVpnReceiver;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Remembered from connectVpn or reconnectVpn because prepareVpnSettings reads it later,
     * possibly after a one-second delay or a retry.
     */
    private boolean fastestServer;

    private static final String STATUS_LEVEL_CONNECTED = VpnStatus.ConnectionStatus.LEVEL_CONNECTED.toString();
    private static final String STATUS_LEVEL_NOTCONNECTED = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED.toString();
    private static final String STATUS_LEVEL_START = VpnStatus.ConnectionStatus.LEVEL_START.toString();
    private static final String STATUS_LEVEL_NONETWORK = VpnStatus.ConnectionStatus.LEVEL_NONETWORK.toString();
    private static final String STATUS_LEVEL_CONNECTING_NO_SERVER_REPLY_YET = VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET.toString();
    private static final String STATUS_LEVEL_CONNECTING_SERVER_REPLIED = VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED.toString();
    /**
     * Custom status strings not taken from VpnStatus.ConnectionStatus. They travel on the same
     * status channel, so the receiver and the static helpers compare against them too.
     */
    public static final String STATUS_LEVEL_TOY_VPN_CONNECTED = "TOY_VPN_CONNECTED";
    public static final String STATUS_LEVEL_PERMISSION_DENIED = "PERMISSION_DENIED";
    public static final String STATUS_LEVEL_CONNECTION_ERROR = "CONNECTION_ERROR";

    private Handler handler;

    /**
     * Set once the toy VPN has been stopped by connectVpn. It adds a 1000 ms delay before settings
     * are prepared and allows exactly one retry when pinging or the profile download fails. Each
     * retry clears it.
     */
    private boolean toyVpnDisconnectedRecently;
    private BroadcastReceiver toyVpnReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks Android to recreate the service after the process is killed;
        // onStartCommand does no other work.
        return START_STICKY;
    }

    /**
     * Lets in-process clients bound through onBind reach this instance and call connectVpn,
     * disconnectVpn and the other entry points directly.
     */
    public class LocalBinder extends Binder {
        public VpnControllerService getService() {
                return VpnControllerService.this;
            }
    }

    /**
     * Registers the receiver that drives the state machine from VPN status broadcasts, both
     * OpenVPN's own and the ones sent by sendStateBroadcast.
     */
    private void initOpenVpnReceiver() {
        //Listener to the status of running VPN service
        openVpnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newStatus = intent.getStringExtra("status");

                Log.d(TAG, "Received status " + newStatus);
                // This check runs before the duplicate check on purpose. reconnectVpn has already
                // set status to not-connected, so the not-connected status that ends the silent
                // disconnect would otherwise be dropped as a repeat and preparation would never
                // restart.
                if (newStatus.equals(STATUS_LEVEL_NOTCONNECTED) && state == State.RECONNECTING){
                    prepareVpnConnection();
                    return;
                }

                // Repeated statuses are ignored, so each distinct transition is broadcast to the
                // UI only once.
                if (status.equals(newStatus)){
                    return;
                }

                Log.d(TAG, "Current state is " + state);
                Log.d(TAG, "New status is " + newStatus);

                status = newStatus;

                // On not-connected, UtilsHelper.disableNetwork may return an activity intent. If
                // it does, the toy VPN activity is started instead of reporting disconnected, and
                // the disconnected report then comes from the toy-VPN-connected branch below.
                // NEW_TASK is required because the activity is started from a service context.
                if (newStatus.equals(STATUS_LEVEL_NOTCONNECTED)){
                    Intent toyVpnIntent = UtilsHelper.disableNetwork(getBaseContext(), LaunchToyVpn.LAUNCH_TOY_VPN_ACTION);
                    if (toyVpnIntent != null){
                        //Launch the toy VPN activity returned by UtilsHelper
                        toyVpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(toyVpnIntent);
                    }else {
                        sendUiStateBroadcast(MainActivity.STATE_DISCONNECTED);
                        state = State.DISCONNECTED;
                    }
                }
                //Connecting to the OpenVPN server
                if (newStatus.equals(STATUS_LEVEL_START) || newStatus.equals(STATUS_LEVEL_NONETWORK) ||
                        newStatus.equals(STATUS_LEVEL_CONNECTING_NO_SERVER_REPLY_YET) ||
                        newStatus.equals(STATUS_LEVEL_CONNECTING_SERVER_REPLIED)){
                    // Moves to CONNECTING only from PREPARING_CONNECTION, CONNECTION_ERROR or
                    // CONNECTED. A start status arriving during a reconnect, a disconnect or while
                    // idle therefore does not flip the UI to connecting. The START broadcast sent
                    // by prepareVpnConnection is what usually moves PREPARING_CONNECTION to
                    // CONNECTING here.
                    if (state != State.RECONNECTING && state != State.CONNECTING && state != State.DISCONNECTING && state != State.DISCONNECTED){
                        state = State.CONNECTING;
                        sendUiStateBroadcast(MainActivity.STATE_CONNECTING);
                    }
                }
                //Successfully connected to the OpenVPN server
                else if (newStatus.equals(STATUS_LEVEL_CONNECTED)){
                    sendUiStateBroadcast(MainActivity.STATE_CONNECTED);
                    state = State.CONNECTED;
                }
                //OpenVPN error handling
                else if (newStatus.equals(STATUS_LEVEL_PERMISSION_DENIED) || newStatus.equals(STATUS_LEVEL_CONNECTION_ERROR)){
                    cancelConnection();
                }
                //Toy VPN connected, report the disconnected state
                else if (newStatus.equals(STATUS_LEVEL_TOY_VPN_CONNECTED)){
                    sendUiStateBroadcast(MainActivity.STATE_DISCONNECTED);
                    state = State.DISCONNECTED;
                }
            }
        };
        IntentFilter intFilt = new IntentFilter("software.renrafen.proxyrack.vpn.VPN_STATUS");
        // Registered with the VPN_STATUS permission, so only broadcasters holding it reach this
        // receiver.
        registerReceiver(openVpnReceiver, intFilt, Manifest.permission.VPN_STATUS, null);
    }

    /**
     * Maps a status string to a MainActivity UI state. It returns 0 for any other string,
     * including the custom toy VPN, permission and error strings.
     */
    private static int getVpnStateByStatus(String status){
        if (status.equals(STATUS_LEVEL_NOTCONNECTED)){
            return MainActivity.STATE_DISCONNECTED;
        }else if (status.equals(STATUS_LEVEL_START) || status.equals(STATUS_LEVEL_NONETWORK) ||
                status.equals(STATUS_LEVEL_CONNECTING_NO_SERVER_REPLY_YET) ||
                status.equals(STATUS_LEVEL_CONNECTING_SERVER_REPLIED)){
            return MainActivity.STATE_CONNECTING;
        }else if (status.equals(STATUS_LEVEL_CONNECTED)){
            return MainActivity.STATE_CONNECTED;
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The Handler binds to the looper of the thread running onCreate, which is the service's
        // main thread. runOnUiThread posts ping results there so they are handled on one thread.
        handler = new Handler();
        initOpenVpnReceiver();
        // Starting itself makes the service a started service as well as a bound one. It therefore
        // keeps running after all clients unbind.
        startService(new Intent(this, VpnControllerService.class));
    }

    private void runOnUiThread(Runnable runnable){
        handler.post(runnable);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (openVpnReceiver != null){
            unregisterReceiver(openVpnReceiver);
        }
        if (toyVpnReceiver != null){
            unregisterReceiver(toyVpnReceiver);
        }
    }

    /**
     * Sends an integer UI state such as MainActivity.STATE_CONNECTED under VPN_CONNECTED_KEY. Only
     * receivers holding VPN_STATUS get it.
     */
    private void sendUiStateBroadcast(int state){
        Log.d(TAG, "Sending ui state " + state);
        Intent intent = new Intent(BROADCAST_ACTION_CONNECTION_STATUS);
        intent.putExtra(MainActivity.VPN_CONNECTED_KEY, state);
        sendBroadcast(intent, Manifest.permission.VPN_STATUS);
    }

    /**
     * Broadcasts on the same action that openVpnReceiver listens to. A status sent here therefore
     * loops back into the receiver exactly like one sent by OpenVPN.
     */
    public static void sendStateBroadcast(String level, Context context) {
        Intent vpnstatus = new Intent();
        vpnstatus.setAction("software.renrafen.proxyrack.vpn.VPN_STATUS");
        vpnstatus.putExtra("status", level);
        context.sendBroadcast(vpnstatus, Manifest.permission.VPN_STATUS);
    }


    private void sendErrorBroadcast(int error){
        Intent intent = new Intent(BROADCAST_ACTION_ERROR);
        intent.putExtra(MainActivity.VPN_ERROR_KEY, error);
        sendBroadcast(intent, Manifest.permission.VPN_STATUS);
    }

    /**
     * If the toy VPN is blocking the network, it is stopped first and preparation starts in the
     * completion callback. Otherwise preparation starts unless an attempt is already in the
     * PREPARING_CONNECTION state.
     */
    public void connectVpn(boolean fastestServer){
        this.fastestServer = fastestServer;

        if (ToyVpnService.isNetworkDisabled()){
            disconnectToyVpn(new Runnable() {
                @Override
                public void run() {
                    toyVpnDisconnectedRecently = true;
                    startPreparingConnection();
                }
            });
        }else {
            if (state != State.PREPARING_CONNECTION){
                startPreparingConnection();
            }
        }
    }

    private void startPreparingConnection(){
        state = State.PREPARING_CONNECTION;
        prepareVpnConnection();
    }

    /**
     * Without the fastest-server option, the new profile is prepared directly. With it, the UI is
     * told connecting, state becomes RECONNECTING and the tunnel is stopped silently. The receiver
     * then restarts preparation when the not-connected status arrives.
     */
    public void reconnectVpn(boolean fastestServer){
        this.fastestServer = fastestServer;
        if (!fastestServer){
            prepareVpnConnection();
        }else {
            sendUiStateBroadcast(MainActivity.STATE_CONNECTING);
            // Resetting status here means the CONNECTED status after the reconnect is not mistaken
            // for a repeat of the earlier CONNECTED. Without it, state would stay RECONNECTING.
            status = STATUS_LEVEL_NOTCONNECTED;
            state = State.RECONNECTING;
            disconnectVpn(MainActivity.MODE_SILENT_DISCONNECT);
        }
    }

    /**
     * A second call while already DISCONNECTING does nothing. RECONNECTING is kept, so the
     * receiver knows to reconnect instead of reporting disconnected.
     */
    public void disconnectVpn(int mode){
        if (state != State.DISCONNECTING){
            if (state != State.RECONNECTING){
                state = State.DISCONNECTING;
            }
            disconnectOpenVpn(mode);
        }
    }

    /**
     * Broadcasts a start status first, so the receiver moves the UI to connecting. It then
     * prepares settings, waiting 1000 ms when the toy VPN was just stopped.
     */
    private void prepareVpnConnection(){
        sendStateBroadcast(STATUS_LEVEL_START, getBaseContext());

        if (toyVpnDisconnectedRecently){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareVpnSettings();
                }
            }, 1000);
        }else {
            prepareVpnSettings();
        }
    }

    /**
     * In fastest mode, the server list is read as JSON from shared preferences under
     * LoginActivity.JSON_SERVERS_KEY and each server is pinged. When the last reply arrives, the
     * first entry after Collections.sort is used.
     */
    private void prepareVpnSettings(){
        if (fastestServer){
            final ArrayList<ServerPing> serversPingList = new ArrayList<>();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String servers = preferences.getString(LoginActivity.JSON_SERVERS_KEY, null);
            Gson gson = new Gson();
            ServersResponse serversResponse = gson.fromJson(servers, ServersResponse.class);

            ArrayList<Server> vpnServers = serversResponse.servers;

            // The count lives in a one-element array so the anonymous callbacks can decrement it.
            // Because every decrement runs in a runnable posted to handler, they all happen on one
            // thread. Example: three servers, one of them unreachable: the count goes 3, 2, 1, 0,
            // the list holds two entries, and it is sorted at zero. With an empty list no callback
            // runs, so no profile is requested and no error is sent.
            final int[] serversCount = {vpnServers.size()};
            for (final Server server : vpnServers){
                VpnPingTask.getInstance().getServerPingTime(server, new ServersPingListener() {
                    @Override
                    public void serverPingResponse(final Server pingServer, final int pingTime) {
                        Log.d("serverPingResponse", "Sever name is " + pingServer.name + "Ping is " + pingTime);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A ping time of Integer.MAX_VALUE marks a failed ping, and that
                                // server is left out of the candidates.
                                if (pingTime != Integer.MAX_VALUE){
                                    serversPingList.add(new ServerPing(pingServer, pingTime));
                                }
                                serversCount[0]--;
                                if (serversCount[0] == 0){
                                    Collections.sort(serversPingList);
                                    // When every ping failed, a toy VPN stop just before gets one
                                    // retry of the whole preparation. Otherwise SERVER_ERROR_KEY
                                    // is broadcast.
                                    if (serversPingList.isEmpty()){
                                        if (toyVpnDisconnectedRecently){
                                            toyVpnDisconnectedRecently = false;
                                            prepareVpnConnection();
                                        }else {
                                            state = State.CONNECTION_ERROR;
                                            sendErrorBroadcast(MainActivity.SERVER_ERROR_KEY);
                                        }
                                    }else {
                                        Server fastestServer = serversPingList.get(0).getServer();
                                        // Only the top-ranked server is tried. If its access flag
                                        // is false, NEED_TO_PURCHASE_KEY is reported rather than
                                        // falling back to the next entry. Its coordinates are
                                        // saved for the UI before the profile is fetched.
                                        if (fastestServer.access){
                                            VpnControllerService.server = fastestServer;
                                            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                                    .edit()
                                                    .putString(MainActivity.SERVER_LATITUDE, String.valueOf(fastestServer.geo.getLatitude()))
                                                    .putString(MainActivity.SERVER_LONGITUDE, String.valueOf(fastestServer.geo.getLongitude()))
                                                    .apply();
                                            getVpnProfile(fastestServer.ovpn, fastestServer.ca, true);
                                        }else {
                                            state = State.CONNECTION_ERROR;
                                            sendErrorBroadcast(MainActivity.NEED_TO_PURCHASE_KEY);
                                        }
                                        System.out.println("Fastest server is " + fastestServer.name);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }else {
            getVpnProfile(server.ovpn, server.ca, false);
        }
    }

    /**
     * Downloads the profile and certificate. A failure gets the same single retry after a toy VPN
     * stop as a failed ping. A success passes the returned profile id on to be imported.
     */
    private void getVpnProfile(String profile, String certificate, final boolean fastestServer){
        new VpnProfileDownloader(new VpnProfileDownloader.ProfileDownloaderListener() {
            @Override
            public void finishWithError() {
                if (toyVpnDisconnectedRecently){
                    toyVpnDisconnectedRecently = false;
                    prepareVpnConnection();
                }else {
                    state = State.CONNECTION_ERROR;
                    sendErrorBroadcast(MainActivity.SERVER_ERROR_KEY);
                }
            }

            @Override
            public void successResult(String profileUuid) {
                serverSettingDownloaded(profileUuid);
            }
        }, getBaseContext())
                .execute(profile, certificate);
    }

    /**
     * Imports the downloaded profile, then launches the VPN with the UUID the import reports.
     */
    private void serverSettingDownloaded(String profile){
        new ImportProfileTask(new ImportProfileTask.ImportProfileCallback() {
            @Override
            public void finished(String uuid) {
                launchVpn(uuid);
            }
        }, getBaseContext()).execute(profile);
    }

    /**
     * Saves the UUID under the "alwaysOnVpn" preference, then starts the LaunchVPN activity.
     * NEW_TASK is needed because the caller is a service.
     */
    private void launchVpn(String profileUUID) {
        Log.d(TAG, "Starting OpenVPN activity");

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("alwaysOnVpn", profileUUID).apply();

        Intent intent = new Intent(LaunchVPN.LAUNCH_VPN_ACTION);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profileUUID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Binds to ToyVpnService, creating it if needed, and stops it on a background thread. The
     * callback then runs in onPostExecute on the main thread, before the binding is released; a
     * null callback is skipped.
     */
    public void disconnectToyVpn(final Runnable runnable){
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Log.d(TAG, "Connected");
                ToyVpnService.LocalBinder binder = (ToyVpnService.LocalBinder) service;
                final ToyVpnService toyVpnService = binder.getService();
                final ServiceConnection thisConnection = this;

                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        toyVpnService.stopToyVpn();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (runnable != null){
                            runnable.run();
                        }
                        unbindService(thisConnection);
                    }
                }.execute();
            }
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Intent intent = new Intent(this, ToyVpnService.class);
        intent.setAction(ToyVpnService.START_SERVICE);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Call this before a non-fastest connect, because prepareVpnSettings reads the static server.
     * The name and coordinates are stored in preferences for the UI.
     */
    public void setServer(Server server) {
        VpnControllerService.server = server;
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(MainActivity.SERVER_NAME, server.name)
                .putString(MainActivity.SERVER_LATITUDE, String.valueOf(server.geo.getLatitude()))
                .putString(MainActivity.SERVER_LONGITUDE, String.valueOf(server.geo.getLongitude()))
                .apply();
    }

    /**
     * Binds to OpenVPNService to reach its management interface, then unbinds once the mode is
     * handled. The silent and logout modes stop the VPN, and logout also stops the toy VPN if it
     * is blocking the network. Any other mode only unbinds.
     */
    private void disconnectOpenVpn(final int mode){
        Log.d(TAG, "disconnectVpn " + mode);

        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                OpenVPNService openVpnService = binder.getService();
                switch (mode){
                    case MainActivity.MODE_SILENT_DISCONNECT:
                        if (openVpnService != null){
                            if (openVpnService.getManagement() != null){
                                openVpnService.getManagement().stopVPN(false);
                            }
                        }
                        break;
                    case MainActivity.MODE_LOGOUT_DISCONNECT:
                        if (openVpnService != null){
                            if (openVpnService.getManagement() != null){
                                openVpnService.getManagement().stopVPN(false);
                            }
                        }
                        if (ToyVpnService.isNetworkDisabled()){
                            disconnectToyVpn(null);
                        }
                        break;
                }
                unbindService(this);
            }

            public void onServiceDisconnected(ComponentName className)
            {
            }
        };

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * True only when the toy VPN is not blocking the network and the last status is connected or
     * not-connected. Starting, connecting and custom statuses all give false.
     */
    public static boolean isNetworkEnabled(){
        return !ToyVpnService.isNetworkDisabled() &&
                (status.equals(STATUS_LEVEL_CONNECTED) ||
                        status.equals(STATUS_LEVEL_NOTCONNECTED));
    }

    public static boolean isVPNActive() {
        return VpnStatus.isVPNActive();
    }

    /**
     * DISCONNECTING still counts as connected until the not-connected status arrives.
     * CONNECTION_ERROR and RECONNECTING are reported as connecting.
     */
    public static int getVpnState(){
        if (state == State.CONNECTED || state == State.DISCONNECTING){
            return MainActivity.STATE_CONNECTED;
        }else if (state == State.PREPARING_CONNECTION ||
                state == State.CONNECTING || state == State.CONNECTION_ERROR ||
                state == State.RECONNECTING){
            return MainActivity.STATE_CONNECTING;
        }
        return MainActivity.STATE_DISCONNECTED;
    }

    /**
     * If the tunnel is active it is stopped silently. Otherwise a not-connected status is
     * broadcast, which the receiver handles like a real disconnect, so either way it ends on its
     * not-connected path.
     */
    private void cancelConnection(){
        state = State.DISCONNECTING;
        if (isVPNActive()){
            disconnectOpenVpn(MainActivity.MODE_SILENT_DISCONNECT);
        }else {
            sendStateBroadcast(STATUS_LEVEL_NOTCONNECTED, getBaseContext());
        }
    }

    /**
     * True for every status except not-connected and toy-VPN-connected, so connecting states and
     * the custom error strings also count as enabled.
     */
    public static boolean isVpnEnabled(){
        return !status.equals(STATUS_LEVEL_NOTCONNECTED) && !status.equals(STATUS_LEVEL_TOY_VPN_CONNECTED);
    }

}
