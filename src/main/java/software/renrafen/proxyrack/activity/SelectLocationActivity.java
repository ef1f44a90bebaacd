/*
 * Lets the user pick a VPN server from a list stored as JSON in the default shared preferences,
 * and returns the chosen name to the caller. The list is built only after the activity binds to
 * VpnControllerService, which premium clicks need for disconnecting. Tapping a free server closes
 * the screen, asks to reconnect when a VPN is active, or returns the name. Tapping a premium
 * server disconnects, then goes through InventoryActivity and PurchaseItemActivity. After that the
 * receipt is sent and the server list is refetched, stored and rebuilt.
 */
package software.renrafen.proxyrack.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.adapter.LocationListAdapter;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.service.VpnControllerService;
import software.renrafen.proxyrack.util.UtilsHelper;
import software.renrafen.proxyrack.vpn.VpnStatus;

public class SelectLocationActivity extends TrackedActivity {


    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    private LocationListAdapter adapter;
    private ServiceConnection connection;
    /**
     * Set when the bind completes and nulled on disconnect. itemClick uses it for premium rows.
     */
    private VpnControllerService mService;
    /**
     * Held so onDestroy can dismiss a still-open confirmation. The dismiss listener sets it back
     * to null.
     */
    private MaterialDialog reconnectDialog;


    public static final int SELECT_LOCATION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle(getString(R.string.select_location_title));
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                VpnControllerService.LocalBinder binder = (VpnControllerService.LocalBinder) service;
                mService = binder.getService();
                // The list is built only once mService is set, so rows cannot be clicked before
                // the service is available.
                prepareServersList();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, VpnControllerService.class);
        // The same connection object is bound here on each resume and unbound in onDestroy.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the inventory and purchase request codes are handled. Any other request code falls
        // to default and is ignored.
        switch (requestCode) {
            // inventory screen
            case MainActivity.REQUEST_INVENTORY: {
                // An OK result with data carries the chosen SKU. It is forwarded to
                // PurchaseItemActivity under the same extra key, and that activity's result comes
                // back as REQUEST_PURCHASE.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String sku = data.getStringExtra(PurchaseItemActivity.SKU_KEY);

                    Intent intent = new Intent(this, PurchaseItemActivity.class);
                    intent.putExtra(PurchaseItemActivity.SKU_KEY, sku);
                    startActivityForResult(intent, MainActivity.REQUEST_PURCHASE);
                }

                // On cancel, a returned intent is read for a purchase token, which is sent as a
                // receipt. With no intent, the network is disabled instead.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (data != null) {
                        String token = data.getStringExtra(PurchaseItemActivity.PURCHASE_TOKEN);
                        subscriptionPurchased(token);
                    } else {
                        disableNetwork();
                    }
                }
            }
            break;
            // purchase screen
            case MainActivity.REQUEST_PURCHASE: {
                // PurchaseItemActivity returns OK only with a token. Its setup and purchase
                // failures set RESULT_CANCELED, which lands in the branch that disables the
                // network.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String token = data.getStringExtra(PurchaseItemActivity.PURCHASE_TOKEN);
                    subscriptionPurchased(token);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    disableNetwork();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Click handler for a list row. The row view's tag must be the LocationListAdapter.Item it
     * shows.
     */
    public void itemClick(View view) {

        LocationListAdapter.Item item = (LocationListAdapter.Item) view.getTag();

        // A premium row is never returned directly. The inventory screen is started from the
        // Runnable handed to disconnectToyVpn.
        if (!item.free) {
            mService.disconnectToyVpn(new Runnable() {
                @Override
                public void run() {
                    Intent inventoryIntent = new Intent(SelectLocationActivity.this, InventoryActivity.class);
                    startActivityForResult(inventoryIntent, MainActivity.REQUEST_INVENTORY);
                }
            });
        } else if (item.checked) {
            // Picking the row already marked as current finishes with no result set, so the caller
            // sees RESULT_CANCELED.
            finish();
        } else {
            // With an active VPN the user confirms before the name is returned. Otherwise the name
            // is returned at once.
            if (VpnStatus.isVPNActive()) {
                showReconnectingDialog(item.name);
            } else {
                finishWithResult(item.name);
            }
        }
    }

    private void showReconnectingDialog(final String name) {
        // Only the positive button returns the name. The negative button just closes the dialog.
        Context dialogContext = new ContextThemeWrapper(this, R.style.DialogTheme);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(dialogContext);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finishWithResult(name);
            }

        });
        builder.positiveText(android.R.string.yes);
        builder.negativeText(android.R.string.no);
        builder.title(R.string.reconnect_confirmation_select_location);
        builder.content(R.string.reconnect_message);

        reconnectDialog = builder.show();
        UtilsHelper.setDialogWidth(reconnectDialog, this);

        reconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reconnectDialog = null;
            }
        });
    }

    private void finishWithResult(String name) {
        Intent intent = new Intent();
        intent.putExtra(MainActivity.SERVER_NAME, name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (reconnectDialog != null) reconnectDialog.dismiss();
        if (connection != null) unbindService(connection);
    }

    /**
     * The server list is refetched only from the Runnable passed to sendReceipt.
     */
    private void subscriptionPurchased(String token) {
        UtilsHelper.sendReceipt(this, token, new Runnable() {
            @Override
            public void run() {
                updateServersList();
            }
        });
    }

    /**
     * Requires the servers JSON under LoginActivity.JSON_SERVERS_KEY. This runs again after each
     * refresh, so the tabs and adapter are rebuilt each time.
     */
    private void prepareServersList() {
        Gson gson = new Gson();
        String servers = PreferenceManager.getDefaultSharedPreferences(this).getString(LoginActivity.JSON_SERVERS_KEY, null);
        ServersResponse serversResponse = gson.fromJson(servers, ServersResponse.class);

        List<LocationListAdapter.Item> serversList = UtilsHelper.convertServersToItems(serversResponse.servers);
        // The fallback name is "Server". Matching ignores case, so a stored "paris" checks an item
        // named "Paris". The break means at most one item, the first match, is checked.
        String locationName = PreferenceManager.getDefaultSharedPreferences(this).getString(MainActivity.SERVER_NAME, "Server");

        for (LocationListAdapter.Item server : serversList) {
            if (locationName.equalsIgnoreCase(server.name)) {
                server.checked = true;
                break;
            }
        }

        adapter = new LocationListAdapter(this, serversList);

        // Clearing the tabs first keeps a rebuild from doubling them to six. Each tab's tag is the
        // Mode passed to the adapter when that tab is selected.
        tabs.removeAllTabs();
        tabs.addTab(tabs.newTab().setText(R.string.all).setTag(LocationListAdapter.Mode.MODE_SHOW_ALL));
        tabs.addTab(tabs.newTab().setText(R.string.free).setTag(LocationListAdapter.Mode.MODE_SHOW_FREE));
        tabs.addTab(tabs.newTab().setText(R.string.premium).setTag(LocationListAdapter.Mode.MODE_SHOW_PREMIUM));
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                adapter.setMode((LocationListAdapter.Mode) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The progress dialog is dismissed on every path: empty body, null servers, success or
     * failure.
     */
    private void updateServersList() {
        final Dialog updatingDialog = UtilsHelper.createProgressDialog(this);

        UtilsHelper.updateServers(this, new Callback<ServersResponse>() {
            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                if (response.body() == null) {
                    updatingDialog.dismiss();
                    return;
                }
                Gson gson = new Gson();
                ServersResponse serversResponse = gson.fromJson(response.body().toString(), ServersResponse.class);

                if (serversResponse.servers != null) {
                    // Only a response with a servers list is stored, under the key
                    // prepareServersList reads, before the list is rebuilt and the network
                    // disabled.
                    PreferenceManager.getDefaultSharedPreferences(SelectLocationActivity.this).edit().putString(LoginActivity.JSON_SERVERS_KEY, response.body().toString()).apply();
                    prepareServersList();
                    updatingDialog.dismiss();
                    disableNetwork();

                } else {
                    updatingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
                updatingDialog.dismiss();
                Log.e("Error " + t.getMessage(), "updateServersList");
            }
        });
    }

    /**
     * UtilsHelper.disableNetwork may return null, in which case nothing is started.
     */
    private void disableNetwork() {
        Intent disableNetwork = UtilsHelper.disableNetwork(this, LaunchToyVpn.LAUNCH_TOY_VPN_ACTION);
        if (disableNetwork != null) {
            startActivityForResult(disableNetwork, LaunchToyVpn.LAUNCH_TOY_VPN_REQUEST_CODE);
        }
    }

}
