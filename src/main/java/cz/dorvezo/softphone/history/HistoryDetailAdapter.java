/*
 * Lists the individual calls of one HistoryGroup as rows. Each row shows a date header only when
 * its day differs from the row above, then time, duration, result, an optional called label, an
 * optional account name and recording playback controls. Outside edit mode, a tap, double tap or
 * long press on a row's info area calls the event's first remote user with the dial action set for
 * that gesture. In edit mode, single taps toggle the row's event id in a selection set, and
 * deleteSelectedItems removes those events from the store and from the group, then leaves edit
 * mode. Selection is kept by event id, not by position, so it survives rebinding.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.util.DateTimeUtils;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;

import lombok.NonNull;

public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.HistoryDetailHolder>{
    private static final Log LOG = new Log(HistoryDetailAdapter.class);

    /**
     * Rows are indexed by position into this group, and deleteSelectedItems removes entries from
     * it, so positions shift after a delete.
     */
    private HistoryGroup mHistoryGroup;
    /**
     * Chosen once from the system 24-hour setting: "HH:mm" renders 14:05, while "hh:mm a" renders
     * 02:05 PM. A later change of the setting only shows up in a newly built adapter.
     */
    private String mTimeFormat;

    /**
     * Header color, applied to the recording playback controls
     */
    private int mHeaderColor;
    /**
     * Cached source drawable. getDefaultInfoBg gives each row its own mutated copy instead of this
     * instance.
     */
    private Drawable mDefaultInfoBg;
    private boolean mEditMode;
    /**
     * A set, so toggling the same row twice cannot add duplicates. It is cleared both on entering
     * and on leaving edit mode.
     */
    private HashSet<Long> mEventIdsToDelete = new HashSet<>();
    /**
     * Read once at construction, so the account name appears only if the
     * call-back-using-same-account setting was on when the adapter was created.
     */
    private boolean mShowAccountTitle;

    public HistoryDetailAdapter(@NonNull Context context, @NonNull HistoryGroup historyGroup, int headerColor) {
        super(context);

        mHistoryGroup = historyGroup;
        mTimeFormat = DateFormat.is24HourFormat(AndroidUtil.getApplicationContext()) ? "HH:mm" : "hh:mm a";
        mHeaderColor = headerColor;
        mShowAccountTitle = SoftphoneGuiContext.instance().callBackUsingSameAccount.get();
    }

    @Override
    public HistoryDetailHolder onCreateEntryViewHolder(ViewGroup parent){
        View view = mInflater.inflate(R.layout.history_detail_child, parent, false);

        HistoryDetailHolder holder = new HistoryDetailHolder(view);

        return holder;
    }

    @Override
    protected int getEntriesCount() {
        return mHistoryGroup.size();
    }

    @Override
    public void onBindEntryViewHolder(HistoryDetailHolder holder, int position){

        CallEvent event = mHistoryGroup.get(position);
        // Holders are recycled, so the id must be reset on every bind; the gesture handlers run
        // later and act on whatever event this holder shows at that moment.
        holder.eventId = event.getEventId();

        // A recycled holder may still carry the gray or transparent color from edit mode, so
        // outside edit mode the default background is put back explicitly.
        if (mEditMode){
            handleHolderSelected(holder, mEventIdsToDelete.contains(event.getEventId()));
        } else {
            restoreHolderInfoBg(holder);
        }

        // add header date grouped calls
        Date dateNext = event.getTimestamp().toDate();
        // first entry is previous to any date
        Date datePrevious = null;
        // Position 0 has no previous row, so it always shows a header.
        if (position != 0)
            datePrevious = mHistoryGroup.get(position - 1).getTimestamp().toDate();

        // Only the immediately preceding row is compared: for rows at Monday 18:00, Monday 09:00
        // and Sunday 20:00, headers appear on the first and third rows only.
        if (datePrevious != null && DateTimeUtils.isSameDay(dateNext, datePrevious)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            long time = dateNext.getTime();
            holder.dateView.setText(DateUtils.formatDateTime(AndroidUtil.getApplicationContext(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
            holder.dateView.setVisibility(View.VISIBLE);
        }

        CharSequence time = DateFormat.format(mTimeFormat, event.getTimestamp().toDate());
        holder.timeView.setText(time);

        holder.duration.setText(DateTimeUtils.formatDuration(event.getDuration(), DateTimeUtils.FormatType.Number));
        holder.resultView.setText(CallEvent.Result.toString(event.getResult()));

        String calledLabel = event.getAttribute(CallUtil.CALLED_LABEL);
        if (!TextUtils.isEmpty(calledLabel)) {
            holder.calledLabelView.setVisibility(View.VISIBLE);
            holder.calledLabelView.setText(calledLabel);
        } else {
            holder.calledLabelView.setVisibility(View.GONE);
        }

        String accountTitle = null;
        // With the setting off, accountTitle stays null and the account view is hidden.
        if (mShowAccountTitle)
            accountTitle = event.getAccountName();

        if (!TextUtils.isEmpty(accountTitle)) {
            holder.accountView.setText(accountTitle);
            holder.accountView.setVisibility(View.VISIBLE);
        } else {
            holder.accountView.setVisibility(View.GONE);
        }

        if (event.hasRecording()) {
            holder.recordingPlayBackControls.setRecording(event.getRecording());
            holder.recordingPlayBackControls.setPlayerProgress();
            holder.recordingPlayBackControls.setVisibility(View.VISIBLE);
            holder.recordingPlayBackControls.setControlsColor(mHeaderColor);
            // The callback captures the event of this bind, removes its recording and rebinds
            // every row, so this row is drawn again against the changed event.
            holder.recordingPlayBackControls.setOnMenuListener(() -> {
                // remove recording
                event.removeRecording();
                notifyDataSetChanged();
            });
        } else {
            // hide recording layout
            holder.recordingPlayBackControls.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes all selected call history items and ends edit mode.
     */
    public void deleteSelectedItems(){
        // The ids are copied into a primitive array because Instance.Events.remove takes long[].
        long[] items = new long[mEventIdsToDelete.size()];

        int counter = 0;
        for (Long eventId : mEventIdsToDelete) {
            items[counter++] = eventId;
        }
        // Events are deleted from the store first; the in-memory group is trimmed afterwards so
        // the list matches.
        Instance.Events.remove(items);

        // we stored the indices into a deque so that we can remove
        // from the back. This removes for ex. indices 5, 3, 2 in
        // that order, which is what we need because then the indices
        // we have stored won't shift inside the mHistoryGroup
        ArrayDeque<Integer> indicesCopy = new ArrayDeque<>();
        for (int i = 0; i< mHistoryGroup.size(); i++) {
            long eventId = mHistoryGroup.get(i).getEventId();
            if(mEventIdsToDelete.contains(eventId)) indicesCopy.add(i);
        }

        Integer index;
        while ((index = indicesCopy.pollLast()) != null) {
            // intValue passes an int position rather than the Integer object.
            mHistoryGroup.remove(index.intValue());
        }

        // An empty detail screen is finished only when it is the last activity and still active;
        // otherwise it is left as is.
        if(mHistoryGroup.isEmpty()){
            Activity activity = Activity.getLast();
            if(activity instanceof HistoryDetailActivity &&
               activity.getState() == Instance.State.Active){
                // all items have been deleted so we must finish history detail
                activity.finish();
            }
        }
        // Always leaves edit mode, which also clears the selection and rebinds all rows.
        endEditMode();
    }

    /** Enters edit mode. */
    public void startEditMode() {
        // A repeated call returns early, so the toast is not shown again and the current selection
        // is not wiped.
        if(mEditMode) return;
        AndroidUtil.toast(true, AndroidUtil.getString(R.string.select_items_to_delete));
        mEditMode = true;
        mEventIdsToDelete.clear();
    }

    /** Exits edit mode. */
    public void endEditMode() {
        mEditMode = false;
        mEventIdsToDelete.clear();
        notifyDataSetChanged();
    }

    /** @return count of selected call history items to be delete */
    public int getDeleteCount() {
        return mEventIdsToDelete.size();
    }

    private void handleHolderClick(HistoryDetailHolder holder) {
        if(!mEditMode) return;

        // remove returns true only if the id was selected, so one set operation decides whether to
        // unselect or select.
        if(mEventIdsToDelete.remove(holder.eventId)) {
            handleHolderSelected(holder, false);
        } else {
            mEventIdsToDelete.add(holder.eventId);
            handleHolderSelected(holder, true);
        }
    }

    private void handleDialAction(HistoryDetailHolder holder, DialActionSet actionSet) {
        // The event is reloaded from the store by id rather than taken from the bound CallEvent;
        // an empty result means it no longer exists, for example because it was deleted after
        // binding.
        Event[] events = Instance.Events.load(new long[] {holder.eventId});
        if(events.length == 0) {
            LOG.debug("Invalid event id");
            return;
        }
        Event event = events[0];
        // Only the first remote user is ever dialed.
        RemoteUser remoteUser = event.getRemoteUser(0);
        if (remoteUser == null) {
            LOG.debug("Can't call null remote user");
            return;
        }
        String uri = remoteUser.getTransportUri();
        // This setting is read at tap time, unlike mShowAccountTitle, which is fixed at
        // construction.
        if(SoftphoneGuiContext.instance().callBackUsingSameAccount.get()) {
            HistoryUtil.callUsingSameAccount(event.getAccountId(), uri, actionSet);
        } else {
            Utils.performCallAction(uri, actionSet, "history_detail", null);
        }
    }

    private void handleHolderSelected(HistoryDetailHolder holder, boolean selected) {
        // The transparent color replaces the default selectable background. restoreHolderInfoBg
        // brings that background back on the next bind outside edit mode.
        holder.infoView.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    private void restoreHolderInfoBg(HistoryDetailHolder holder){
        holder.infoView.setBackground(getDefaultInfoBg());
    }

    @SuppressWarnings("deprecation")
    public Drawable getDefaultInfoBg() {
        // Resolved lazily on first use and then reused.
        if (mDefaultInfoBg == null)
            mDefaultInfoBg = loadDefaultInfoBgDrawable();
        // Each call returns a new mutated drawable from the constant state, so pressed or ripple
        // state on one row does not show on others.
        return mDefaultInfoBg.getConstantState().newDrawable().mutate();
    }

    private Drawable loadDefaultInfoBgDrawable() {
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId is the final drawable resource; 0 means
        // the theme supplied none.
        AndroidUtil.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        if (outValue.resourceId == 0) {
            LOG.debug("Failed to find selectableItemBackground resource");
            return new ColorDrawable(Color.TRANSPARENT);
        }
        return AndroidUtil.getDrawable(outValue.resourceId);
    }

    /**
     * Non-static, so the gesture callbacks can read the adapter's mEditMode and call its handlers
     * directly.
     */
    class HistoryDetailHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView duration;
        TextView accountView;
        TextView resultView;
        PlaybackControlsView recordingPlayBackControls;
        TextView calledLabelView;

        View infoView;

        /**
         * Set in onBindEntryViewHolder; read by the click handlers.
         */
        long eventId;

        public HistoryDetailHolder(View view) {
            super(view);

            dateView = view.findViewById(R.id.date_header);
            timeView = view.findViewById(R.id.time);
            duration = view.findViewById(R.id.duration);
            accountView = view.findViewById(R.id.account_title);
            resultView = view.findViewById(R.id.call_result);
            recordingPlayBackControls = view.findViewById(R.id.recording_playback_controls);
            calledLabelView = view.findViewById(R.id.called_label);

            infoView = view.findViewById(R.id.info_row);

            // Handle gestures - single & double tap, long press
            new GestureDetector("history_detail_list", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View v) {
                    // A single tap toggles selection in edit mode; otherwise it dials with the
                    // single-tap action set.
                    if(mEditMode) {
                        handleHolderClick(HistoryDetailHolder.this);
                    } else {
                        handleDialAction(HistoryDetailHolder.this, DialActionSet.dialActionSetForSingleTap());
                    }
                }

                @Override
                public void onDoubleClick(View v) {
                    // A double tap does nothing in edit mode.
                    if(mEditMode) return;
                    handleDialAction(HistoryDetailHolder.this, DialActionSet.dialActionSetForDoubleTap());
                }

                @Override
                public boolean onLongClick(View v) {
                    // In edit mode a long press is still reported as consumed, so it does nothing
                    // and is not passed on.
                    if(mEditMode) return true;
                    handleDialAction(HistoryDetailHolder.this, DialActionSet.dialActionSetForLongPress());
                    return true;
                }
            }).setToView(infoView);
        }
    }
}
