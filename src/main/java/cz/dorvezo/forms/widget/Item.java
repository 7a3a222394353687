package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.settings.DraggableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A draggable list of items: dragging one across the disabled group's title enables or disables
 * it, and the adapter tells {@link #onOrderChanged} the enabled values in order.
 */
public abstract class Item extends DraggableList implements DraggableAdapter.OnItemOrderChanged
{
	public static class Attributes extends DraggableList.Attributes
	{
	}

	@NonNull protected final List<ItemData<String>> mEnabledItems = new ArrayList<>();
	@NonNull protected final List<ItemData<String>> mDisabledItems = new ArrayList<>();
	@Nullable private ItemTouchHelper mTouchHelper;
	/** the adapter of the list on screen */
	@Nullable protected DraggableAdapter mAdapter;
	@NonNull protected final DraggableAdapter.OnStartDragListener mDragStartListener = holder -> {
		if (mTouchHelper != null)
			mTouchHelper.startDrag(holder);
	};

	public Item(@NonNull Log log, @Nullable Json.Dict dict)
	{
		super(log, dict);
	}

	/**
	 * Sorts the items of the value into the enabled and the disabled group.
	 */
	protected abstract void loadItems();

	@NonNull
	protected abstract DraggableAdapter getAdapter();

	@Override
	public void load(@NonNull Storage storage)
	{
		super.load(storage);
		loadItems();
	}

	@Nullable
	@Override
	protected View createView(@NonNull Activity activity)
	{
		DraggableAdapter adapter = getAdapter();
		mAdapter = adapter;
		adapter.setItems(mEnabledItems, mDisabledItems);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setNestedScrollingEnabled(false);
		list.setAdapter(adapter);
		mTouchHelper = new ItemTouchHelper(adapter.getTouchCallback());
		mTouchHelper.attachToRecyclerView(list);
		return createColumn(activity, list);
	}
}
