package software.renrafen.proxyrack;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.ApiServer;
import software.renrafen.proxyrack.activity.InventoryActivity;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.activity.SelectLocationActivity;
import software.renrafen.proxyrack.adapter.LocationListAdapter;
import software.renrafen.proxyrack.data.PurchaseItems;

/**
 * Runs the app in Robolectric against the API stand-in, with a {@link Host} doing the system's
 * part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class AppTest {

    /** An answer without error, as login and the receipt give it. */
    protected static final String NO_ERROR = "{\"error\":false,\"message\":\"\"}";

    protected ApiServer server;
    protected Host host;
    /** The paths that the failing server answered with its error status, in order. */
    protected final List<String> failed = new CopyOnWriteArrayList<>();
    private HttpServer failing;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.HTTP_PORT, ApiServer.VPN_PORT).start();
        host = new Host();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    @After
    public void emptyStore() {
        IabHelper.clearStore();
    }

    /**
     * Puts in the API stand-in's place a server that answers with this HTTP status, as one under
     * maintenance does, except on the paths given, each followed by the JSON that it answers.
     */
    protected void serverFails(int status, String... answers) throws Exception {
        stopServer();
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ApiServer.HTTP_PORT), 0);
        failing.createContext("/", exchange -> {
            failed.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        for (int i = 0; i < answers.length; i += 2) {
            byte[] json = answers[i + 1].getBytes(StandardCharsets.UTF_8);
            failing.createContext(answers[i], exchange -> {
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
                exchange.close();
            });
        }
        failing.start();
    }

    /** Gives both subscriptions a price in the store stand-in. */
    protected static void priceSubscriptions() {
        IabHelper.setSkuPrice(PurchaseItems.MONTHLY_SKU, "4.99 USD");
        IabHelper.setSkuPrice(PurchaseItems.YEAR_SKU, "39.99 USD");
    }

    /** Waits for the store's offer of the subscriptions. */
    protected void waitForOffer() {
        host.waitFor("the offer", () -> host.top() instanceof InventoryActivity && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.monthly_butt) != null);
    }

    /**
     * Buys the monthly subscription from the offer while the server takes the receipt but fails
     * the server list, and waits until the app has asked for that list.
     */
    protected void buyWhileTheServerListFails() throws Exception {
        serverFails(503, "/vpn-client/mobile/play/receipt", NO_ERROR);
        IabHelper.setPurchase(PurchaseItems.MONTHLY_SKU, "token-monthly");
        ShadowDialog.getLatestDialog().findViewById(R.id.monthly_butt).performClick();
        host.waitFor("the refresh's error", () -> failed.contains("/vpn-client/json/servers"));
    }

    /** Logs in through the login screen as a user would and returns the main screen. */
    protected MainActivity logIn() {
        Activity login = host.launch();
        type(login, R.id.username_edit, "demo");
        type(login, R.id.password_edit, "demo1234");
        click(login, R.id.login_button);
        host.waitFor("the main screen", () -> host.top() instanceof MainActivity);
        return (MainActivity) host.top();
    }

    /** Opens the location list from the main screen and waits for its rows. */
    protected SelectLocationActivity openLocations(MainActivity main) {
        click(main, R.id.select_location_layout);
        host.waitFor("the location list", () -> host.top() instanceof SelectLocationActivity
                && ((RecyclerView) host.top().findViewById(R.id.recycler_view)).getChildCount() > 0);
        return (SelectLocationActivity) host.top();
    }

    /** Waits until the main screen shows the connection state with this text. */
    protected void waitForState(MainActivity main, int state) {
        String wanted = main.getString(state);
        host.waitFor(wanted, () -> wanted.equals(text(main, R.id.connection_text)));
    }

    /** The rows that the location list shows, by name. */
    protected static Map<String, View> rows(Activity locations) {
        RecyclerView list = locations.findViewById(R.id.recycler_view);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(((LocationListAdapter.Item) list.getChildAt(i).getTag()).name, list.getChildAt(i));
        }
        return rows;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
