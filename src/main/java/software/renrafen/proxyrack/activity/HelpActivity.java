/*
 * Shows a help screen with an FAQ list and a connection-log dialog. The FAQ list is first built
 * from JSON cached in the default shared preferences, then a network request refreshes that cache
 * and reloads the adapter on success. The log dialog creates a LogArrayAdapter that registers
 * itself with VpnStatus as a log listener and is unregistered when the dialog is dismissed. New
 * log entries are handed to the adapter's Handler, so list changes happen on the thread that built
 * the adapter. The dialog's neutral button clears the log when no rows are checked and copies the
 * checked rows otherwise, and the multi-choice listener keeps the checked rows in one unbroken
 * range.
 */
package software.renrafen.proxyrack.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.adapter.HelpListAdapter;
import software.renrafen.proxyrack.manager.NetworkManager;
import software.renrafen.proxyrack.model.FaqResponse;
import software.renrafen.proxyrack.model.QuestionsAnswers;
import software.renrafen.proxyrack.util.UtilsHelper;
import software.renrafen.proxyrack.view.InvisibleActionModeListView;
import software.renrafen.proxyrack.vpn.LogItem;
import software.renrafen.proxyrack.vpn.VpnStatus;

public class HelpActivity extends TrackedActivity {

    /**
     * Preference key under which updateFaq stores the raw FAQ JSON and from which getFaqItemsList
     * reads it back.
     */
    private static final String FAQ_KEY = "faqKey";
    /**
     * Non-null only while the connection-log dialog exists; the dismiss listener clears it and
     * onDestroy checks it.
     */
    private MaterialDialog logDialog;
    private View emptyView;
    private LogArrayAdapter logArrayAdapter;
    private InvisibleActionModeListView logListView;
    /**
     * Set while the list's multi-select action mode is active, so the copy branch can end that
     * mode after copying.
     */
    private ActionMode copyActionMode;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle(getString(R.string.help));

        // initFaq must run first: the response callback in updateFaq casts and updates the adapter
        // that initFaq installs. Until the request returns, the list shows the cached items, or
        // null when nothing is cached yet.
        initFaq();
        updateFaq();
    }

    /**
     * Fetches the FAQ asynchronously, caches it as a string and reloads the list from the cache,
     * so the cache stays the single source of the items.
     */
    private void updateFaq() {
        Call<FaqResponse> call = NetworkManager.getApi(this).requestFaq();
        call.enqueue(new Callback<FaqResponse>() {
            @Override
            public void onResponse(Call<FaqResponse> call, Response<FaqResponse> response) {
                if (response.isSuccessful()) {
                    // The stored value is the body's toString, and getFaqItemsList parses it back
                    // with Gson, so that string has to be JSON that Gson can read as a
                    // FaqResponse.
                    String faq = response.body().toString();
                    PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().
                            putString(FAQ_KEY, faq).apply();

                    ((HelpListAdapter) recyclerView.getAdapter()).setItems(getFaqItemsList());
                    // The list is rebuilt by re-reading the cache just written, not from the
                    // response object.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<FaqResponse> call, Throwable t) {
                // On failure, nothing changes except this log line; the list keeps the cached
                // items.
                Log.e("updateFaq Error", t.getMessage());
            }
        });
    }

    /**
     * Returns null when nothing is cached, because Gson.fromJson returns null for a null string.
     */
    private ArrayList<QuestionsAnswers> getFaqItemsList() {
        String faq = PreferenceManager.getDefaultSharedPreferences(this).getString(FAQ_KEY, null);
        Gson gson = new Gson();
        FaqResponse faqResponse = gson.fromJson(faq, FaqResponse.class);
        return faqResponse != null ?
                faqResponse.faq : null;
    }

    /**
     * Installs a vertical LinearLayoutManager and a HelpListAdapter seeded from the cache.
     */
    private void initFaq() {
        HelpListAdapter adapter = new HelpListAdapter(this, getFaqItemsList(), recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens the support URL with ACTION_VIEW, so whichever app handles that link shows it.
     */
    public void contactSupportClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
        startActivity(i);
    }

    /**
     * Builds and shows the connection-log dialog, then wires its list to a new LogArrayAdapter.
     * With autoDismiss off, the neutral clear/copy button leaves the dialog open, and the negative
     * button has to dismiss it explicitly.
     */
    public void connectionLogClick(View view) {
        Context dialogContext = new ContextThemeWrapper(this, R.style.DialogTheme);
        logDialog = new MaterialDialog.Builder(dialogContext)
                .backgroundColor(getResources().getColor(R.color.bkgrd_dialog))
                .negativeColor(getResources().getColor(R.color.text_connection_log_cancel_button))
                .customView(R.layout.dialog_connection_log, false)
                .negativeText(R.string.cancel)
                .neutralText(R.string.clear_log_button)
                .neutralColor(getResources().getColor(R.color.text_connection_log_cancel_button))
                .autoDismiss(false)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // With no rows checked the button means clear log. Otherwise its label is
                        // copy (set in onCreateActionMode) and the checked rows go to the
                        // clipboard.
                        if (logListView.getCheckedItemCount() == 0) {
                            logArrayAdapter.clearLog();
                        } else {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                            // Checked ids work as positions because the adapter reports stable ids
                            // equal to the row position, so casting each id back to int indexes
                            // the filtered entries.
                            long[] ids = logListView.getCheckedItemIds();
                            StringBuilder b = new StringBuilder();

                            for (long id : ids) {
                                b.append(logArrayAdapter.getItem((int) id)).append('\n');
                            }
                            // Removes the newline added after the last row.
                            if (b.length() > 0) {
                                b.delete(b.length() - 1, b.length());
                            }
                            ClipData clip = ClipData.newPlainText("ProxyRack log", b.toString());
                            clipboard.setPrimaryClip(clip);
                            // Finishing the action mode unchecks the rows and, through
                            // onDestroyActionMode, sets the button label back to clear.
                            if (copyActionMode != null) {
                                copyActionMode.finish();
                            }

                            Toast.makeText(HelpActivity.this, getString(R.string.copied_records, ids.length), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        logDialog.dismiss();
                    }
                })
                .show();
        UtilsHelper.setDialogWidth(logDialog, this);
        // Unregistering here stops VpnStatus from feeding the adapter after the dialog closes. It
        // also clears logDialog, so onDestroy does not dismiss it again.
        logDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                logDialog = null;
                VpnStatus.removeLogListener(logArrayAdapter);
            }
        });

        // These views come from the dialog's custom layout, so they can only be looked up after
        // the dialog has been built.
        logListView = (InvisibleActionModeListView) logDialog.findViewById(R.id.list_view);
        emptyView = logDialog.findViewById(R.id.empty_text);
        logArrayAdapter = new LogArrayAdapter(this, R.layout.item_log);
        // Modal multiple choice lets a long press start an action mode with checkable rows, which
        // drives the copy behaviour.
        logListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Any touch turns off transcript mode, so new entries stop pulling the list to the bottom
        // while the user reads. Returning false lets the touch go on to normal handling.
        logListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                return false;
            }
        });

        logListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Guard against re-entry: setItemChecked below fires this listener again, and those
            // nested calls must not adjust the range.
            boolean ignoringChanges = false;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Keeps the mode so the copy branch can finish it, and relabels the neutral button
                // to copy.
                copyActionMode = mode;
                logDialog.getActionButton(DialogAction.NEUTRAL).setText(getString(R.string.copy));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // False means the action-mode menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                copyActionMode = null;
                logDialog.getActionButton(DialogAction.NEUTRAL).setText(getString(R.string.clear_log_button));
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                if (ignoringChanges) {
                    return;
                }
                ignoringChanges = true;
                // Finds the lowest and highest checked positions. SparseBooleanArray keys are
                // ascending, so the first true entry is the start and the last true entry is the
                // end.
                if (logListView.getCheckedItemCount() > 0) {

                    SparseBooleanArray checkedArray = logListView.getCheckedItemPositions();
                    long start = 0;
                    long end = 0;
                    for (int i = 0; i < checkedArray.size(); i++) {
                        if (checkedArray.valueAt(i)) {
                            start = checkedArray.keyAt(i);
                            break;
                        }
                    }

                    for (int i = checkedArray.size() - 1; i >= 0; i--) {
                        if (checkedArray.valueAt(i)) {
                            end = checkedArray.keyAt(i);
                            break;
                        }
                    }

                    // Checking a row fills every gap between the ends. For example, with rows 2
                    // and 6 checked, rows 3, 4 and 5 become checked too.
                    if (checked) {
                        for (long i = (start + 1); i < end; i++) {
                            if (!logListView.isItemChecked((int) i))
                                logListView.setItemChecked((int) i, true);
                        }
                    } else {
                        // Unchecking a row trims the range from the nearer end. With 2..8 checked
                        // and row 4 unchecked, |4-2|=2 < |4-8|=4, so rows 2 and 3 are unchecked,
                        // giving 4..8. With row 7 unchecked, 5 is not < 1, so row 8 is unchecked,
                        // giving 2..7.
                        if (Math.abs(position - start) < Math.abs(position - end)) {
                            for (long i = start; i < position; i++) {
                                if (logListView.isItemChecked((int) i))
                                    logListView.setItemChecked((int) i, false);
                            }
                        } else {
                            for (long i = position + 1; i <= end; i++) {
                                if (logListView.isItemChecked((int) i))
                                    logListView.setItemChecked((int) i, false);
                            }
                        }
                        // Re-checks the tapped row so it becomes the new edge of the range rather
                        // than a hole inside it.
                        logListView.setItemChecked(position, true);
                    }
                }
                ignoringChanges = false;
            }
        });
        // Positions the list at its end so the newest entries are in view. The explicit notify
        // also sets the empty view's visibility through the adapter's override.
        logListView.setDivider(null);
        logListView.setAdapter(logArrayAdapter);
        logListView.setSelection(logArrayAdapter.getCount());
        logArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Dismissing an open log dialog here also fires its dismiss listener, which unregisters the
     * adapter from VpnStatus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logDialog != null) {
            logDialog.dismiss();
        }
    }

    /**
     * Keeps allEntries, a copy of the VpnStatus buffer plus later arrivals, and
     * currentLevelEntries, the subset allowed by mLogLevel. The list only sees the filtered
     * subset. Row text, including the time prefix, is built on each getItem call, so format
     * changes only need a redraw.
     */
    class LogArrayAdapter<T> extends ArrayAdapter<T> implements ListAdapter, VpnStatus.LogListener, Handler.Callback {


        /**
         * Once this cap is exceeded, addLogMessage drops the oldest 50 entries.
         */
        private static final int MAX_STORED_LOG_ENTRIES = 1000;
        private Vector<LogItem> allEntries = new Vector<LogItem>();
        private Vector<LogItem> currentLevelEntries = new Vector<LogItem>();
        private Handler mHandler;
        private int mTimeFormat = TIME_FORMAT_SHORT;
        /**
         * Highest verbosity shown. Level 4 is treated in initCurrentMessages as showing every
         * entry.
         */
        private int mLogLevel = 3;
        /**
         * Message codes that handleMessage uses to decide what to rebuild.
         */
        private static final int MESSAGE_NEWLOG = 0;
        private static final int MESSAGE_CLEARLOG = 1;
        private static final int MESSAGE_NEWTS = 2;
        private static final int MESSAGE_NEWLOGLEVEL = 3;
        public static final int TIME_FORMAT_NONE = 0;
        public static final int TIME_FORMAT_SHORT = 1;
        public static final int TIME_FORMAT_ISO = 2;

        public LogArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            // Seeds both lists from the current VpnStatus buffer before registering for new
            // entries.
            initLogBuffer();


            if (mHandler == null) {
                // Handler(Callback) binds to the looper of the constructing thread, and
                // handleMessage runs there.
                mHandler = new Handler(this);
            }
            VpnStatus.addLogListener(this);

        }

        private void initLogBuffer() {
            allEntries.clear();
            Collections.addAll(allEntries, VpnStatus.getlogbuffer());
            initCurrentMessages();
        }

        /**
         * Joins every stored entry, unfiltered, with an ISO timestamp and one entry per line,
         * whatever mTimeFormat says.
         */
        String getLogStr() {
            String str = "";
            for (LogItem li : allEntries) {
                str += getTime(li, TIME_FORMAT_ISO) + li.getString(HelpActivity.this.getBaseContext()) + "\n";
            }
            return str;
        }

        /**
         * Sends the full log text as plain text through a share chooser.
         */
        private void shareLog() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_TEXT, getLogStr());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.vpn_log_file));
            shareIntent.setType("text/plain");
            HelpActivity.this.startActivity(Intent.createChooser(shareIntent, "Send Logfile"));

        }

        @Override
        public int getCount() {
            return currentLevelEntries.size();
        }

        /**
         * Builds a fresh SpannableString on each call and casts it to T, so callers must treat
         * items as CharSequence. The copy code appends them as text.
         */
        @Override
        public T getItem(int position) {
            return convertToString(currentLevelEntries.get(position));
        }

        /**
         * Ids equal positions. Together with hasStableIds returning true, this is what the copy
         * code's id-to-position cast relies on.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return currentLevelEntries.isEmpty();
        }


        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Only packs the entry into a Message, so the lists are changed only in handleMessage on
         * the handler's thread.
         */
        @Override
        public void newLog(LogItem logMessage) {
            Message msg = Message.obtain();
            assert msg != null;
            msg.what = MESSAGE_NEWLOG;
            Bundle bundle = new Bundle();
            bundle.putParcelable("logmessage", logMessage);
            msg.setData(bundle);

            mHandler.sendMessage(msg);
        }

        private T convertToString(LogItem le) {
            String msg = le.getString(HelpActivity.this.getBaseContext());
            String time = getTime(le, mTimeFormat);
            msg = time + msg;

            return (T) new SpannableString(msg);
        }

        /**
         * Returns an empty prefix for TIME_FORMAT_NONE, a fixed yyyy-MM-dd HH:mm:ss pattern for
         * ISO, and the system's time format otherwise. Non-empty prefixes end with one space.
         */
        private String getTime(LogItem le, int time) {
            String s;
            if (time != TIME_FORMAT_NONE) {
                Date d = new Date(le.getLogtime());
                DateFormat timeformat;
                if (time == TIME_FORMAT_ISO) {
                    timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                } else {
                    timeformat = android.text.format.DateFormat.getTimeFormat(HelpActivity.this.getBaseContext());
                }
                s = timeformat.format(d) + " ";
            } else s = "";
            return s;
        }

        /**
         * Picks a stock icon by log level, falling back to the call icon for other levels, and
         * sizes it as an imageSize square aligned to the text bottom.
         */
        private ImageSpan getSpanImage(LogItem li, int imageSize) {

            int resourceid = android.R.drawable.ic_menu_call;
            switch (li.getLogLevel()) {
                case INFO:
                    resourceid = android.R.drawable.ic_menu_compass;
                    break;
                case ERROR:
                    resourceid = android.R.drawable.ic_notification_clear_all;
                    break;
                case VERBOSE:
                    resourceid = android.R.drawable.ic_menu_info_details;
                    break;

                case WARNING:
                    resourceid = android.R.drawable.ic_menu_camera;
                    break;
                default:
                    break;
            }
            Drawable d = HelpActivity.this.getResources().getDrawable(resourceid);
            d.setBounds(0, 0, imageSize, imageSize);
            return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        }

        /**
         * Runs on the handler's thread. Returning true marks every message as handled.
         */
        @Override
        public boolean handleMessage(Message msg) {


            if (msg.what == MESSAGE_NEWLOG) {


                LogItem logMessage = msg.getData().getParcelable("logmessage");
                // Redraws only when addLogMessage reports that the visible list changed.
                if (addLogMessage(logMessage)) {

                    notifyDataSetChanged();
                }


            } else if (msg.what == MESSAGE_CLEARLOG) {
                // Re-reads the buffer that VpnStatus.clearLog has just emptied.
                initLogBuffer();
                notifyDataSetChanged();
            } else if (msg.what == MESSAGE_NEWTS) {

                notifyDataSetChanged();
            } else if (msg.what == MESSAGE_NEWLOGLEVEL) {
                initCurrentMessages();
                notifyDataSetChanged();
            }
            return true;
        }

        /**
         * Shows emptyView exactly when the filtered list has no rows. emptyView is assigned before
         * the adapter is created, so it is set by the time this runs.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds the filtered list from allEntries, keeping entries with verbosity at most
         * mLogLevel, or all entries when the level is 4.
         */
        private void initCurrentMessages() {
            currentLevelEntries.clear();
            for (LogItem li : allEntries)
                if ((li.getVerbosityLevel() <= mLogLevel)
                        || (mLogLevel == 4)) {
                    currentLevelEntries.add(li);
                }
        }

        /**
         * Appends the entry and reports whether the visible list changed. When the size passes
         * 1000 (reaching 1001), entries from index 50 are copied into a new Vector, leaving 951.
         * The filter is then rebuilt and true is returned even if the new entry is filtered out.
         */
        private boolean addLogMessage(LogItem logmessage) {
            allEntries.add(logmessage);

            if (allEntries.size() > MAX_STORED_LOG_ENTRIES) {
                Vector<LogItem> oldAllEntries = allEntries;
                allEntries = new Vector<LogItem>(allEntries.size());
                for (int i = 50; i < oldAllEntries.size(); i++) {
                    allEntries.add(oldAllEntries.elementAt(i));
                }
                initCurrentMessages();

                return true;
            } else if (logmessage.getVerbosityLevel() <= mLogLevel) {
                currentLevelEntries.add(logmessage);

                return true;
            } else {
                return false;
            }
        }

        /**
         * Clears the VpnStatus buffer, then reloads from it through the handler.
         */
        void clearLog() {
            VpnStatus.clearLog();
            mHandler.sendEmptyMessage(MESSAGE_CLEARLOG);
        }

        /**
         * Only a redraw is needed, because getItem formats the time each time it is called.
         */
        public void setTimeFormat(int newTimeFormat) {
            mTimeFormat = newTimeFormat;
            mHandler.sendEmptyMessage(MESSAGE_NEWTS);
        }

        /**
         * The filtered list depends on the level, so it is rebuilt before the redraw.
         */
        public void setLogLevel(int logLevel) {
            mLogLevel = logLevel;
            mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);

        }

    }
}
