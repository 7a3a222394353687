package cz.dorvezo.softphone.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * The call history: a tapped group shows its calls, or in edit mode is checked, and a long press
 * checks it; a tapped call opens its group's detail. Scrolling to the end asks for the next page.
 */
public class HistoryListView extends ExpandableListView implements AbsListView.OnScrollListener
{
	public interface LoadStreamsListener
	{
		void loadStreams();
	}

	private LoadStreamsListener mLoadStreamsListener;
	private boolean mLoading;
	/**
	 * The number of rows when the last page was asked for: no more is asked for until it changes.
	 */
	private int mLoadedAt;

	public HistoryListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnScrollListener(this);
		setOnGroupClickListener((parent, view, group, id) -> {
			HistoryAdapter adapter = (HistoryAdapter) getExpandableListAdapter();
			if (adapter.isEditMode())
				adapter.toggleChecked(group);
			else if (isGroupExpanded(group))
			{
				adapter.startCollapseAnimation(group, 0);
				adapter.notifyDataSetChanged();
			}
			else
			{
				adapter.startExpandAnimation(group, 0);
				expandGroup(group);
			}
			return true;
		});
		setOnChildClickListener((parent, view, group, child, id) -> {
			HistoryDetailActivity.start(getContext(), ((HistoryAdapter) getExpandableListAdapter()).getGroup(group));
			return true;
		});
		setOnItemLongClickListener((parent, view, position, id) -> {
			long packed = getExpandableListPosition(position);
			if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_GROUP)
				return false;
			((HistoryAdapter) getExpandableListAdapter()).toggleChecked(getPackedPositionGroup(packed));
			return true;
		});
	}

	public void setLoadStreamsListener(LoadStreamsListener listener)
	{
		mLoadStreamsListener = listener;
	}

	public void finishLoading()
	{
		mLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mLoadStreamsListener != null && !mLoading && totalItemCount > 0 && totalItemCount != mLoadedAt
				&& firstVisibleItem + visibleItemCount >= totalItemCount)
		{
			mLoadedAt = totalItemCount;
			mLoading = true;
			// after the layout that reports the scroll: the list's change would be lost in it
			post(mLoadStreamsListener::loadStreams);
		}
	}
}
