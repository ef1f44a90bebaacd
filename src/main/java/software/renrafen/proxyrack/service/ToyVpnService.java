package software.renrafen.proxyrack.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.util.UtilsHelper;

public class ToyVpnService extends VpnService {

    public static final String START_SERVICE = "software.renrafen.proxyrack.service.START_SERVICE";
    public static final String TOY_VPN_ENABLED = "software.renrafen.proxyrack.service.toyvpnenabled";
    /**
     * The same id is passed to notify and startForeground, so both act on one notification.
     */
    private static final int VPN_STATUS = 3;

    /**
     * Static, so isNetworkDisabled can be read without a bound instance; it becomes true after a
     * successful start and false in onDestroy.
     */
    private static boolean vpnActive;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Current tunnel descriptor; it is null before a start, after a failed establish and after
     * stopToyVpn.
     */
    private ParcelFileDescriptor mInterface;
    VpnService.Builder builder = new VpnService.Builder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The /0 route captures every IPv4 destination; establish() returns null until the user
        // has granted VPN permission. A repeat start closes the interface that it replaces.
        ParcelFileDescriptor previous = mInterface;
        mInterface = builder.setSession(getString(R.string.app_name))
                .addAddress("192.168.0.1", 24)
                .addRoute("0.0.0.0", 0)
                .establish();
        try {
            if (previous != null) {
                previous.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no interface the service stops itself, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (mInterface == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        setToyVpnActive(true);
        VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_TOY_VPN_CONNECTED, getBaseContext());
        showNotification();

        // START_STICKY lets the system recreate a killed service; onStartCommand then runs again
        // with a null intent, which this method does not read.
        return START_STICKY;
    }

    /**
     * Returns the static flag, which resets to false when the process restarts even if the saved
     * preference is still true.
     */
    public static boolean isNetworkDisabled() {
        return vpnActive;
    }

    /**
     * Keeps the in-memory flag and the preference stored under TOY_VPN_ENABLED in step; only the
     * preference outlives the process.
     */
    void setToyVpnActive(boolean vpnActive) {
        ToyVpnService.vpnActive = vpnActive;
        UtilsHelper.saveOptionToPreferences(getBaseContext(),
                TOY_VPN_ENABLED, vpnActive);
    }

    /**
     * Tapping the notification opens MainActivity, and because the notification is ongoing the
     * user cannot swipe it away.
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder nbuilder = new Notification.Builder(this);

        nbuilder.setContentTitle(getString(R.string.vpn_disconnected_message));
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
        nbuilder.setContentText(getString(R.string.network_disabled));
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);

        // setColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nbuilder.setColor(getResources().getColor(R.color.notification_color));
        }

        nbuilder.setContentIntent(pIntent);
        nbuilder.setSmallIcon(R.drawable.ic_notification);
        nbuilder.setTicker(getString(R.string.network_disabled));
        Notification notification = nbuilder.getNotification();
        notificationManager.notify(VPN_STATUS, notification);
        startForeground(VPN_STATUS, notification);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void lpNotificationExtras(Notification.Builder nbuilder) {
        nbuilder.setCategory(Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Only an intent with the START_SERVICE action gets the local binder; every other bind goes to
     * VpnService.onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(START_SERVICE)) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    /**
     * A failed close is only printed and does not block stopSelf; the active flag is left for
     * onDestroy to clear.
     */
    public void stopToyVpn() {
        try {
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the tunnel when the system stops the service; stopSelf has nothing left to stop.
        stopToyVpn();
        // This runs even when no tunnel was ever established, which resets the saved state to
        // false.
        setToyVpnActive(false);
    }

    /**
     * Given to START_SERVICE clients; getService returns this instance, so they can call public
     * methods such as stopToyVpn directly.
     */
    public class LocalBinder extends Binder {
        public ToyVpnService getService() {
            return ToyVpnService.this;
        }
    }
}
