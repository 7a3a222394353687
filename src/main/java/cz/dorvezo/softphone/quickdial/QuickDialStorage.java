package cz.dorvezo.softphone.quickdial;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.ArrayList;

/**
 * A storage for quick dial items.
 */
public final class QuickDialStorage extends Pointer
{
	/**
	 * A callback for listening on changes in the storage.
	 */
	public interface ChangeCallback
	{
		/**
		 * Called when any data in the storage changes.
		 */
		void onStorageChanged();
	}

	/**
	 * Callbacks are notified in registration order. A callback registered twice is notified twice,
	 * and one unRegisterCallback call removes only one of its entries.
	 */
	private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();


	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public QuickDialStorage()
	{
		// Native setup of this storage; it runs before any other method of the instance can be
		// called.
		construct();
	}


	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	@Nullable
	public QuickDialItem getItem(@NonNull String id)
	{
		// getItemIndex gives -1 for an unknown id. That case returns null here instead of reaching
		// the index-based getItem.
		final int index = getItemIndex(id);
		if (index == -1) {
			return null;
		}
		return getItem(index);
	}


	/**
	 * Notifies all registered callbacks about a change in the storage.<br>
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public void onStorageChanged()
	{
		// This iterates the live list, so a callback that registers or unregisters during
		// notification makes the loop throw ConcurrentModificationException.
		for (ChangeCallback changeCallback: mChangeCallbacks) {
			changeCallback.onStorageChanged();
		}
	}


	/**
	 * Registers the given callback for change events.
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public void registerCallback(@NonNull ChangeCallback changeCallback)
	{
		mChangeCallbacks.add(changeCallback);
	}


	/**
	 * Unregisters the previously registered callback.
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public void unRegisterCallback(@NonNull ChangeCallback changeCallback)
	{
		mChangeCallbacks.remove(changeCallback);
	}

	//region Native
	private native void construct();

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native int getItemCount();

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native String getItemId(@IntRange(from = 0) int index);

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native QuickDialItem getItem(@IntRange(from = 0) int index);

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native int getItemIndex(@NonNull String id);

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native QuickDialItem deleteItem(@NonNull String id);

	/**
	 * Merges the given data into existing item, or creates new item.<br>
	 *
	 * @param source Source item.
	 * @param nodeAttributes Contains information for future merges.
	 *
	 * @returns True if the item has been merged, or false otherwise.<br>
	 *          False could be returned for example when the data has not
	 *          changed.
	 * <br>
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native boolean mergeItem(@NonNull QuickDialItem source, @NonNull MergeableNodeAttributes nodeAttributes);

	/**
	 * Move an item from position to another position (from will be replaced by to).
	 *
	 * @param from from position.
	 * @param to to position.
	 *
	 * <br>
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native void moveItem(@IntRange(from = 0) int from, @IntRange(from = 0) int to);

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public native void save();
	//endregion
}
