package cz.dorvezo.softphone.widget;

import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.animation.ExpandAnimation;
import cz.dorvezo.util.ViewUtil;

/**
 * A base expandable list adapter supporting an animated expand.<br><br>
 * During collapsing and expanding, all the children from the expanded group
 * are represented with a single view, that is temporarily visible only
 * for the time of list expansion and collapsing<br><br>
 * This adapter gains performance from the fact that we can add more
 * group to the expanded list while keeping just a single view
 */
public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter
{
	/**
	 * These values are stored as the FakeView tag to record the last animation started on it.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_EXPANDING = 1;
	private static final int STATE_COLLAPSING = 2;
	protected LayoutInflater mViewInflater;

	/**
	 * Stores information about whether specific group is currently animated and such.
	 */
	private SparseArray<ExpandAnimation.GroupInfo> mGroupInfo = new SparseArray<>();

	public BaseExpandableListAdapter(LayoutInflater viewInflater)
	{
		mViewInflater = viewInflater;
	}

	/**
	 * State is created on first query, so even a read such as getChildType adds an entry. Entries
	 * are keyed by group position and never removed.
	 */
	private ExpandAnimation.GroupInfo getGroupInfo(int groupPosition)
	{
		ExpandAnimation.GroupInfo groupInfo = mGroupInfo.get(groupPosition);
		if (groupInfo == null) {
			groupInfo = new ExpandAnimation.GroupInfo();
			mGroupInfo.put(groupPosition, groupInfo);
		}
		return groupInfo;
	}


	public void notifyGroupExpanded(int groupPosition)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		// -1 means no collapse height has been captured yet, so the next collapse measures it
		// again.
		groupInfo.mFakeHeight = -1;
	}

	public void startExpandAnimation(int groupPosition, int firstChildPosition)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		groupInfo.mAnimating = true;
		// Children before firstChildPosition keep their own rows. Everything from it onward is
		// drawn by the single fake view.
		groupInfo.mFirstChildPosition = firstChildPosition;
		groupInfo.mExpanding = true;
	}

	public void startCollapseAnimation(int groupPosition, int firstCollapsedChild)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		groupInfo.mAnimating = true;
		groupInfo.mFirstChildPosition = firstCollapsedChild;
		groupInfo.mExpanding = false;
	}

	private void stopAnimation(int groupPosition)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		groupInfo.mAnimating = false;
	}


	//*****************************base class methods*********************************************
	//********************************************************************************************
	//********************************************************************************************

	@Override
	public final int getChildType(int groupPosition, int childPosition)
	{
		//one extra type - that for the fake view
		//if the group is animating, it always returns a fake view
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		if (groupInfo.mAnimating) {
			// Type 0 is reserved for the fake view. getRealChildType must therefore return values
			// in 0..getRealChildTypeCount()-1, which are shifted up by one.
			return 0;
		} else {
			//all other types are offset by one
			return 1 + getRealChildType(groupPosition, childPosition);
		}
	}

	public int getRealChildType(int groupPosition, int chilPosition)
	{
		return 0;
	}

	@Override
	public final int getChildTypeCount()
	{
		// Adds the fake-view type; for example, 2 real types give 3 in total.
		return 1 + getRealChildTypeCount();
	}

	public int getRealChildTypeCount()
	{
		return 1;
	}

	/**
	 * Used when a real child view has no layout params, so that it can still be measured.
	 */
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.NO_GRAVITY
		);
	}

	@Override
	public final View getChildView(final int groupPosition,
			int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		if (groupInfo.mAnimating) {
			//we are animating, so we return the fake view, that will represent all children
			//from the animated group

			if (convertView == null) {
				convertView = mViewInflater.inflate(R.layout.fake_view, parent, false);
			}
			if (childPosition < groupInfo.mFirstChildPosition) {
				//we don't want any other child than the fake view to be visible
				convertView.getLayoutParams().height = 0;
				return convertView;
			}
			// While animating, getChildrenCount stops at mFirstChildPosition + 1, so only the
			// child at mFirstChildPosition reaches this point.
			final ExpandableListView listView = (ExpandableListView)parent;
			final FakeView fakeView = convertView.findViewById(R.id.fakeView);

			// The fake view is refilled on every call, so children from a previous pass are
			// dropped.
			fakeView.clearViews();

			fakeView.setDivider(
					listView.getDivider(), parent.getMeasuredWidth(), listView.getDividerHeight()
			);

			//we need to fill the fake view with views of our children
			//this enables us to animate all the children as a single view
			int maxWidth = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			int maxHeight = //use the default
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// Measuring stops once the summed height reaches the list height, so children that
			// could never be visible are not inflated.
			int parentHeight = parent.getHeight();
			int fullHeight = 0;
			final int expandedChildrenCount = getRealChildrenCount(groupPosition);
			for (int i = groupInfo.mFirstChildPosition; i < expandedChildrenCount; i++) {

				//pass null as the view, because we want it to be a different view than the one
				//we are currently animating
				View newChildView = getRealChildView(
						groupPosition, i, i == expandedChildrenCount - 1, null, parent
				);
				//layoutDirection must be forced before measure is called
				ViewUtil.API.setLayoutDirection(newChildView);

				//workaround for null layoutParams in child view
				AbsListView.LayoutParams layoutParams =
						(AbsListView.LayoutParams)newChildView.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = (AbsListView.LayoutParams)generateDefaultLayoutParams();
					newChildView.setLayoutParams(layoutParams);
				}

				// A positive fixed height is measured exactly. MATCH_PARENT, WRAP_CONTENT and 0
				// fall back to the unspecified spec.
				int childViewHeightSpec = layoutParams.height > 0 ?
						View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY) :
						maxHeight;
				newChildView.measure(maxWidth, childViewHeightSpec);

				fullHeight += newChildView.getMeasuredHeight();
				if (fullHeight >= parentHeight) {
					fakeView.addFakeView(newChildView);
					//can't fit anymore, so we stop the measurement
					int estimatedHeight = (expandedChildrenCount - i - 1) * (fullHeight / (i - groupInfo.mFirstChildPosition + 1));
					// The average is taken over the rows measured, from mFirstChildPosition to i.
					// Example: 20 children from 0, stop at i = 4 with 500 px gives
					// (20-4-1)*(500/5) = 1500, so 2000 in total. The integer division truncates
					// the average.
					fullHeight += estimatedHeight;
					break;
				} else {
					fakeView.addFakeView(newChildView);
				}
			}

			final Resources res = parent.getContext().getResources();
			// The animation height excludes the history_item_shadow dimension.
			final int fakeMeasuredHeight =
					fullHeight - res.getDimensionPixelSize(R.dimen.history_item_shadow);

			Object tag = fakeView.getTag();

			// The tag stays with the reused fake view across getChildView calls. This stops every
			// rebind during layout from restarting an animation of the same kind.
			int lastAnimation = tag == null ? STATE_IDLE : (Integer)tag;
			if (groupInfo.mExpanding && lastAnimation != STATE_EXPANDING) {
				ExpandAnimation expandAnimation = new ExpandAnimation(
						fakeView, 0, fakeMeasuredHeight, groupInfo
				);
				// Both expand and collapse last 350 ms.
				expandAnimation.setDuration(350);
				expandAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						stopAnimation(groupPosition);
						// Once mAnimating is false, getChildrenCount and getChildType return real
						// values again. Refreshing then replaces the fake view with the real
						// children.
						notifyDataSetChanged();

						//the last animation is over, so reset the animation state
						fakeView.setTag(STATE_IDLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
				fakeView.startAnimation(expandAnimation);
				//remember the last animation state, so we don't start another animation of
				// the same kind
				fakeView.setTag(STATE_EXPANDING);
			} else if ( ! groupInfo.mExpanding && lastAnimation != STATE_COLLAPSING) {
				// The collapse height is captured once per collapse. Rebinding during the same
				// collapse reuses it, so the start height does not jump.
				if (groupInfo.mFakeHeight == -1) {
					groupInfo.mFakeHeight = fakeMeasuredHeight;
				}
				ExpandAnimation expandAnimation = new ExpandAnimation(
						fakeView, groupInfo.mFakeHeight, 0, groupInfo
				);
				expandAnimation.setDuration(350);
				expandAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation)
					{
						stopAnimation(groupPosition);
						// The group is collapsed only after the animation, so the children stay
						// visible while shrinking.
						listView.collapseGroup(groupPosition);
						notifyDataSetChanged();
						// Cleared so that the next collapse measures its height again.
						groupInfo.mFakeHeight = -1;
						//clean the animation state, so that we don't
						// jump right into collapse animation next time
						fakeView.setTag(STATE_IDLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
				fakeView.startAnimation(expandAnimation);
				//remember the last animation state, so we don't start another animation of the same kind
				fakeView.setTag(STATE_COLLAPSING);
			}
			return convertView;
		} else {
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}
	}

	@Override
	public final int getChildrenCount(int groupPosition)
	{
		ExpandAnimation.GroupInfo groupInfo = getGroupInfo(groupPosition);
		if (groupInfo.mAnimating) {
			//if we are animating, we want to return only one view that will
			//represent all the children of the animated group
			return groupInfo.mFirstChildPosition + 1;
		} else {
			return getRealChildrenCount(groupPosition);
		}
	}

	public abstract int getRealChildrenCount(int groupPosition);

	public abstract View getRealChildView(
			int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent
	);
}
