/*
 * Robolectric tests that press the main screen's connect button against the local API server and
 * check what the screen shows as the VPN comes up, goes down or fails. They cover the status text,
 * the button label, the map colour, the location dot and the stored server latitude. They also
 * cover the server error dialog, the "fastest server" choice and the subscription offer for a
 * server the account cannot use. Each step is checked only after the state has been waited for,
 * because the connection runs off the main thread.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import software.renrafen.proxyrack.activity.InventoryActivity;
import software.renrafen.proxyrack.activity.LaunchVPN;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.vpn.VpnStatus;

/**
 * Native graphics mode draws real pixels into bitmaps, so mapColour can read the colour the app
 * painted.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest extends AppTest {

    /**
     * Reads the pixel at the centre of the map image's bitmap, for example (200, 100) on a 400 by
     * 200 map. The cast fails if the drawable is not a BitmapDrawable.
     */
    private int mapColour(MainActivity main) {
        Bitmap map = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.map_image)).getDrawable()).getBitmap();
        return map.getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    @Test
    public void connectsAndDisconnects() {
        MainActivity main = logIn();
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.connection_text));
        assertEquals(main.getResources().getColor(R.color.shape_map_disconnected), mapColour(main));

        click(main, R.id.connect_button);
        assertEquals(main.getString(R.string.connecting), text(main, R.id.connection_text));
        waitForState(main, R.string.connected);
        // Host.opened records every activity started. Host answers the VPN consent request itself,
        // so connecting through LaunchVPN succeeds without user input.
        assertTrue(host.opened.contains(LaunchVPN.class));
        assertEquals(main.getString(R.string.disconnect), text(main, R.id.connect_button));
        assertEquals(View.VISIBLE, main.findViewById(R.id.location_indicator_dot_image).getVisibility());
        // The stored latitude must be that of the server actually connected, here the default
        // Amsterdam entry.
        assertEquals("52.37", PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.SERVER_LATITUDE, null));
        assertEquals(main.getResources().getColor(R.color.shape_map_connected), mapColour(main));
        assertTrue(VpnStatus.isVPNActive());

        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);
        assertEquals(main.getString(R.string.connect), text(main, R.id.connect_button));
        assertEquals(View.GONE, main.findViewById(R.id.location_indicator_dot_image).getVisibility());
    }

    @Test
    public void failuresReturnToNotConnected() throws Exception {
        MainActivity main = logIn();
        // With only the VPN port closed, the API still answers, so the app tries to connect and
        // then falls back to not connected.
        server.closeVpnPort();
        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);
        assertTrue(host.opened.contains(LaunchVPN.class));

        // With the whole server stopped, the connect attempt ends in a MaterialDialog that offers
        // a retry rather than a state change.
        server.stop();
        click(main, R.id.connect_button);
        host.waitFor("the server error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.try_again), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        // Restarts the server on the same ports, so the shared field again holds a running server,
        // as it did at the start.
        server = new apiserver.ApiServer(apiserver.ApiServer.HTTP_PORT, apiserver.ApiServer.VPN_PORT).start();
    }

    /**
     * Empties the "ips" array of every server except the one named, so at most one server has
     * addresses. This is done before logIn, so the list the app loads already reflects the change.
     * It then picks the fastest-server row and waits until the main screen is back on top.
     */
    private MainActivity chooseFastestWithOnlyReachable(String id) {
        for (JsonElement element : server.servers()) {
            if (!element.getAsJsonObject().get("id").getAsString().equals(id)) {
                element.getAsJsonObject().add("ips", new JsonArray());
            }
        }
        MainActivity main = logIn();
        rows(openLocations(main)).get(main.getString(R.string.fastest_server)).performClick();
        host.waitFor("the main screen", () -> host.top() == main);
        assertEquals(main.getString(R.string.fastest_server), text(main, R.id.server_city_text));
        return main;
    }

    @Test
    public void fastestServerIsConnected() {
        // Only new-york can be reached, so "fastest" must resolve to it, and its latitude 40.71 is
        // stored.
        MainActivity main = chooseFastestWithOnlyReachable("new-york");
        click(main, R.id.connect_button);
        waitForState(main, R.string.connected);
        assertEquals("40.71", PreferenceManager.getDefaultSharedPreferences(main).getString(MainActivity.SERVER_LATITUDE, null));
        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);
    }

    @Test
    public void fastestServerWithoutAccessOffersSubscription() {
        // Only tokyo can be reached, and it needs a subscription, so connecting opens
        // InventoryActivity instead and the status returns to not connected.
        MainActivity main = chooseFastestWithOnlyReachable("tokyo");
        click(main, R.id.connect_button);
        host.waitFor("the subscription offer", () -> host.opened.contains(InventoryActivity.class));
        waitForState(main, R.string.not_connected);
    }

    @Test
    public void failedRefreshAfterAPurchaseFromTheMainScreenEnds() throws Exception {
        priceSubscriptions();
        MainActivity main = chooseFastestWithOnlyReachable("tokyo");
        click(main, R.id.connect_button);
        waitForOffer();
        buyWhileTheServerListFails();
        // The purchase made from the offer is followed by a failed server-list refresh. The
        // progress dialog must still close and the main screen must be back on top.
        host.waitFor("the progress dialog's end", () -> host.top() == main && !ShadowDialog.getLatestDialog().isShowing());
        waitForState(main, R.string.not_connected);
    }
}
