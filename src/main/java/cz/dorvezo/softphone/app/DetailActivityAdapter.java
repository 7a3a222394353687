package cz.dorvezo.softphone.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for all adapters used in {@link DetailActivity}
 * 
 */
public abstract class DetailActivityAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter {

	private View mHeaderView;

	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
	}

	private class HeaderHolder extends RecyclerView.ViewHolder {
		public HeaderHolder(View v) {
			super(v);
		}
	}

	protected LayoutInflater mInflater;

	public DetailActivityAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
													  int viewType) {
		// View type 0 is the header. The one header view instance is wrapped each time, so only
		// one header holder should exist.
		if (viewType == 0) {
			// The header was inflated without a parent, so it needs RecyclerView layout params
			// here.
			mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return new HeaderHolder(mHeaderView);
		} else {
			return onCreateEntryViewHolder(parent);
		}
	}



	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Position 0 is the header and needs no binding. Entries shift down by one, so adapter
		// position 3 binds entry 2.
		if (position > 0) {
			onBindEntryViewHolder((VH) holder, position - 1);
		}
	}

	@Override
	public int getItemCount() {
		// One extra slot for the header, so with zero entries the header still shows.
		return getEntriesCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}


	/**
	 * Get number of entries from contact. Note that view wil add one extra item
	 * in recycler view for header view.
	 */
	protected abstract int getEntriesCount();

	/**
	 * Create view holder for entry item
	 */
	protected abstract VH onCreateEntryViewHolder(ViewGroup parent);
	protected abstract void onBindEntryViewHolder(VH holder, int position);
}
