/*
 * Static helpers shared by the app's activities: toasts, progress and sizing of dialogs, an input
 * filter, social sharing, a Mercator latitude projection, boolean preference storage, and Retrofit
 * calls to the backend. The network helpers read the stored login from the default shared
 * preferences and enqueue asynchronous calls, so their results arrive in callbacks after the
 * method has returned. sendReceipt and updateServers hand those results back through the Runnable
 * or Callback the caller passes in.
 */
package software.renrafen.proxyrack.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.activity.LaunchToyVpn;
import software.renrafen.proxyrack.activity.LoginActivity;
import software.renrafen.proxyrack.adapter.LocationListAdapter;
import software.renrafen.proxyrack.data.Constants;
import software.renrafen.proxyrack.manager.NetworkManager;
import software.renrafen.proxyrack.model.IpResponse;
import software.renrafen.proxyrack.model.ReceiptResponse;
import software.renrafen.proxyrack.model.Server;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.model.SubscriptionResponse;
import software.renrafen.proxyrack.service.ToyVpnService;
import software.renrafen.proxyrack.service.VpnControllerService;

public class UtilsHelper {

    public static void makeToast(final Activity activity, final String toastMessage) {
        // The toast is built on the calling thread, and only its show() is posted to the UI
        // thread.
        final Toast toast = Toast.makeText(activity.getBaseContext(), toastMessage, Toast.LENGTH_SHORT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }

    /**
     * Builds one item per server in list order, taking access, name and image from the server and
     * leaving the three other flags false.
     */
    public static List<LocationListAdapter.Item> convertServersToItems(ArrayList<Server> serverList) {

        List<LocationListAdapter.Item> itemsList = new ArrayList<LocationListAdapter.Item>();

        for (Server server : serverList) {

            LocationListAdapter.Item item = new LocationListAdapter.Item(false, server.access, false, false, server.name, server.image);
            itemsList.add(item);
        }
        return itemsList;
    }

    public static void requestSubscription(String email, String password, final Activity activity) {

        final Call<SubscriptionResponse> call = NetworkManager.getApi(activity).requestSubscription(email, password);

        // A successful reply is not used; only a failure is logged.
        call.enqueue(new Callback<SubscriptionResponse>() {

            @Override
            public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {

            }

            @Override
            public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                Log.e("Error " + t.getMessage(), "Call " + call.request().body().contentType().toString());
            }
        });
    }

    public static void requestIp(final Activity activity) {

        final Call<IpResponse> call = NetworkManager.getApi(activity).requestIp();

        // As with requestSubscription, a successful reply is ignored and only a failure is logged.
        call.enqueue(new Callback<IpResponse>() {
            @Override
            public void onResponse(Call<IpResponse> call, Response<IpResponse> response) {

            }

            @Override
            public void onFailure(Call<IpResponse> call, Throwable t) {
                Log.e("Error " + t.getMessage(), "Call " + call.request().body().contentType());
            }
        });
    }

    public static void sendReceipt(final Activity activity, String token, final Runnable runnable) {

        // The dialog is shown at once and cannot be cancelled, so both callbacks below dismiss it.
        final Dialog updatingDialog = createProgressDialog(activity);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Falls back to a fixed default login when none has been stored.
        String userLogin = defaultPrefs.getString("userLogin", "User");

        final Call<ReceiptResponse> call = NetworkManager.getApi(activity).purchaseReceipt(userLogin, token);

        call.enqueue(new Callback<ReceiptResponse>() {

            @Override
            public void onResponse(Call<ReceiptResponse> call, Response<ReceiptResponse> response) {
                updatingDialog.dismiss();
                // The runnable runs only when the call succeeds and the body does not flag an
                // error. A body that flags an error shows a toast and broadcasts CONNECTION_ERROR,
                // and an unsuccessful reply without a body only closes the dialog.
                if (response.isSuccessful() && !response.body().error) {

                    runnable.run();
                } else if (response.body() != null && response.body().error) {
                    UtilsHelper.makeToast(activity, activity.getString(R.string.receipt_error));

                    VpnControllerService.sendStateBroadcast("CONNECTION_ERROR", activity);

                }
            }

            @Override
            public void onFailure(Call<ReceiptResponse> call, Throwable t) {
                Log.e("Error " + t.getMessage(), "sendReceipt");
                updatingDialog.dismiss();

                // A network failure also sends the CONNECTION_ERROR state broadcast, but shows no
                // toast.
                VpnControllerService.sendStateBroadcast("CONNECTION_ERROR", activity);
            }
        });
    }

    public static Dialog createProgressDialog(Activity activity) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AppTheme);
        Dialog viewDialog = new Dialog(ctw);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before its window background and content view are set, and it is
        // left non-cancelable; the caller owns it and must dismiss it.
        viewDialog.show();
        viewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        viewDialog.setContentView(R.layout.progress_dialog);
        ProgressBar progressBar = viewDialog.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.progress_dialog_color), PorterDuff.Mode.MULTIPLY);
        viewDialog.setCancelable(false);
        return viewDialog;
    }

    public static InputFilter spaceFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
    }

    public static void shareOnFacebook(Activity activity) {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(activity.getString(R.string.share_url)))
                .setContentDescription(activity.getString(R.string.share_text))
                .build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // AUTOMATIC lets the Facebook SDK pick whichever share mode is available on the device.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public static void shareOnTwitter(Activity activity) {

        StringBuilder sb = new StringBuilder();
        // Builds a Twitter share page address with the app's share URL and text as query
        // parameters and opens it in whatever app handles the VIEW intent.
        sb.append("http://twitter.com/share?");
        sb.append("url=");
        sb.append(activity.getString(R.string.share_url));
        sb.append("&text=");
        sb.append(activity.getString(R.string.share_text));

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(sb.toString())
        );

        activity.startActivity(intent);
    }

    public static double getYMercatorProjection(double latitude) {

        // clamp latitude to +-89.5 degrees
        latitude = Math.min(89.5, Math.max(latitude, -89.5));
        double phi = Math.PI * latitude / 180.0;
        double sinLatitude = Math.sin(phi);
        double tmp = Constants.ECCENT * sinLatitude;
        // Ellipsoidal Mercator: ts is tan(π/4 − φ/2) divided by ((1 − e·sinφ)/(1 + e·sinφ)) raised
        // to COM, with ECCENT as e, and y is −R_MAJOR·ln(ts). At latitude 0, sinφ is 0, so the
        // factor is 1 and ts is tan(π/4) = 1, which gives y = 0.
        tmp = Math.pow((1 - tmp) / (1 + tmp), Constants.COM);
        double ts = Math.tan(0.5 * (Math.PI / 2 - phi)) / tmp;
        return -Constants.R_MAJOR * Math.log(ts);
    }

    public static void saveOptionToPreferences(Context context, String optionString, boolean value) {

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefs.edit().putBoolean(optionString, value).apply();
    }

    public static boolean getOptionFromPreferences(Context context, String optionString) {

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An option that was never saved reads as false.
        return defaultPrefs.getBoolean(optionString, false);
    }

    public static Intent disableNetwork(Context context, String requestType) {

        // Returns null whenever the network is already disabled, so callers must check for null
        // before using the result.
        if (!ToyVpnService.isNetworkDisabled()) {

            switch (requestType) {
                // A VPN launch gets an intent only when the user enabled the disable-internet
                // option; ENABLE_FROM_SETTINGS_ACTION and any other request type always get an
                // intent whose action is the request type.
                case LaunchToyVpn.LAUNCH_TOY_VPN_ACTION:

                    if (getOptionFromPreferences(context, LaunchToyVpn.DISABLE_INTERNET_KEY)) {
                        return new Intent(requestType);

                    } else {
                        return null;
                    }
                case LaunchToyVpn.ENABLE_FROM_SETTINGS_ACTION:
                default:
                    return new Intent(requestType);
            }
        } else {

            return null;
        }
    }

    public static void setDialogWidth(MaterialDialog dialog, Activity mainActivity) {

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is the dialog_width dimension resource in pixels; the changed attributes must
        // be set back on the window to take effect.
        params.width = mainActivity.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        dialog.getWindow().setAttributes(params);
    }

    public static void updateServers(Activity activity, Callback<ServersResponse> callback) {

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Uses the stored credentials, with fixed fallbacks when absent; the server list is
        // delivered only through the caller's callback.
        String userLogin = defaultPrefs.getString(LoginActivity.USER_LOGIN, "User");
        String userPassword = defaultPrefs.getString(LoginActivity.USER_PASSWORD, "Password");

        final Call<ServersResponse> call = NetworkManager.getApi(activity).requestServers(userLogin, userPassword);
        call.enqueue(callback);
    }
}
