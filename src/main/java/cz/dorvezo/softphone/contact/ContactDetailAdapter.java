/*
 * Flattens a Contact into a list of typed rows in the constructor and binds them to RecyclerView
 * rows through the DetailActivityAdapter hooks. The rows come in a fixed order: phones, emails,
 * URLs, then nickname, company block, birthday, address and notes. Phone, email and URL rows react
 * to taps, long presses, double taps and their inline action buttons, dispatching through
 * performAction to a call via Utils, an email composer or a browser. The other rows only show text
 * under a label. Top and bottom dividers are toggled so consecutive rows of the same type form one
 * visual group.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailAdapter extends DetailActivityAdapter<ContactDetailAdapter.EntryHolder> {

	/**
	 * Built once in the constructor; its order drives both the row positions and the divider
	 * grouping.
	 */
	private ArrayList<ContactEntry> mEntries;

	/**
	 * Codes 1 to 3 are the URI types that isUriType accepts and that can be acted on; codes 4 to 8
	 * are text-only rows.
	 */
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_URL = 3;

	public static final int TYPE_COMPANY = 4;
	public static final int TYPE_ADDRESS = 5;
	public static final int TYPE_BIRTHDAY = 6;
	public static final int TYPE_NOTES = 7;
	public static final int TYPE_NICK_NAME = 8;

	/**
	 * Tint for action icons, and for the phone action views of rows that are not smart contacts.
	 */
	private int mColorCode = Theme.getColor("@contact_detail_number_color");
	
	/**
	 * One row: for URI types, data holds the entry's canonical cUri; for text rows, it holds the
	 * shown text, which may be several values joined by newlines.
	 */
	public static class ContactEntry {

		public int type;
		public String data;
		private String label;

		public ContactEntry(int type, String data, String label) {
			this.type = type;
			this.data = data;
			this.label = label;
		}

	}

	/**
	 * Caches the row's views. The entry field is set on every bind.
	 */
	public class EntryHolder extends RecyclerView.ViewHolder {

		TextView phoneNumber;
		/**
		 * The number's own colours, which a row that is not a smart contact's shows
		 */
		final ColorStateList numberColors;
		TextView phoneLabel;
		ImageView flagView;
		View topDivider;
		View bottomDivider;
		ContactEntry entry;
		LinearLayout actionsView;

		public EntryHolder(View itemView) {
			super(itemView);
			phoneNumber = itemView.findViewById(R.id.txt_phone);
			numberColors = phoneNumber.getTextColors();
			phoneLabel = itemView.findViewById(R.id.txt_label);
			flagView = itemView.findViewById(R.id.flag);
			topDivider = itemView.findViewById(R.id.top_divider);
			bottomDivider = itemView.findViewById(R.id.bottom_divider);
			actionsView = itemView.findViewById(R.id.contact_actions);
			// The listener reads the holder's entry field when a gesture happens, so it always
			// acts on the currently bound row; before the first bind, entry is null and
			// performAction ignores the gesture.
			new GestureDetector("Contact detail", new GestureDetector.GestureListener() {
				@Override
				public void onClick(View v) {
					performAction(entry, DialActionSet.dialActionSetForSingleTap());
				}

				@Override
				public boolean onLongClick(View v) {
					performAction(entry, DialActionSet.dialActionSetForLongPress());
					return true;
				}

				@Override
				public void onDoubleClick(View v) {
					performAction(entry, DialActionSet.dialActionSetForDoubleTap());
				}
			}).setToView(itemView);
		}

	}

	private Contact mContactData;

	/**
	 * Text rows have no actions, no flag and no click handling. The flag is made invisible rather
	 * than gone, so it keeps its space and the text stays aligned with URI rows.
	 */
	private void bindMiscHolder(ContactEntry entry, EntryHolder holder) {
		holder.phoneNumber.setText(entry.data);
		holder.actionsView.setVisibility(View.GONE);
		holder.flagView.setVisibility(View.INVISIBLE);
		holder.itemView.setClickable(false);
		switch (entry.type) {
			case TYPE_ADDRESS:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_address));
				break;
			case TYPE_BIRTHDAY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_birthday));
				break;
			case TYPE_COMPANY:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_company));
				break;
			case TYPE_NOTES:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_notes));
				break;
			case TYPE_NICK_NAME:
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.contact_nick_name));
			default:
				break;
		}
	}

	/**
	 * Sets the label, actions and flag for the row type. Any type other than phone, email or URL
	 * leaves the row untouched.
	 */
	private void bindUriHolder(ContactEntry entry, EntryHolder holder) {
		holder.itemView.setClickable(true);
		final String data = entry.data;
		switch (entry.type) {
			case TYPE_PHONE:
				holder.phoneLabel.setText(entry.label);
				// A number counts as a smart contact when Instance.Contacts.Smart.find returns
				// something for it, and its text is then shown in the smart colour.
				boolean smartContact = (Instance.Contacts.Smart.find(data) != null);
				if (smartContact) {
					holder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
				}

				// With fewer than two phones the inline dial actions are hidden. Otherwise
				// Utils.addActionViews fills them from the smart or the normal action list, tinted
				// to match.
				if (mContactData.getPhones().size() < 2) {
					holder.actionsView.setVisibility(View.GONE);
				} else {
					Utils.addActionViews(holder.actionsView, data, smartContact, smartContact ? mSmartItemDialActions : mItemDialActions, mInflater, R.layout.contact_detail_list_action, smartContact ? Theme.getColorInt("@contact_smart") : mColorCode, "contact_detail_list");
				}

				// The row shows the resolved, human-readable form of the canonical number, plus a
				// flag looked up from its country code when one is available.
				ResolvedPeerAddress rp = new ResolvedPeerAddress(data);
				holder.phoneNumber.setText(rp.getHumanReadable());
				Drawable flagDrawable = Utils.getSmartContactDrawable(rp.getCountryOlympicCode());
				if (flagDrawable != null) {
					holder.flagView.setImageDrawable(flagDrawable);
					holder.flagView.setVisibility(View.VISIBLE);
				} else {
					holder.flagView.setVisibility(View.INVISIBLE);
				}
				break;
			case TYPE_EMAIL:
				holder.phoneNumber.setText(data);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.email));
				holder.flagView.setVisibility(View.INVISIBLE);
				// The lambda captures the final data string, so the button keeps the address it
				// was bound with until the row is rebound.
				View.OnClickListener sendEmailListener = view -> sendEmail(data);
				addSingleActionView(holder.actionsView, R.drawable.ic_email_white_24px, sendEmailListener);
				break;
			case TYPE_URL:
				holder.phoneNumber.setText(data);
				holder.phoneLabel.setText(AndroidUtil.getString(R.string.cd_website));
				holder.flagView.setVisibility(View.INVISIBLE);
				View.OnClickListener openUrlListener = view -> openUrl(data);
				addSingleActionView(holder.actionsView, R.drawable.web, openUrlListener);
				break;
			default:
				break;
		}

	}

	/**
	 * Inflates the action layout only into an empty container and reuses its first child. Every
	 * further child is hidden, because a recycled phone row may have left several action views
	 * behind.
	 */
	private void addSingleActionView(LinearLayout container, @DrawableRes int resId, View.OnClickListener onActionClickListener) {
		if (container.getChildCount() == 0) {
			mInflater.inflate(R.layout.contact_detail_list_action, container);
		}
		ImageView actionView = (ImageView) container.getChildAt(0);
		// A recycled row may have had its actions hidden.
		container.setVisibility(View.VISIBLE);
		actionView.setVisibility(View.VISIBLE);
		Drawable drawable = AndroidUtil.getDrawable(resId);
		actionView.setImageDrawable(drawable);
		DrawableUtil.setDrawableColor(drawable, mColorCode);
		actionView.setOnClickListener(onActionClickListener);

		for (int i = 1;i < container.getChildCount();i++) {
			container.getChildAt(i).setVisibility(View.GONE);
		}
	}

	/**
	 * A null entry is ignored. Phone rows are dialled with the given action set; email and URL
	 * rows ignore the set and always compose or open.
	 */
	private void performAction(ContactEntry contactEntry, DialActionSet actionSet) {
		if (contactEntry == null) {
			return;
		}
		switch (contactEntry.type) {
			case TYPE_PHONE:
				Utils.performCallAction(contactEntry.data, actionSet, "contact_detail", null);
				break;
			case TYPE_EMAIL:
				sendEmail(contactEntry.data);
				break;
			case TYPE_URL:
				openUrl(contactEntry.data);
				break;
			default:
				break;
		}
	}

	/**
	 * URI rows take each entry's cUri rather than its display uri. The company block joins
	 * company, job title and department, leaving out the company when it equals the display name;
	 * for example, company "Acme" and job "Engineer" give the row "Acme\nEngineer".
	 */
	public ContactDetailAdapter(Context context, Contact contact) {
		super(context);
		mContactData = contact;
		mEntries = new ArrayList<>();
		for (Contact.Entry entry : mContactData.getPhones()) {
			mEntries.add(new ContactEntry(TYPE_PHONE, entry.cUri, entry.label));
		}
		for (Contact.Entry entry : mContactData.getEmails()) {
			mEntries.add(new ContactEntry(TYPE_EMAIL, entry.cUri, entry.label));
		}
		for (Contact.Entry entry : mContactData.getUrls()) {
			mEntries.add(new ContactEntry(TYPE_URL, entry.cUri, entry.label));
		}

		List<String> company = new ArrayList<>();
		List<String> misc = new ArrayList<>(2);
		String companyTitle = mContactData.getCompany();
		String companyJob = mContactData.getJobTitle();
		mContactData.getNickName();
		String departmentName = mContactData.getDepartment();
		if (!TextUtils.isEmpty(companyTitle) && !TextUtils.equals(companyTitle, mContactData.getDisplayName())) {
			company.add(companyTitle);
		}
		if (!TextUtils.isEmpty(companyJob)) {
			company.add(companyJob);
		}
		if (!TextUtils.isEmpty(departmentName)) {
			company.add(departmentName);
		}
		if (!TextUtils.isEmpty(mContactData.getNickName())) {
			misc.add(mContactData.getNickName());
		}
		if (!misc.isEmpty()) {
			String data = TextUtils.join("\n", misc);
			mEntries.add(new ContactEntry(TYPE_NICK_NAME, data, null));
		}
		if (!company.isEmpty()) {
			String data = TextUtils.join("\n", company);
			mEntries.add(new ContactEntry(TYPE_COMPANY, data, null));
		}

		if (!TextUtils.isEmpty(mContactData.getBirthday())) {
			mEntries.add(new ContactEntry(TYPE_BIRTHDAY, mContactData.getBirthday(), null));
		}
		if (!TextUtils.isEmpty(mContactData.getAddress())) {
			mEntries.add(new ContactEntry(TYPE_ADDRESS, mContactData.getAddress(), null));
		}
		if (!TextUtils.isEmpty(mContactData.getNotes())) {
			mEntries.add(new ContactEntry(TYPE_NOTES, mContactData.getNotes(), null));
		}

		// Both action lists are loaded once here and reused for every phone row bind.
		mItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActions);
		mSmartItemDialActions = Utils.loadDialActions(SoftphoneGuiContext.instance().contactDetailDialActionsSmart);
	}

	private ArrayList<DialAction> mSmartItemDialActions;
	private ArrayList<DialAction> mItemDialActions;

	/**
	 * Wraps one DialAction into a set and runs it, for URI-type entries only.
	 */
	private void performCallActionForNumber(DialAction dialAction, ContactEntry entry) {
		if (entry == null || !isUriType(entry)) {
			return;
		}
		performAction(entry, DialActionSet.dialActionSetForDialAction(dialAction));
	}

	/**
	 * Opens an ACTION_SENDTO composer with a bare "mailto:" and the address in EXTRA_EMAIL. It
	 * starts only if some activity resolves the intent; otherwise nothing happens.
	 */
	private void sendEmail(String uri) {
		if (uri == null) {
			return;
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { uri });
		Context context = AndroidUtil.getContext();
		if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(emailIntent);
		}
	}

	public void openUrl(String url) {
		if (url == null) {
			return;
		}
		if (url.indexOf(':') < 0) {
			url = "http://" + url;
		}
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Context context = AndroidUtil.getContext();
		// When no activity can handle the URL, the call does nothing.
		if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(browserIntent);
		}
	}

	@Override
	protected int getEntriesCount() {
		return mEntries.size();
	}

	@Override
	public EntryHolder onCreateEntryViewHolder(ViewGroup parent) {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View itemView = mInflater.inflate(R.layout.contact_detail_row, parent, false);
		return new EntryHolder(itemView);
	}

	/**
	 * Only phone, URL and email rows count as URI rows, which get actions and gestures.
	 */
	private boolean isUriType(ContactEntry entry) {
		switch (entry.type) {
			case TYPE_PHONE:
			case TYPE_URL:
			case TYPE_EMAIL:
				return true;
		}
		return false;
	}

	@Override
	protected void onBindEntryViewHolder(EntryHolder holder, int position) {
		ContactEntry entry = mEntries.get(position);
		// Assigned before binding, so gestures on a recycled row act on the new entry.
		holder.entry = entry;
		// A recycled row may show a smart contact's colour.
		holder.phoneNumber.setTextColor(holder.numberColors);
		if (isUriType(entry)) {
			bindUriHolder(entry, holder);
		} else {
			bindMiscHolder(entry, holder);
		}
		// A row ends a group when it is the last row or its type differs from the next row, and
		// starts one when it is the first row or its type differs from the previous row. Group
		// ends show the bottom divider, group starts the top one.
		boolean isLast = position == mEntries.size() - 1 || mEntries.get(position + 1).type != entry.type;
		boolean isFirst = position == 0 || mEntries.get(position - 1).type != entry.type;
		holder.topDivider.setVisibility(isFirst ? View.VISIBLE : View.GONE);
		holder.bottomDivider.setVisibility(isLast ? View.VISIBLE : View.GONE);

	}

}
