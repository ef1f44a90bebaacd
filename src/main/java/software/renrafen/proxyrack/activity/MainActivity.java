/*
 * Drives the main VPN screen: it sends users who are not logged in to login or email verification,
 * and otherwise binds to VpnControllerService to connect, disconnect and reconnect. The VPN state
 * is held in vpnState and mirrored in shared preferences. Changes to it come from the service
 * through a permission-guarded status broadcast, and each change is redrawn by setUiState, which
 * recolours the SVG world map and places a pulsing marker at the saved server coordinates. Once
 * the service is bound, getServer picks the server and shows its name. Child activities for
 * location choice, network blocking and purchases report back through onActivityResult, and
 * network refreshes rewrite the cached server JSON in preferences.
 */
package software.renrafen.proxyrack.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.pixplicity.sharp.OnSvgElementListener;
import com.pixplicity.sharp.Sharp;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.Manifest;
import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.model.Server;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.service.ToyVpnService;
import software.renrafen.proxyrack.service.VpnControllerService;
import software.renrafen.proxyrack.util.UtilsHelper;
import software.renrafen.proxyrack.vpn.ProfileManager;

public class MainActivity extends TrackedActivity {

    @BindView(R.id.location_indicator_circle_image)
    ImageView locationIndicatorCircleImage;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.connect_button)
    Button connectButton;
    @BindView(R.id.server_city_text)
    TextView serverCityText;
    @BindView(R.id.server_country_text)
    TextView serverCountryText;
    @BindView(R.id.location_indicator_dot_image)
    ImageView locationIndicatorDotImage;
    @BindView(R.id.map_image)
    ImageView mapImage;
    @BindView(R.id.select_location_layout)
    LinearLayout locationLayout;
    @BindView(R.id.connecting_image)
    ImageView connectingImage;
    @BindView(R.id.connection_text)
    TextView connectionText;

    /**
     * Kept so onDestroy can unregister exactly the receivers that initReceivers registered; both
     * stay null when onCreate redirects.
     */
    private BroadcastReceiver vpnConnectingBR;
    private BroadcastReceiver vpnErrorReceiver;

    /**
     * Holds 0 or one of the STATE_ constants, and renderMap uses it directly as an index into its
     * colour array, so every value must stay within 0..4.
     */
    private int vpnState;
    private Sharp worldMapSvg;
    /**
     * Set when the bound service connects and cleared when it disconnects; every call on it here
     * relies on onServiceConnected having run first.
     */
    private VpnControllerService mService;
    /**
     * Non-null only while the settings dialog is showing, because its dismiss listener resets it;
     * closeSettingsDialogClick and onDestroy test it before dismissing.
     */
    private MaterialDialog settingsDialog;
    private CheckBox disableInternetCheckBox;
    private MaterialDialog serverParamsErrorDialog;

    /**
     * True between onResume and onPause, and showServerParamsErrorDialog uses it to decide whether
     * a dialog can be shown.
     */
    private boolean activityVisible;
    /**
     * Loaded from FASTEST_SERVER in getServer and updated after a location pick, then passed to
     * the service on every connect or reconnect request.
     */
    private boolean fastestServer;

    /**
     * These values double as colour indices in renderMap: 1 disconnected, 2 connecting, 3
     * connected, and 4 reuses the connecting colour.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final int STATE_RECONNECTING = 4;

    public static final String VPN_CONNECTED_KEY = "vpnConnectedKey";
    public static final String VPN_ERROR_KEY = "vpnErrorKey";
    public static final String SERVER_NAME = "serverSavedNameKey";
    public static final String SERVER_LONGITUDE = "serverLongitude";
    public static final String SERVER_LATITUDE = "serverLatitude";
    public static final String VPN_STATE = "vpnStateKey";
    public static final String FASTEST_SERVER = "fastestServer";

    /**
     * Values of the VPN_ERROR_KEY extra that the error receiver reacts to; any other value is
     * ignored.
     */
    public static final int SERVER_ERROR_KEY = 1;
    public static final int NEED_TO_PURCHASE_KEY = 2;
    /**
     * Request codes that route purchase and inventory results into onActivityResult.
     */
    public static final int REQUEST_PURCHASE = 2012;
    public static final int REQUEST_INVENTORY = 2465;

    private static final String TAG = "MainActivity";
    public static final int MODE_SILENT_DISCONNECT = 1;
    public static final int MODE_LOGOUT_DISCONNECT = 3;
    private ServiceConnection connection;

    /**
     * With nobody logged in, the activity starts the verification or login screen and finishes at
     * once, and the platform then skips onResume, so the unset connection is never bound.
     * Otherwise it builds the service connection, inflates the layout, registers the receivers and
     * draws the UI for the service's current state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Crash reporting is set up before the login branch, so it covers redirected launches as
        // well.
        Fabric.with(this, new Crashlytics());
        boolean userLogged = prefs.getBoolean(LoginActivity.IS_USER_LOGGED_IN, false);
        boolean userWaitingCode = prefs.getBoolean("isUserWaitingCode", false);
        if (!userLogged) {
            if (userWaitingCode) {
                Intent intent = new Intent(this, EmailVerificationActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            // The connection is created here but only bound in onResume, and getServer runs from
            // its callback because it needs mService to hand over the chosen server.
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    VpnControllerService.LocalBinder binder = (VpnControllerService.LocalBinder) service;
                    mService = binder.getService();
                    getServer();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mService = null;
                }
            };
            setContentView(R.layout.activity_main);
            ButterKnife.bind(this);
            setSupportActionBar(toolbar);
            setTitle(getString(R.string.main_title));
            // The SVG is parsed once here and reused by every renderMap call, which only swaps its
            // element listener.
            worldMapSvg = Sharp.loadResource(getResources(), R.raw.world);
            initReceivers();
            // setVpnState runs before setUiState so the preference mirror and the field match the
            // service state before anything is drawn.
            setVpnState(VpnControllerService.getVpnState());
            setUiState(this.vpnState);
            UtilsHelper.saveOptionToPreferences(this, "netchangereconnect", true);
        }
    }

    private void initReceivers() {
        initVpnStatusBroadcastReceiver();
        initVpnErrorBroadcastReceiver();
    }

    /**
     * Reads the cached server list JSON and the fastest-server flag from preferences. For a named
     * location it gives the service the Server whose name matches case-insensitively; if nothing
     * matches, the service keeps its previous server. The label shown is the saved name, or for
     * fastest mode the saved name with the fastest-server text as fallback.
     */
    private void getServer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String servers = prefs.getString(LoginActivity.JSON_SERVERS_KEY, null);
        fastestServer = prefs.getBoolean(FASTEST_SERVER, false);
        Gson gson = new Gson();
        ServersResponse serversResponse = gson.fromJson(servers, ServersResponse.class);
        ArrayList<Server> vpnServers = serversResponse.servers;
        String locationName;
        // A saved name equal to the please-select placeholder means no choice was made, so the
        // first server with access set stands in for it; if none has access, the placeholder text
        // stays as the label.
        if (!fastestServer) {
            String serverNameFromPrefs = prefs.getString(SERVER_NAME, getString(R.string.please_select_server));
            if (serverNameFromPrefs.equals(getString(R.string.please_select_server))) {
                for (Server ser : vpnServers) {
                    if (ser.access) {
                        serverNameFromPrefs = ser.name;
                        break;
                    }
                }
            }
            for (Server ser : vpnServers) {
                if (serverNameFromPrefs.equalsIgnoreCase(ser.name)) {
                    mService.setServer(ser);
                    break;
                }
            }
            locationName = serverNameFromPrefs;
        } else {
            locationName = prefs.getString(SERVER_NAME, getString(R.string.fastest_server));
        }
        setVpnLocationTextView(locationName);
        Log.d("Current server is", locationName + " " + fastestServer);
    }

    /**
     * Writes to preferences only when the value changes, so the VPN_STATE entry always mirrors the
     * last state set here, and onResume can compare it with the service.
     */
    private void setVpnState(int state) {
        if (this.vpnState != state) {
            this.vpnState = state;
            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .edit().putInt(VPN_STATE, state).apply();
        }
    }

    /**
     * Element colours are chosen by indexing with vpnState at draw time: state 0 gives transparent
     * fills and state 4 reuses the connecting colour. Only FILL paints are recoloured, so stroked
     * outlines keep their SVG colours. The map is redrawn into mapImage on every call.
     */
    private void renderMap() {
        final int[] colors = {Color.TRANSPARENT, getResources().getColor(R.color.shape_map_disconnected), getResources().getColor(R.color.shape_map_connecting), getResources().getColor(R.color.shape_map_connected), getResources().getColor(R.color.shape_map_connecting)};
        worldMapSvg.setOnElementListener(new OnSvgElementListener() {
            @Override
            public void onSvgStart(@NonNull Canvas canvas, @Nullable RectF bounds) {
            }

            @Override
            public <T> T onSvgElement(@Nullable String id, @NonNull T element, @Nullable RectF elementBounds, @NonNull Canvas canvas, @Nullable RectF canvasBounds, @Nullable Paint paint) {
                if (paint != null) {
                    if (paint.getStyle() == Paint.Style.FILL) {
                        paint.setColor(colors[vpnState]);
                    }
                }
                return element;
            }

            @Override
            public <T> void onSvgElementDrawn(@Nullable String id, @NonNull T element, @NonNull Canvas canvas, @Nullable Paint paint) {
            }

            @Override
            public void onSvgEnd(@NonNull Canvas canvas, @Nullable RectF bounds) {
            }
        });
        worldMapSvg.into(mapImage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The settings item opens a themed dialog with share rows, account name and logout, the
     * version text and two preference checkboxes; help opens HelpActivity, and any other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_menu_item: {
                Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.DialogTheme);

                settingsDialog = new MaterialDialog.Builder(contextThemeWrapper)
                        .customView(R.layout.dialog_settings, false)
                        .backgroundColor(getResources().getColor(R.color.bkgrd_dialog)).show();
                UtilsHelper.setDialogWidth(settingsDialog, this);

                LinearLayout twitterLayout = (LinearLayout) settingsDialog.findViewById(R.id.share_on_twitter_layout);
                twitterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UtilsHelper.shareOnTwitter(MainActivity.this);
                    }
                });

                LinearLayout facebookLayout = (LinearLayout) settingsDialog.findViewById(R.id.share_on_facebook_layout);
                facebookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UtilsHelper.shareOnFacebook(MainActivity.this);
                    }
                });

                initSettingsMenuViews();
                TextView versionTv = (TextView) settingsDialog.findViewById(R.id.version_id_tv);
                versionTv.setText(getString(R.string.version, "1.01"));

                final CheckBox vpnOnBoot = (CheckBox) settingsDialog.findViewById(R.id.connect_on_startup_checkbox);

                disableInternetCheckBox = (CheckBox) settingsDialog.findViewById(R.id.disable_internet_checkbox);

                // The checkboxes start from the saved preferences, so reopening the dialog shows
                // the last saved choices and not defaults.
                vpnOnBoot.setChecked(UtilsHelper.getOptionFromPreferences(this, "restartvpnonboot"));
                disableInternetCheckBox.setChecked(UtilsHelper.getOptionFromPreferences(this, LaunchToyVpn.DISABLE_INTERNET_KEY));

                // One listener serves both checkboxes and dispatches on view id: start-on-boot is
                // saved directly, while the internet option goes through disableInternetOption
                // because turning it on may need a system prompt.
                View.OnClickListener checkButtonOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.connect_on_startup_checkbox: {
                                UtilsHelper.saveOptionToPreferences(MainActivity.this, "restartvpnonboot", vpnOnBoot.isChecked());
                                break;
                            }
                            case R.id.disable_internet_checkbox: {
                                disableInternetOption(disableInternetCheckBox.isChecked());
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                };
                vpnOnBoot.setOnClickListener(checkButtonOnClickListener);
                disableInternetCheckBox.setOnClickListener(checkButtonOnClickListener);
                // Clearing the field on dismiss keeps later dismiss calls from reaching a dialog
                // that is already gone.
                settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        settingsDialog = null;
                    }
                });
                return true;
            }
            case R.id.help_menu_item: {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Unchecking while the network block is active saves false and asks the service to stop it;
     * once that finishes, the status becomes LEVEL_NOTCONNECTED unless the main VPN is still on.
     * Checking while already blocked just keeps the box ticked. Otherwise the box stays as clicked
     * until onActivityResult receives the LAUNCH_TOY_VPN_REQUEST_CODE result and sets it from the
     * returned flag.
     */
    private void disableInternetOption(boolean isChecked) {
        if (!isChecked) {
            if (ToyVpnService.isNetworkDisabled()) {
                UtilsHelper.saveOptionToPreferences(getBaseContext(), LaunchToyVpn.DISABLE_INTERNET_KEY, false);
                mService.disconnectToyVpn(new Runnable() {
                    @Override
                    public void run() {
                        // Saves false a second time after the disconnect completes, so the stored
                        // option is still false once the service has finished.
                        UtilsHelper.saveOptionToPreferences(getBaseContext(), LaunchToyVpn.DISABLE_INTERNET_KEY, false);
                        if (!VpnControllerService.isVpnEnabled()) {
                            VpnControllerService.status = "LEVEL_NOTCONNECTED";
                        }
                    }
                });
            } else {
                UtilsHelper.saveOptionToPreferences(getBaseContext(), LaunchToyVpn.DISABLE_INTERNET_KEY, false);
            }
        } else {
            if (ToyVpnService.isNetworkDisabled()) {
                disableInternetCheckBox.setChecked(true);
            } else {
                Intent questionIntent = UtilsHelper.disableNetwork(this, LaunchToyVpn.ENABLE_FROM_SETTINGS_ACTION);
                // A null intent means no prompt activity is needed, so nothing is started and no
                // result comes back.
                if (questionIntent != null) {
                    startActivityForResult(questionIntent, LaunchToyVpn.LAUNCH_TOY_VPN_REQUEST_CODE);
                }
            }
        }
    }

    private void initSettingsMenuViews() {
        TextView username = (TextView) settingsDialog.findViewById(R.id.setting_user_name);
        Button logoutButton = (Button) settingsDialog.findViewById(R.id.logout_button);
        username.setText(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(LoginActivity.USER_LOGIN, "User Name"));
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
                settingsDialog.dismiss();
            }
        });
    }

    /**
     * Clears the login flag, the saved server name and the reconnect, network-block and boot
     * options, and stores STATE_DISCONNECTED before sending the connection-error status broadcast
     * and returning to the login screen.
     */
    private void logout() {
        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .edit()
                .putBoolean(LoginActivity.IS_USER_LOGGED_IN, false)
                .putString(MainActivity.SERVER_NAME, null)
                .putBoolean("netchangereconnect", false)
                .putBoolean(LaunchToyVpn.DISABLE_INTERNET_KEY, false)
                .putBoolean("restartvpnonboot", false)
                .putInt(MainActivity.VPN_STATE, MainActivity.STATE_DISCONNECTED)
                .apply();
        VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, this);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Each call first stops any marker pulse, then sets views for the state and redraws the map.
     * States 0 and 4 match no case, so only the pulse stop and the map recolouring happen for
     * them.
     */
    private void setUiState(int currentState) {
        locationIndicatorCircleImage.clearAnimation();
        switch (currentState) {
            case STATE_CONNECTED: {
                connectionText.setText(R.string.connected);
                connectingImage.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setText(R.string.disconnect);
                connectButton.setTextColor(getResources().getColorStateList(R.color.text_disconnect_button));
                connectButton.setBackgroundResource(R.drawable.bkgrd_disconnect_button);
                locationLayout.setClickable(true);
                locationIndicatorCircleImage.setVisibility(View.VISIBLE);
                locationIndicatorDotImage.setVisibility(View.VISIBLE);
                // Coordinates are stored as strings and parsed here, with "100" as the fallback
                // for each; a saved 0,0 pair makes setDot hide the marker instead.
                final double latitude = Double.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(SERVER_LATITUDE, "100"));
                final double longitude = Double.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(SERVER_LONGITUDE, "100"));
                // The dot is placed after the next layout pass, because mapImage has no measured
                // size before layout and setDot needs its width and height. The listener removes
                // itself after its first call so later layouts do not restart the pulse.
                locationIndicatorDotImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setDot(latitude, longitude);
                        // SDK 16 added removeOnGlobalLayoutListener, and older versions only have
                        // the earlier method name.
                        if (Build.VERSION.SDK_INT > 15) {
                            locationIndicatorDotImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            locationIndicatorDotImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
                break;
            }
            case STATE_CONNECTING: {
                connectionText.setText(R.string.connecting);
                connectButton.setVisibility(View.GONE);
                connectingImage.setVisibility(View.VISIBLE);
                locationIndicatorCircleImage.setVisibility(View.GONE);
                locationIndicatorDotImage.setVisibility(View.GONE);
                // Five frames of 500 ms each give a 2.5 second loop, and setOneShot(false) makes
                // it repeat until the view is hidden or replaced.
                AnimationDrawable anim = new AnimationDrawable();
                anim.addFrame(getResources().getDrawable(R.drawable.ic_load_1), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.ic_load_2), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.ic_load_3), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.ic_load_4), 500);
                anim.addFrame(getResources().getDrawable(R.drawable.ic_load_5), 500);
                connectingImage.setImageDrawable(anim);
                anim.setOneShot(false);
                anim.start();
                locationLayout.setClickable(false);
                break;
            }
            case STATE_DISCONNECTED: {
                connectionText.setText(R.string.not_connected);
                connectingImage.setVisibility(View.GONE);
                connectButton.setVisibility(View.VISIBLE);
                connectButton.setText(R.string.connect);
                connectButton.setBackgroundResource(R.drawable.bkgrd_connect_button);
                connectButton.setTextColor(getResources().getColorStateList(R.color.text_connect_button));
                locationIndicatorCircleImage.setVisibility(View.GONE);
                locationIndicatorDotImage.setVisibility(View.GONE);
                locationLayout.setClickable(true);
                break;
            }
        }
        renderMap();
    }

    /**
     * Bound to the connect button from the layout: when a VPN is active it marks the connected
     * profile as disconnected and asks for a silent disconnect. Otherwise it shows connecting at
     * once, before the service reports back, and requests a connection in the current
     * fastest-server mode.
     */
    public void connectClick(View view) {
        if (VpnControllerService.isVPNActive()) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            mService.disconnectVpn(MainActivity.MODE_SILENT_DISCONNECT);
        } else {
            setVpnState(STATE_CONNECTING);
            setUiState(this.vpnState);
            mService.connectVpn(fastestServer);
        }
    }

    /**
     * Projects a latitude and longitude onto the map's on-screen area and centres both marker
     * views there, then starts a pulse on the circle that repeats while it stays visible. A 0,0
     * pair only hides both markers.
     */
    private void setDot(double latitude, double longitude) {
        if (latitude == 0 && longitude == 0) {
            locationIndicatorCircleImage.setVisibility(View.INVISIBLE);
            locationIndicatorDotImage.setVisibility(View.INVISIBLE);
        } else {
            //Defining the world map corner coordinates
            final double leftLon = -169.6d;
            final double topLat = 83.68d;
            final double rightLon = 190.25d;
            final double botLat = -55.55d;
            // The map artwork's own size; together with the corner coordinates above it fixes the
            // aspect ratio used to find the drawn area inside the view.
            int origWidth = 1008;
            int origHeight = 650;
            int left = 0;
            int top = 0;
            int width = mapImage.getWidth();
            int height = mapImage.getHeight();
            // Works out the letterboxed area. For a 2016x1000 view, 2016/1008*650 = 1300 exceeds
            // 1000, so the drawn width is 1000/650*1008 = 1550, and left = (2016-1550)/2 = 233
            // pixels of band on each side.
            if ((float) width / origWidth * origHeight > height) {
                //image fits vertically, bands will appear left and right
                width = (int) ((float) height / origHeight * origWidth);
                left = (mapImage.getWidth() - width) / 2;
            } else {
                //image fits horizontally, bands will appear top and bottom
                height = (int) ((float) width / origWidth * origHeight);
                top = (mapImage.getHeight() - height) / 2;
            }
            //Calculating X position of a dot
            int destX = (int) (width * (longitude - leftLon) / (rightLon - leftLon));
            //Calculating Y position of a dot using mercator projection
            double topLatMercPosY = UtilsHelper.getYMercatorProjection(topLat);
            double botLatMercPosY = UtilsHelper.getYMercatorProjection(botLat);
            double currentLatMercPosY = UtilsHelper.getYMercatorProjection(latitude);
            // Mercator values are scaled so topLat lands at 0 and botLat at the full height, which
            // keeps latitude spacing true to the projected map instead of linear.
            int destY = (int) (height * (currentLatMercPosY - topLatMercPosY) / (botLatMercPosY - topLatMercPosY));
            //Total offset from the left-top corner
            destX += left;
            destY += top;
            //Setting needed margins for the ImageViews
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) locationIndicatorCircleImage.getLayoutParams();
            // Subtracting half the view size centres each marker on the point, since the margins
            // place its top-left corner.
            lp1.setMargins(destX - lp1.width / 2, destY - lp1.height / 2, 0, 0);
            locationIndicatorCircleImage.setLayoutParams(lp1);
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) locationIndicatorDotImage.getLayoutParams();
            lp2.setMargins(destX - lp2.width / 2, destY - lp2.height / 2, 0, 0);
            locationIndicatorDotImage.setLayoutParams(lp2);
            // Passing false lets each child keep its own interpolator. The circle scales from 0 to
            // full size about its centre over 2 s, fades in to 0.8 over the first second and holds
            // it, then fades to 0 between 1.5 s and 2 s.
            final AnimationSet animationSet = new AnimationSet(false);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(2000);
            animationSet.addAnimation(scaleAnimation);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.8f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillAfter(true);
            animationSet.addAnimation(alphaAnimation);
            alphaAnimation = new AlphaAnimation(0.8f, 0.0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setStartOffset(1500);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting from the end callback makes the pulse loop, and the loop stops
                    // once setUiState hides the circle. The alpha reset hides the view until
                    // onAnimationStart sets it back to 1, where the animated alpha takes over.
                    if (locationIndicatorCircleImage.getVisibility() == View.VISIBLE) {
                        locationIndicatorCircleImage.setAlpha(0.0f);
                        locationIndicatorCircleImage.startAnimation(animationSet);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    locationIndicatorCircleImage.setAlpha(1f);
                }
            });
            locationIndicatorCircleImage.startAnimation(animationSet);
        }
    }

    /**
     * Bound to the location row from the layout; setUiState makes that row unclickable while
     * connecting, so no new location can be picked then.
     */
    public void selectLocationClick(View view) {
        Intent intent = new Intent(this, SelectLocationActivity.class);
        startActivityForResult(intent, SelectLocationActivity.SELECT_LOCATION_REQUEST_CODE);
    }

    /**
     * Routes child results by request code. A location pick that differs from the saved name is
     * saved together with the derived fastest flag, applied through getServer, and passed to the
     * service as a reconnect if a VPN is active. The network prompt result syncs the checkbox, and
     * the purchase and inventory results either finish a purchase or send the connection-error
     * status broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SelectLocationActivity.SELECT_LOCATION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String locationName = data.getStringExtra(SERVER_NAME);
                    // The comparison is case-sensitive with "Server" as the fallback, so picking
                    // the saved name again does nothing, and the first pick always counts as a
                    // change.
                    if (!locationName.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(MainActivity.SERVER_NAME, "Server"))) {
                        // Fastest mode is the case-insensitive match of the returned name with the
                        // fastest-server label, so that label is saved as the location name too.
                        fastestServer = locationName.equalsIgnoreCase(getString(R.string.fastest_server));
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SERVER_NAME, locationName).putBoolean(FASTEST_SERVER, fastestServer).apply();
                        getServer();
                        if (VpnControllerService.isVPNActive()) {
                            mService.reconnectVpn(fastestServer);
                        }
                    }
                }
                break;
            case LaunchToyVpn.LAUNCH_TOY_VPN_REQUEST_CODE:
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        boolean flag = data.getBooleanExtra(LaunchToyVpn.EXTRA_KEY, false);
                        // The checkbox exists only while the settings dialog is open, so a result
                        // arriving after it closes only has its extra read.
                        if (disableInternetCheckBox != null) {
                            disableInternetCheckBox.setChecked(flag);
                        }
                        break;
                    } else if (resultCode == RESULT_CANCELED) {
                        int codeError = data.getIntExtra(LaunchToyVpn.ERROR_TYPE, 0);
                        switch (codeError) {
                        }
                        break;
                    }
                }
                break;
            case REQUEST_PURCHASE:
                if (resultCode == RESULT_OK && data != null) {
                    String token = data.getStringExtra("purchaseToken");
                    subscriptionPurchased(token);
                } else if (resultCode == RESULT_CANCELED) {
                    VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, this);
                }
                break;
            case REQUEST_INVENTORY:
                // An inventory result with RESULT_OK opens the purchase screen for the chosen sku,
                // and that screen's result arrives under REQUEST_PURCHASE.
                if (resultCode == RESULT_OK && data != null) {
                    String sku = data.getStringExtra("skuKey");
                    Intent intent = new Intent(this, PurchaseItemActivity.class);
                    intent.putExtra("skuKey", sku);
                    startActivityForResult(intent, REQUEST_PURCHASE);
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        // A cancelled inventory result that still carries data is handled as a
                        // finished purchase with the returned token; without data it counts as a
                        // failure.
                        if (data != null) {
                            String token = data.getStringExtra("purchaseToken");
                            subscriptionPurchased(token);
                        } else {
                            VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, this);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sends the purchase token as a receipt, and the server list is refreshed only from the
     * receipt callback, so new servers are fetched after the receipt is handled.
     */
    private void subscriptionPurchased(String token) {
        UtilsHelper.sendReceipt(this, token, new Runnable() {
            @Override
            public void run() {
                updateServersListAfterPurchase();
            }
        });
    }

    /**
     * Shows a progress dialog for the refresh and closes it on every path, with the
     * connection-error status broadcast sent in both the response and failure callbacks. The raw
     * body replaces the cached server JSON only when it parses to a non-null list, and a toast
     * then confirms the update.
     */
    private void updateServersListAfterPurchase() {
        final Dialog updatingDialog = UtilsHelper.createProgressDialog(this);
        UtilsHelper.updateServers(this, new Callback<ServersResponse>() {
            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, MainActivity.this);
                if (response.body() == null) {
                    updatingDialog.dismiss();
                    return;
                }
                Gson gson = new Gson();
                // The body is turned back into text and parsed again, and that same text is what
                // gets cached, so getServer later reads exactly this form.
                ServersResponse servers = gson.fromJson(response.body().toString(), ServersResponse.class);
                if (servers.servers != null) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .edit()
                            .putString(LoginActivity.JSON_SERVERS_KEY, response.body().toString())
                            .apply();
                    updatingDialog.dismiss();
                    UtilsHelper.makeToast(MainActivity.this, getString(R.string.servers_updated));
                } else {
                    updatingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
                updatingDialog.dismiss();
                Log.e("Error " + t.getMessage(), "updateServersList");
                VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, MainActivity.this);
            }
        });
    }

    /**
     * Accepts state values from 0 to STATE_RECONNECTING and drops any others, which keeps vpnState
     * a valid colour index; a repeated state causes no redraw. Registering with the VPN_STATUS
     * permission means only senders holding it reach this receiver.
     */
    private void initVpnStatusBroadcastReceiver() {
        vpnConnectingBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int newVpnState = intent.getIntExtra(VPN_CONNECTED_KEY, 0);
                Log.d("onReceive activity", "New state is " + newVpnState);
                if (newVpnState < 0 || newVpnState > STATE_RECONNECTING) {
                    return;
                }
                if (newVpnState != MainActivity.this.vpnState) {
                    setVpnState(newVpnState);
                    setUiState(MainActivity.this.vpnState);
                }
            }
        };
        IntentFilter intFilt = new IntentFilter(VpnControllerService.BROADCAST_ACTION_CONNECTION_STATUS);
        registerReceiver(vpnConnectingBR, intFilt, Manifest.permission.VPN_STATUS, null);
    }

    /**
     * SERVER_ERROR_KEY shows the retry dialog and NEED_TO_PURCHASE_KEY opens the inventory screen
     * for a REQUEST_INVENTORY result; any other error type is ignored.
     */
    private void initVpnErrorBroadcastReceiver() {
        vpnErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int errorType = intent.getIntExtra(VPN_ERROR_KEY, 0);
                switch (errorType) {
                    case SERVER_ERROR_KEY: {
                        showServerParamsErrorDialog();
                        break;
                    }
                    case NEED_TO_PURCHASE_KEY: {
                        Intent inventoryIntent = new Intent(MainActivity.this, InventoryActivity.class);
                        startActivityForResult(inventoryIntent, REQUEST_INVENTORY);
                        break;
                    }
                }
            }
        };
        IntentFilter intFilt = new IntentFilter(VpnControllerService.BROADCAST_ACTION_ERROR);
        registerReceiver(vpnErrorReceiver, intFilt, Manifest.permission.VPN_STATUS, null);
    }

    /**
     * A name with a comma is split on ", " into city and country, so "Paris, France" shows "Paris"
     * above "France", while a name with no comma fills only the city line and hides the country
     * line.
     */
    private void setVpnLocationTextView(String serverName) {
        if (serverName.contains(",")) {
            String[] data = serverName.split(", ");
            String city = data[0];
            String country = data[1];
            serverCityText.setText(city);
            serverCountryText.setVisibility(View.VISIBLE);
            serverCountryText.setText(country);
        } else {
            serverCityText.setText(serverName);
            serverCountryText.setVisibility(View.GONE);
        }
    }

    /**
     * Bound from the settings dialog layout; the null check covers a click that arrives after the
     * dialog has been dismissed.
     */
    public void closeSettingsDialogClick(View view) {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }

    private void updateAppData() {
        updateServersList();
    }

    /**
     * Refreshes the cached server list in the background without any UI. A response with the
     * logout flag set logs the user out, and a body with no server list leaves the cache as it
     * was.
     */
    private void updateServersList() {
        UtilsHelper.updateServers(this, new Callback<ServersResponse>() {
            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                if (response.body() == null) {
                    return;
                }
                Log.d(TAG, "Servers list successfully updated");
                Gson gson = new Gson();
                ServersResponse servers = gson.fromJson(response.body().toString(), ServersResponse.class);
                if (servers.logout) {
                    logout();
                } else {
                    if (servers.servers != null) {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                .edit()
                                .putString(LoginActivity.JSON_SERVERS_KEY, response.body().toString())
                                .apply();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
                Log.e("Error " + t.getMessage(), "updateServersList");
            }
        });
    }

    /**
     * With the activity in the background no dialog is built, and the connection-error status
     * broadcast is sent in its place. Otherwise "try again" reconnects in the current fastest
     * mode, and cancelling by back press or an outside touch sends that same broadcast.
     */
    private void showServerParamsErrorDialog() {
        if (!activityVisible) {
            VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, this);
        } else {
            Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.DialogTheme);
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(contextThemeWrapper);
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    mService.connectVpn(fastestServer);
                }
            });
            dialogBuilder.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VpnControllerService.sendStateBroadcast(VpnControllerService.STATUS_LEVEL_CONNECTION_ERROR, MainActivity.this);
                }
            });
            dialogBuilder.positiveText(R.string.try_again);
            dialogBuilder.negativeText(android.R.string.no);
            dialogBuilder.title(R.string.title_server_error);
            dialogBuilder.content(R.string.server_settings_error);
            serverParamsErrorDialog = dialogBuilder.show();
            UtilsHelper.setDialogWidth(serverParamsErrorDialog, this);
            serverParamsErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    serverParamsErrorDialog = null;
                }
            });
        }
    }

    /**
     * Undoes whatever onCreate and onResume set up, guarding each step with a null check because
     * the redirect path in onCreate leaves the receivers, dialogs and connection unset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vpnConnectingBR != null) {
            unregisterReceiver(vpnConnectingBR);
        }
        if (vpnErrorReceiver != null) {
            unregisterReceiver(vpnErrorReceiver);
        }
        if (serverParamsErrorDialog != null) {
            serverParamsErrorDialog.dismiss();
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
        if (connection != null) {
            unbindService(connection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    /**
     * Reloads the state mirrored in preferences, with 0 when none is saved, and redraws only if it
     * disagrees with the service, then refreshes server data when the network is up. Binding the
     * service here leads to onServiceConnected calling getServer, so the server and label are
     * reapplied after each return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        activityVisible = true;
        // The field is assigned directly rather than through setVpnState, so the comparison below
        // works against the stored value and setVpnState then writes the service's state back.
        vpnState = PreferenceManager.getDefaultSharedPreferences(this).getInt(MainActivity.VPN_STATE, 0);
        if (vpnState != VpnControllerService.getVpnState()) {
            setVpnState(VpnControllerService.getVpnState());
            setUiState(vpnState);
            Log.e(TAG, "vpnState mistake");
        }
        if (VpnControllerService.isNetworkEnabled()) {
            updateAppData();
        }
        Intent intent = new Intent(this, VpnControllerService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
