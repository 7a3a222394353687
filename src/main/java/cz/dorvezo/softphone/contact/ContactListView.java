/*
 * Shows the contacts a ContactAdapter holds in a ListView and hands a tapped row to the listener
 * as a TAP click. The query, the source and reloads go straight to the adapter, which does the
 * filtering.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list of the engine's contacts that a query filters; a tapped contact goes to the listener.
 */
public class ContactListView extends ListView
{
	@NonNull private final ContactAdapter mAdapter = new ContactAdapter();
	@Nullable private ContactAdapter.OnContactClicked mOnContactClicked;

	public ContactListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAdapter(mAdapter);
		// The listener field is read on each tap rather than captured here. A tap before
		// setOnContactClicked, or after it is set to null, is dropped.
		setOnItemClickListener((parent, view, position, id) -> {
			if (mOnContactClicked != null)
				mOnContactClicked.onContactClicked(mAdapter.getItem(position), ContactAdapter.ClickType.TAP);
		});
		mAdapter.reload();
	}

	public void setOnContactClicked(@Nullable ContactAdapter.OnContactClicked listener)
	{
		mOnContactClicked = listener;
	}

	public void updateQueryString(@NonNull String query)
	{
		mAdapter.setQuery(query);
	}

	public void setSource(@Nullable String source)
	{
		mAdapter.setSource(source);
	}

	public void reload()
	{
		mAdapter.reload();
	}
}
