package cz.dorvezo.softphone.quickdial;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A storage for quick dial items.
 */
public final class QuickDialStorage extends Pointer
{
	private static final Log LOG = new Log(QuickDialStorage.class);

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

	/** The items in their order; saved to quickdial.xml in the app's data folder */
	private final ArrayList<QuickDialItem> mItems = new ArrayList<>();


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

	@NonNull
	private static File getFile()
	{
		return new File(Application.Path.data(), "quickdial.xml");
	}

	//region Native
	private void construct()
	{
		Xml stored = Xml.load(getFile());
		if (stored == null)
			return;
		for (Xml item : stored.getChildren())
			mItems.add(new QuickDialItem(item.getAttribute("id"), item.getAttribute("name"), item.getAttribute("uri"), item.getAttribute("file")));
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public int getItemCount()
	{
		return mItems.size();
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public String getItemId(@IntRange(from = 0) int index)
	{
		return mItems.get(index).getId();
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public QuickDialItem getItem(@IntRange(from = 0) int index)
	{
		return mItems.get(index);
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public int getItemIndex(@NonNull String id)
	{
		for (int i = 0; i < mItems.size(); i++)
			if (mItems.get(i).getId().equals(id))
				return i;
		return -1;
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public QuickDialItem deleteItem(@NonNull String id)
	{
		int index = getItemIndex(id);
		if (index == -1)
			return null;
		QuickDialItem deleted = mItems.remove(index);
		onStorageChanged();
		return deleted;
	}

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
	public boolean mergeItem(@NonNull QuickDialItem source, @NonNull MergeableNodeAttributes nodeAttributes)
	{
		int index = getItemIndex(source.getId());
		if (index == -1)
			mItems.add(source);
		else if (source.equals(mItems.get(index)))
			return false;
		else
			mItems.set(index, source);
		onStorageChanged();
		return true;
	}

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
	public void moveItem(@IntRange(from = 0) int from, @IntRange(from = 0) int to)
	{
		mItems.add(to, mItems.remove(from));
		onStorageChanged();
	}

	/**
	 * <strong>
	 * IMPORTANT: This method should ALWAYS be called from the UI thread.
	 * </strong>
	 */
	public void save()
	{
		Xml stored = new Xml("quickdial");
		for (QuickDialItem item : mItems)
		{
			Xml child = stored.addChild(new Xml("item"));
			child.setAttribute("id", item.getId());
			child.setAttribute("name", item.getDisplayName());
			child.setAttribute("uri", item.getUri());
			child.setAttribute("file", item.getFileId());
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8))
		{
			writer.write(stored.toString());
		}
		catch (IOException e)
		{
			LOG.error("Can't save quick dial: %s", e);
		}
	}
	//endregion
}
