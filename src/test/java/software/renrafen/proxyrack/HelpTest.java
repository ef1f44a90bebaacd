/*
 * Tests of the help screen reached from the main screen's menu. The FAQ must show its cached copy
 * when the server is down and replace it with the server's list once the server is back. FAQ rows
 * open to show their answers, and the support button sends a browser intent out of the app. The
 * connection log dialog lists the entries of a real connect and disconnect, selects a range of
 * rows, copies them, clears the log and removes its log listener when it closes.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import apiserver.ApiServer;
import software.renrafen.proxyrack.activity.HelpActivity;
import software.renrafen.proxyrack.activity.MainActivity;
import software.renrafen.proxyrack.vpn.VpnStatus;

public class HelpTest extends AppTest {

    /**
     * Opens help through the options menu and waits until Host puts HelpActivity on top.
     */
    private HelpActivity openHelp(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.help_menu_item);
        host.waitFor("the help screen", () -> host.top() instanceof HelpActivity);
        return (HelpActivity) host.top();
    }

    private static RecyclerView faq(HelpActivity help) {
        return help.findViewById(R.id.recycler_view);
    }

    /** How many listeners VpnStatus hands each new log entry to. */
    private static int logListeners() throws ReflectiveOperationException {
        // Reads the private static list in VpnStatus by reflection. Its size shows whether the log
        // dialog added or removed a listener.
        Field listeners = VpnStatus.class.getDeclaredField("logListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(null)).size();
    }

    @Test
    public void faqIsCachedRefreshedAndOpened() throws Exception {
        MainActivity main = logIn();
        // The server is stopped before the first visit and nothing is cached yet, so the FAQ must
        // be empty.
        server.stop();
        HelpActivity help = openHelp(main);
        assertEquals(0, faq(help).getAdapter().getItemCount());
        // Settling after finish lets Host destroy the screen and remove it from its stack before
        // help is opened again.
        help.finish();
        host.settle();

        // Seeds the cache with a one-question FAQ under "faqKey". The server is still down, so the
        // next visit can only show this cached entry.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("faqKey", "{\"faq\":[{\"title\":\"Cached question\",\"content\":\"Cached answer\"}]}").apply();
        help = openHelp(main);
        assertEquals(1, faq(help).getAdapter().getItemCount());
        assertEquals("Cached question", ((TextView) faq(help).getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        help.finish();
        host.settle();

        server = new ApiServer(ApiServer.HTTP_PORT, ApiServer.VPN_PORT).start();
        HelpActivity refreshed = openHelp(main);
        // Waits for both the adapter count and the laid-out row count to reach 3, because rows are
        // drawn later than the data changes.
        host.waitFor("the server's FAQ", () -> faq(refreshed).getAdapter().getItemCount() == 3 && faq(refreshed).getChildCount() == 3);
        View row = faq(refreshed).getChildAt(0);
        assertEquals("What does the VPN do?", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        // Answers stay hidden until their row is clicked.
        assertEquals(View.GONE, row.findViewById(R.id.content_text).getVisibility());
        row.performClick();
        host.settle();
        // The row is fetched again after the click, because the list may have rebound its views.
        View opened = faq(refreshed).getChildAt(0).findViewById(R.id.content_text);
        assertEquals(View.VISIBLE, opened.getVisibility());
        assertEquals("It sends your traffic through the location that you choose.", ((TextView) opened).getText().toString());

        refreshed.contactSupportClick(null);
        host.settle();
        // Host keeps intents that no app component answers in outside, so the support link is the
        // last one added.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.support_url), browser.getDataString());
    }

    @Test
    public void logRowsAreCopiedAndCleared() throws Exception {
        MainActivity main = logIn();
        // Connecting and then disconnecting fills the log with entries to list.
        click(main, R.id.connect_button);
        waitForState(main, R.string.connected);
        click(main, R.id.connect_button);
        waitForState(main, R.string.not_connected);

        HelpActivity help = openHelp(main);
        // The listener count is taken before the dialog opens, so the final check shows the dialog
        // unregistered what it added.
        int listeners = logListeners();
        help.connectionLogClick(null);
        host.settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView log = (ListView) dialog.findViewById(R.id.list_view);
        // At least four rows are needed for the selection steps below, which use indexes 0 to 3.
        assertTrue(log.getAdapter().getCount() >= 4);
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_text).getVisibility());
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            lines.append(log.getAdapter().getItem(i)).append('\n');
        }
        assertTrue(lines.toString(), lines.toString().contains("Starting profile profile.ovpn as demo"));

        // Checking rows 0 and 3 also checks every row between them. Unchecking row 2 then cuts the
        // range to 0 to 2, so row 3 becomes unchecked.
        log.setItemChecked(0, true);
        log.setItemChecked(3, true);
        assertTrue(log.isItemChecked(1) && log.isItemChecked(2));
        log.setItemChecked(2, false);
        assertTrue(log.isItemChecked(2));
        assertFalse(log.isItemChecked(3));
        assertEquals(main.getString(R.string.copy), dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        host.settle();
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Copy joins the three selected rows with newlines, and the toast reports the count 3.
        // After copying, the same neutral button turns into the clear button.
        assertEquals(log.getAdapter().getItem(0) + "\n" + log.getAdapter().getItem(1) + "\n" + log.getAdapter().getItem(2), copied);
        assertEquals(main.getString(R.string.copied_records, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.clear_log_button), dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        host.settle();
        assertEquals(0, log.getAdapter().getCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_text).getVisibility());

        // Closing the dialog must bring the listener count back to the value read before it
        // opened.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        host.settle();
        assertEquals(listeners, logListeners());
    }
}
