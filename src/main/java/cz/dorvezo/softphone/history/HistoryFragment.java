/*
 * Builds the call history list by fetching call events in pages from the event store and folding
 * consecutive events into HistoryGroup entries of mEventList, which HistoryAdapter displays. A new
 * group starts whenever the first remote user's transport URI (compared ignoring case) or the call
 * direction changes, or when the day changes between consecutive events of the same user and
 * direction. Search text, the filter popup, event changes and setFilter all clear the list and
 * reset the offset before loading again; HistoryListView requests further pages through
 * loadStreams. Selecting the tab cancels the missed-call notification, deselecting it marks the
 * stream as seen and stops playback, and edit mode deletes whole groups or the entire history.
 */
package cz.dorvezo.softphone.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Displays the call history list, grouped by remote user, direction and day,
 * with filtering and edit mode for deleting calls.
 */
@SuppressWarnings("WeakerAccess")
public class HistoryFragment extends EditModeFragment implements
        Listeners.OnEventsChanged, Listeners.OnContactsChanged, HistoryListView.LoadStreamsListener{

    private static final Log LOG = new Log(HistoryFragment.class);

    public static final int MENU_GROUP_CLEAR = 196608;

    public static final int MENU_CLEAR_HISTORY = Menu.FIRST + 1;

    /**
     * Page size for each fetch. Grouping state is local to loadStreams, so a group never spans two
     * pages: the first event of a new page always opens a new group, even for the same caller.
     */
    public static final int EVENTS_PER_REQUEST = 50;
    public static final int STREAMS_PER_REQUEST = 15;

    private DateTimeUtils mDateTimeUtils = new DateTimeUtils();

    private TextView mEmptyView;
    private TextView mFilterTextView;

    private HistoryListView mListView;
    private HistoryAdapter mHistoryAdapter;

    /**
     * Starts empty rather than null so updateQueryString can call equals on it and the first query
     * carries an empty pattern.
     */
    private String mQueryString = "";
    /**
     * Used as paging.offset and advanced by the number of events fetched, for example 0, then 50,
     * then 100.
     */
    private int mPage;
    private int mFilter = FILTER_ALL;

    /**
     * The same list instance is handed to HistoryAdapter, so clearing or appending here changes
     * what the adapter shows after notifyDataSetChanged.
     */
    private ArrayList<HistoryGroup> mEventList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventList = new ArrayList<>();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment.
        getActivity().registerReceiver(mDateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the clear history item
        menu.add(MENU_GROUP_CLEAR, MENU_CLEAR_HISTORY, 0, getString(R.string.menu_clear_history));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case MENU_CLEAR_HISTORY:
                clearCallHistory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        mListView = view.findViewById(R.id.list);

        mEmptyView = view.findViewById(R.id.empty);

        mListView.setLoadStreamsListener(this);

        setHasOptionsMenu(true);

        // The filter view is provided by the host's home action bar
        if(!(getActivity() instanceof HomeActionBarAdapter.HomeActionBarActivity)) {
            // The method returns before mFilterTextView is set, which is why onSelected and
            // onDeselected check it for null.
            LOG.fail("Host Activity does not implement HomeActionBarActivity interface");
            return view;
        }

        mFilterTextView = getHomeActionBarAdapter().getHistoryFilterTextView();

        mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb,
                                                                    mFilterTextView.getText()));

        mFilterTextView.setOnClickListener(anchor -> {
            // The filter cannot be changed while in edit mode.
            if (isEditMode())
                return;

            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);

            popupMenu.getMenuInflater().inflate(R.menu.history_filter_menu, popupMenu.getMenu());

            if (SoftphoneGuiContext.instance().recordingDisabled.get())
                popupMenu.getMenu().removeItem(R.id.recorded_calls);

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                // The label is updated before setFilter reloads the list.
                mFilterTextView.setText(menuItem.getTitle());
                if (menuItem.getItemId() == R.id.all_calls)
                    setFilter(FILTER_ALL);
                else if (menuItem.getItemId() == R.id.missed_calls)
                    setFilter(FILTER_MISSED);
                else if (menuItem.getItemId() == R.id.recorded_calls)
                    setFilter(FILTER_RECORDED);
                // The content description is refreshed so screen readers announce the newly chosen
                // filter.
                mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb,
                                                                            mFilterTextView.getText()));
                return true;
            });

            ViewUtil.API.applyFontToMenu(popupMenu.getMenu(), true);
            popupMenu.show();
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The offset is reset and the adapter is built before loadStreams, because loadStreams
        // only shows the list once an adapter exists.
        mPage = 0;
        mHistoryAdapter = new HistoryAdapter(getActivity(),
                                             getActivity().getLayoutInflater(),
                                             mEventList,
                                             getOnCheckedChangedListener());

        mListView.setAdapter(mHistoryAdapter);

        loadStreams();
    }

    @Override
    public void onDestroy () {
        Application.onFlushCache.remove(mHistoryAdapter);
        getActivity().unregisterReceiver(mDateChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected int getEditModeType() {
        return 3;
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void loadStreams() {
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        query.remoteUserPattern = mQueryString;

        // FILTER_ALL leaves the query's default fields, so every call in the stream that matches
        // the search pattern is fetched.
        switch (mFilter) {
            case FILTER_MISSED:
                query.resultMask = CallEvent.Result.Missed;
                query.withRecording = null;
                break;
            case FILTER_RECORDED:
                query.withRecording = Boolean.TRUE;
                break;
            default:
                break;
        }

        EventPaging paging = new EventPaging();

        paging.offset = mPage;
        paging.limit = EVENTS_PER_REQUEST;

        EventFetchResult eventFetchResult = Instance.Events.fetch(query, paging);

        Event lastEvent = null;
        String lastUri = null;

        for (Event event : eventFetchResult.events) {

            // Events without a remote user get an empty URI, so consecutive ones with the same
            // direction share a group.
            String uri = "";
            if (event.getRemoteUserCount() > 0)
                uri = event.getRemoteUser(0).getTransportUri();

            // Example: alice-in-Mon, alice-in-Mon, alice-in-Sun, bob-in-Sun yields groups [alice,
            // alice], [alice], [bob]; an alice-out call after the first one would also open its
            // own group.
            if (lastUri == null || !lastUri.equalsIgnoreCase(uri)
                || event.getDirection() != lastEvent.getDirection()){
                lastUri = uri;
                mEventList.add(new HistoryGroup());
            } else if (!DateTimeUtils.isSameDay(lastEvent.getTimestamp().toDate(), event.getTimestamp().toDate())) {
                mEventList.add(new HistoryGroup());
            }
            mEventList.get(mEventList.size() - 1).add((CallEvent) event);
            lastEvent = event;
        }

        // Inform the HistoryListView that a loading has finished
        mListView.finishLoading();

        // Before onActivityCreated there is no adapter, so the list is hidden, the empty view is
        // shown and the offset is not advanced.
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();

            if (mEventList.size() > 0) {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                // The offset grows only after a successful display; a page of zero events leaves
                // it unchanged.
                mPage += eventFetchResult.events.length;
                return;
            }
        }
        // Reached when there is no adapter yet or no groups were loaded.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
        // Any change in the store discards every loaded page and reloads from offset 0.
        reloadEvents();
    }

    private void reloadEvents() {
        mPage = 0;
        // Cleared even when views do not exist yet, so the first real load starts from an empty
        // list.
        mEventList.clear();

        // views are not created yet
        if (mListView == null)
            return;

        if (mHistoryAdapter != null) {
            loadStreams();
        }
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        if (null != mFilterTextView)
            mFilterTextView.setVisibility(View.VISIBLE);
        // We need to cancel the missed call notification
        SoftphoneApplication.instance().cancelMissedCallNotification();
        // The unread missed-call counter is zeroed along with the notification.
        SoftphoneGuiContext.instance().missedCount.set(0);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        if (null != mFilterTextView)
            mFilterTextView.setVisibility(View.GONE);

        // The stream is marked as seen when the user leaves the tab, not when it is opened.
        setStreamLastSeenTimestamp();

        RecordingPlayer.getInstance().stopRecording();
    }

    /**
     * Marks the call history stream as seen now.
     */
    public void setStreamLastSeenTimestamp() {
        // Loads the stream record, stamps its last-seen time with the current time and writes it
        // back.
        EventStream eventStream = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        eventStream.setLastSeenNow();
        eventStream.save();
    }

    public void setFilter(@Filter int filter) {
        mFilter = filter;
        // The new filter discards loaded groups and restarts paging at offset 0.
        mEventList.clear();
        mPage = 0;
        loadStreams();
    }

    /**
     * When contact changes, we need to notify adapter to rebind contacts
     */
    @Override
    public void onContactsChanged(@NonNull ContactSource contactSource) {
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        if (null != mHistoryAdapter)
            mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void deleteSelectedItems() {
        // The adapter reports group indices into mEventList; every event of each selected group is
        // removed from the store.
        for (int group : mHistoryAdapter.getEventsToDelete()) {
            HistoryGroup historyGroup = mEventList.get(group);
            long[] items = new long[historyGroup.size()];
            for (int i = 0; i < historyGroup.size(); i++)
                items[i] = historyGroup.get(i).getEventId();

            Instance.Events.remove(items);
        }
    }

    private void deleteAllItems() {
        // Only the stream key is set, so the removal covers the whole call history stream
        // regardless of the current filter or search text.
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        Instance.Events.remove(query);
    }

    public void clearCallHistory(){
        // Nothing is deleted until the user confirms; OK removes everything and then leaves edit
        // mode.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_all)
                .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    deleteAllItems();
                    exitEditMode();
                    dialog1.dismiss();
                }).setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    protected RemoteUser getEventForId(Integer groupIndex) {
        // A group is represented by the remote user of its first event.
        return mEventList.get(groupIndex).get(0).getRemoteUser();
    }

    @Override
    protected EditModeAdapter getAdapter() {
        return mHistoryAdapter;
    }

    @Override
    public void updateQueryString(String query) {
        // An unchanged query skips the full reload.
        if (mQueryString.equals(query))
            return;

        mQueryString = query;
        reloadEvents();
    }

    private BroadcastReceiver mDateChangeReceiver = new BroadcastReceiver() {
        // The rebinding refreshes date headers once the system date changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            // When date changes, we update record header text
            mHistoryAdapter.notifyDataSetChanged();
        }
    };

    public static final int FILTER_ALL = 0;
    public static final int FILTER_MISSED = 1;
    public static final int FILTER_RECORDED = 2;

    @IntDef({FILTER_ALL, FILTER_MISSED, FILTER_RECORDED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Filter {
    }
}
