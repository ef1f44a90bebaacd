/*
 * Drives the location list from the main screen against the test server: the tabbed list, choosing
 * a place with and without a live connection, and the store path of a premium place, which ends
 * with no purchase, with a purchase, or with a purchase whose list refresh fails. Each test logs
 * in, opens the list, and then waits on host until the expected screen is on top again.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import software.renrafen.proxyrack.activity.InventoryActivity;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.activity.PurchaseItemActivity;
import software.renrafen.proxyrack.activity.SelectLocationActivity;
import software.renrafen.proxyrack.adapter.LocationListAdapter;
import software.renrafen.proxyrack.data.PurchaseItems;

public class SelectLocationTest extends AppTest {

    private static final String TOKYO = "Tokyo, Japan";

    @Test
    public void freeLocationIsChosenFromTheTabs() {
        MainActivity main = logIn();
        SelectLocationActivity locations = openLocations(main);
        // rows keeps the list's order, so comparing its keys as a list also pins the order of the
        // rows.
        assertEquals(Arrays.asList("Fastest server", "Amsterdam, Netherlands", "New York, United States", TOKYO,
                "Sydney, Australia"), Arrays.asList(rows(locations).keySet().toArray()));
        assertEquals(View.VISIBLE, rows(locations).get("Amsterdam, Netherlands").findViewById(R.id.checked_image).getVisibility());
        assertEquals(View.VISIBLE, rows(locations).get(TOKYO).findViewById(R.id.premium_text).getVisibility());

        TabLayout tabs = locations.findViewById(R.id.tabs);
        // Tab 1 narrows the list to its first three rows and tab 2 to Tokyo and Sydney.
        tabs.getTabAt(1).select();
        host.settle();
        assertEquals(Arrays.asList("Fastest server", "Amsterdam, Netherlands", "New York, United States"),
                Arrays.asList(rows(locations).keySet().toArray()));
        tabs.getTabAt(2).select();
        host.settle();
        assertEquals(Arrays.asList(TOKYO, "Sydney, Australia"), Arrays.asList(rows(locations).keySet().toArray()));
        // Goes back to tab 0 before the click, because New York is not a row while tab 2 is
        // selected.
        tabs.getTabAt(0).select();
        host.settle();

        rows(locations).get("New York, United States").performClick();
        // A choice closes the list, so the city and country are read only once the main screen is
        // on top again.
        host.waitFor("the main screen", () -> host.top() == main);
        assertEquals("New York", text(main, R.id.server_city_text));
        assertEquals("United States", text(main, R.id.server_country_text));
    }

    @Test
    public void choiceWhileConnectedReconnects() {
        MainActivity main = logIn();
        click(main, R.id.connect_button);
        waitForState(main, R.string.connected);

        rows(openLocations(main)).get("New York, United States").performClick();
        host.settle();
        // A tunnel is up, so the choice first opens a confirmation dialog, and the positive button
        // accepts it.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.reconnect_confirmation_select_location), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // All three conditions must hold. The status read connected before the choice, so checking
        // it alone could pass before the reconnection had happened; the saved latitude 40.71 shows
        // that New York was taken.
        host.waitFor("the reconnection", () -> host.top() == main && "40.71".equals(android.preference.PreferenceManager
                .getDefaultSharedPreferences(main).getString(MainActivity.SERVER_LATITUDE, null))
                && main.getString(R.string.connected).equals(text(main, R.id.connection_text)));
        assertEquals("New York", text(main, R.id.server_city_text));

        // The connect button toggles, so pressing it while connected ends the tunnel, as the wait
        // for not_connected confirms.
        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);
    }

    @Test
    public void unpaidStoreGivesNoAccess() {
        MainActivity main = logIn();
        SelectLocationActivity locations = openLocations(main);
        rows(locations).get(TOKYO).performClick();
        // A premium row clicked before any purchase opens InventoryActivity; the wait ends once
        // that activity has been opened and the list is back on top.
        host.waitFor("the store's answer", () -> host.opened.contains(InventoryActivity.class) && host.top() == locations);

        openOffer(locations);
        // No purchase is staged on IabHelper here, unlike in purchaseGivesPremiumAccess, so the
        // monthly flow returns with nothing bought and Tokyo stays locked.
        ShadowDialog.getLatestDialog().findViewById(R.id.monthly_butt).performClick();
        host.waitFor("the purchase's end", () -> host.opened.contains(PurchaseItemActivity.class) && host.top() == locations);
        assertFalse(((LocationListAdapter.Item) rows(locations).get(TOKYO).getTag()).free);
    }

    /** Opens the store's offer, both subscriptions priced, from a premium location of the list. */
    private void openOffer(SelectLocationActivity locations) {
        // Prices are set before the click because the offer dialog shows them on its buttons, for
        // example 4.99 USD and 39.99 USD.
        priceSubscriptions();
        rows(locations).get(TOKYO).performClick();
        waitForOffer();
    }

    @Test
    public void purchaseGivesPremiumAccess() {
        SelectLocationActivity locations = openLocations(logIn());
        openOffer(locations);
        Button monthly = ShadowDialog.getLatestDialog().findViewById(R.id.monthly_butt);
        Button yearly = ShadowDialog.getLatestDialog().findViewById(R.id.yearly_butt);
        assertEquals("4.99 USD", monthly.getText().toString());
        assertEquals("39.99 USD", yearly.getText().toString());

        // Stages the yearly purchase and its token before the click. The wait then ends only when
        // Tokyo's row has become free, which the hidden premium label confirms.
        IabHelper.setPurchase(PurchaseItems.YEAR_SKU, "token-yearly");
        yearly.performClick();
        host.waitFor("the refreshed list", () -> host.top() == locations
                && ((LocationListAdapter.Item) rows(locations).get(TOKYO).getTag()).free);
        assertTrue(host.opened.contains(PurchaseItemActivity.class));
        assertEquals(View.GONE, rows(locations).get(TOKYO).findViewById(R.id.premium_text).getVisibility());
    }

    @Test
    public void failedRefreshesKeepTheListAndTheMainScreen() throws Exception {
        MainActivity main = logIn();
        SelectLocationActivity locations = openLocations(main);
        openOffer(locations);
        buyWhileTheServerListFails();
        // Once the progress dialog has closed, Tokyo is still not free, so a purchase whose list
        // fetch fails leaves the old rows in place.
        host.waitFor("the progress dialog's end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((LocationListAdapter.Item) rows(locations).get(TOKYO).getTag()).free);

        locations.finish();
        // Finishing the list brings the main screen back, and it fetches the server list again;
        // the wait ends when the failed requests name the servers path twice.
        host.waitFor("the main screen's refresh error", () -> host.top() == main
                && Collections.frequency(failed, "/vpn-client/json/servers") == 2);
        // Sleeps and then settles, so late work from the failed refresh has run before the check;
        // the main screen must still show Amsterdam.
        Thread.sleep(200);
        host.settle();
        assertEquals("Amsterdam", text(main, R.id.server_city_text));
    }
}
