/*
 * Backs the expandable history list. Each HistoryGroup is a group row showing its first call's
 * party, kind, count and time, and each of its calls is a child row with its time and either its
 * duration or its result. Checked groups are kept by position. Edit mode is simply having at least
 * one checked, so the checkboxes appear with the first check and vanish when none are left.
 */
package cz.dorvezo.softphone.history;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.widget.BaseExpandableListAdapter;
import cz.dorvezo.util.DateTimeUtils;

/**
 * The history's groups with their calls as children; groups are checked for deletion in edit
 * mode.
 */
public class HistoryAdapter extends BaseExpandableListAdapter implements EditModeAdapter
{
	@NonNull private final Activity mActivity;
	/**
	 * Held as given, so the caller's changes show after notifyDataSetChanged, which also drops
	 * checks past the new end.
	 */
	@NonNull private final ArrayList<HistoryGroup> mGroups;
	@NonNull private final OnCheckedChanged mOnCheckedChanged;
	/**
	 * Group positions, kept sorted so getEventsToDelete returns them in ascending order and
	 * tailSet can drop those past the end.
	 */
	@NonNull private final TreeSet<Integer> mChecked = new TreeSet<>();

	public HistoryAdapter(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ArrayList<HistoryGroup> groups,
			@NonNull OnCheckedChanged onCheckedChanged)
	{
		super(inflater);
		mActivity = activity;
		mGroups = groups;
		mOnCheckedChanged = onCheckedChanged;
	}

	public boolean isEditMode()
	{
		return !mChecked.isEmpty();
	}

	public void toggleChecked(int group)
	{
		// remove returns false when the group wasn't checked, so one call both checks and
		// unchecks. Toggling 3 on {1} gives {1, 3}, and toggling it again gives {1}.
		if (!mChecked.remove(group))
			mChecked.add(group);
		notifyDataSetChanged();
		mOnCheckedChanged.onCheckedChanged(mChecked.size());
	}

	@NonNull
	@Override
	public int[] getEventsToDelete()
	{
		// Holds group positions in ascending order. Checking 4, then 0, then 2 gives [0, 2, 4].
		int[] groups = new int[mChecked.size()];
		int i = 0;
		for (int group : mChecked)
			groups[i++] = group;
		return groups;
	}

	@Override
	public void clearChecked()
	{
		mChecked.clear();
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Groups that no longer exist can't stay checked.
		mChecked.tailSet(mGroups.size()).clear();
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount()
	{
		return mGroups.size();
	}

	@Override
	public HistoryGroup getGroup(int groupPosition)
	{
		return mGroups.get(groupPosition);
	}

	@Override
	public CallEvent getChild(int groupPosition, int childPosition)
	{
		return mGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Positions shift when groups are added or removed, which is why hasStableIds reports
		// false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return getChild(groupPosition, childPosition).getEventId();
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public int getRealChildrenCount(int groupPosition)
	{
		return mGroups.get(groupPosition).size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = mViewInflater.inflate(R.layout.history_item, parent, false);
		HistoryGroup group = getGroup(groupPosition);
		// Each group must hold at least one call. Its first call stands for the whole group's
		// party, kind and time.
		CallEvent first = group.get(0);
		RemoteUser user = first.getRemoteUser();
		// Falls back from the display name to the transport uri, and to an empty name when the
		// call has no remote user.
		String name = user == null ? "" : user.getDisplayName() != null ? user.getDisplayName() : user.getTransportUri();
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		// A missed result wins over direction. For example, a group of 3 outgoing calls shows the
		// history_count text built from the outgoing kind and 3.
		String kind = AndroidUtil.getString(first.getResult() == CallEvent.Result.Missed ? R.string.history_missed
				: first.getDirection() == CallEvent.DIRECTION_INCOMING ? R.string.history_incoming : R.string.history_outgoing);
		((TextView) convertView.findViewById(R.id.info)).setText(group.size() > 1 ? AndroidUtil.getString(R.string.history_count, kind, group.size()) : kind);
		((TextView) convertView.findViewById(R.id.time)).setText(formatTime(first));
		CheckBox check = convertView.findViewById(R.id.check);
		check.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
		check.setChecked(mChecked.contains(groupPosition));
		return convertView;
	}

	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = mViewInflater.inflate(R.layout.history_child_item, parent, false);
		CallEvent event = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.time)).setText(formatTime(event));
		((TextView) convertView.findViewById(R.id.info)).setText(event.getResult() == CallEvent.Result.Answered
				? DateTimeUtils.formatDuration(event.getDuration()) : CallEvent.Result.toString(event.getResult()));
		return convertView;
	}

	@NonNull
	private String formatTime(@NonNull CallEvent event)
	{
		return DateUtils.formatDateTime(mActivity, event.getTimestamp().toDate().getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}
}
