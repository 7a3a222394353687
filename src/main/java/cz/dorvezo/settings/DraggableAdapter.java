/*
 * Backs a RecyclerView that edits an ordered, enabled subset of string-valued items. setItems
 * flattens both groups into one row list of titles and items. The view types and binding read that
 * list, and the ItemTouchHelper callback moves rows within it while a handle is dragged. When the
 * drag ends, onDropped walks the rows again to rebuild the two group lists and report the new
 * order. The row list is therefore the state that drags change, and the group lists are derived
 * from it.
 */
package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an enabled and a disabled group, each under its title; a row's handle drags it within
 * or across the groups. On the drop the groups' lists are rewritten and the listener gets the
 * enabled values in order, each followed by a comma.
 */
public class DraggableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Told when a handle is pressed, so the owner can start the drag on its ItemTouchHelper,
	 * because long-press dragging is turned off in the callback.
	 */
	public interface OnStartDragListener
	{
		void onStartDrag(@NonNull RecyclerView.ViewHolder holder);
	}

	/**
	 * Gets the enabled values as, e.g., "a,b," after each drop; a drop that leaves no enabled item
	 * gives an empty string.
	 */
	public interface OnItemOrderChanged
	{
		void onOrderChanged(@NonNull String order);
	}

	/**
	 * The adapter calls only the primary action, and only on a tap of a row whose item is
	 * clickable.
	 */
	public interface ItemClickedListener
	{
		void onItemPrimaryActionClicked(@NonNull String item);

		void onItemSecondaryActionClicked(@NonNull String item);
	}

	private static final int TYPE_TITLE = 0;
	private static final int TYPE_ITEM = 1;

	@NonNull private final Context mContext;
	@NonNull private final OnStartDragListener mDragStartListener;
	@NonNull private final String mTitleEnabled;
	@NonNull private final String mTitleDisabled;
	@Nullable private final ItemClickedListener mItemClickedListener;
	@Nullable private OnItemOrderChanged mOnItemOrderChanged;
	/**
	 * These hold the caller's own lists rather than copies, so each drop clears and refills them
	 * and the caller sees the new grouping in place.
	 */
	@NonNull private List<ItemData<String>> mEnabledItems = new ArrayList<>();
	@NonNull private List<ItemData<String>> mDisabledItems = new ArrayList<>();
	/** the enabled group's title, its items, the disabled group's title, its items */
	@NonNull private final List<Object> mRows = new ArrayList<>();

	public DraggableAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled, @NonNull String titleDisabled, @Nullable ItemClickedListener listener)
	{
		mContext = context;
		mDragStartListener = dragStartListener;
		mTitleEnabled = titleEnabled;
		mTitleDisabled = titleDisabled;
		mItemClickedListener = listener;
	}

	public void setOnItemOrderChanged(@Nullable OnItemOrderChanged listener)
	{
		mOnItemOrderChanged = listener;
	}

	/**
	 * Rows always follow the layout title, enabled items, title, disabled items; an empty group
	 * still gets its title. Two enabled items and one disabled give five rows.
	 */
	public void setItems(@NonNull List<ItemData<String>> enabled, @NonNull List<ItemData<String>> disabled)
	{
		mEnabledItems = enabled;
		mDisabledItems = disabled;
		mRows.clear();
		mRows.add(mTitleEnabled);
		mRows.addAll(enabled);
		mRows.add(mTitleDisabled);
		mRows.addAll(disabled);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return mRows.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Titles are the only String rows, so any row that is not an ItemData is bound as a title.
		return mRows.get(position) instanceof ItemData ? TYPE_ITEM : TYPE_TITLE;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		if (viewType == TYPE_TITLE)
		{
			TextView title = new TextView(mContext);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setPadding(Units.dp(16), Units.dp(8), Units.dp(16), Units.dp(4));
			return new RecyclerView.ViewHolder(title) {};
		}
		return new Holder(mContext);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		Object row = mRows.get(position);
		if (!(holder instanceof Holder))
		{
			((TextView) holder.itemView).setText((String) row);
			return;
		}
		@SuppressWarnings("unchecked") ItemData<String> item = (ItemData<String>) row;
		Holder itemHolder = (Holder) holder;
		itemHolder.mTitle.setText(item.getTitle());
		itemHolder.mDescription.setText(item.getDescription());
		itemHolder.mDescription.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
		// Pressing the handle starts the drag at once, with no long press; returning false leaves
		// the touch unconsumed.
		itemHolder.mHandle.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				mDragStartListener.onStartDrag(holder);
			return false;
		});
		// A null listener clears any click handler left on a recycled holder, so an unclickable
		// item never fires the listener.
		itemHolder.itemView.setOnClickListener(item.isClickable() && mItemClickedListener != null ? v -> mItemClickedListener.onItemPrimaryActionClicked(item.getValue()) : null);
	}

	/**
	 * @return the touch helper's callback that moves the rows
	 */
	@NonNull
	public ItemTouchHelper.Callback getTouchCallback()
	{
		return new ItemTouchHelper.Callback()
		{
			@Override
			public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder)
			{
				// Titles get no movement flags, so only item rows move, and only vertically; no
				// swipe direction is given.
				return makeMovementFlags(holder instanceof Holder ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
			}

			@Override
			public boolean isLongPressDragEnabled()
			{
				return false;
			}

			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to)
			{
				// nothing goes above the enabled group's title
				if (to.getAdapterPosition() == 0)
					return false;
				// Removing and then inserting at the target index shifts the rows in between.
				// Dragging row 1 to 3 in [T, a, b, c] gives [T, b, c, a]. Passing the disabled
				// title this way is how an item changes group.
				mRows.add(to.getAdapterPosition(), mRows.remove(from.getAdapterPosition()));
				notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction)
			{
			}

			// Runs when the interaction with a row ends, so the groups are rebuilt once per
			// gesture rather than on each step.
			@Override
			public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder)
			{
				super.clearView(recyclerView, holder);
				onDropped();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void onDropped()
	{
		mEnabledItems.clear();
		mDisabledItems.clear();
		StringBuilder order = new StringBuilder();
		// the first row is the enabled group's title, the next title the disabled group's
		boolean enabled = true;
		// Starts at 1 to skip the enabled title; the next title flips the flag, so every later
		// item is disabled. Rows [T1, a, T2, b] give enabled [a], disabled [b] and order "a,".
		for (int i = 1; i < mRows.size(); i++)
		{
			if (!(mRows.get(i) instanceof ItemData))
			{
				enabled = false;
				continue;
			}
			ItemData<String> item = (ItemData<String>) mRows.get(i);
			if (enabled)
			{
				mEnabledItems.add(item);
				order.append(item.getValue()).append(',');
			}
			else
				mDisabledItems.add(item);
		}
		if (mOnItemOrderChanged != null)
			mOnItemOrderChanged.onOrderChanged(order.toString());
	}

	/**
	 * An item's row: the drag handle, its title and its description.
	 */
	static class Holder extends RecyclerView.ViewHolder
	{
		@NonNull final TextView mHandle;
		@NonNull final TextView mTitle;
		@NonNull final TextView mDescription;

		/**
		 * Builds the row in code: the handle on the left, then a vertical column with the title
		 * over the description.
		 */
		Holder(@NonNull Context context)
		{
			super(new LinearLayout(context));
			LinearLayout row = (LinearLayout) itemView;
			row.setPadding(Units.dp(8), Units.dp(8), Units.dp(16), Units.dp(8));
			mHandle = new TextView(context);
			mHandle.setText("\u2261");
			mHandle.setTextSize(24);
			mHandle.setPadding(Units.dp(8), 0, Units.dp(16), 0);
			row.addView(mHandle);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			mTitle = new TextView(context);
			mDescription = new TextView(context);
			texts.addView(mTitle);
			texts.addView(mDescription);
			row.addView(texts);
		}
	}
}
