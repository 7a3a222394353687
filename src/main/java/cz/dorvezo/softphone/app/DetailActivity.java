package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

/**
 * Abstract class hierarchical activities of the application, which are started
 * from the activities from the top of hierarchy (fragments).
 * 
 * Features: 
 * - own toolbar with back navigation and right-side menu with
 * add contact menu item
 * - recycler view containing a header and the entries
 * 
 * <p> Derived classes has to implement ways how to load proper detail info
 * (typically based on the data loaded from intent extras) and how the 
 * particular entry should be rendered. 
 * 
 *
 */
public abstract class DetailActivity extends SoftphoneActivity implements
		Toolbar.OnMenuItemClickListener {
	/**
	 * Menu item ids; this class only adds and handles MENU_ADD.
	 */
	public static final int MENU_EDIT = 0;
	public static final int MENU_DELETE = 1;
	public static final int MENU_ADD = 2;
	public static final int MENU_INVITE = 3;

	/**
	 * Request codes for startActivityForResult; the add-contact action uses REQUEST_ADD.
	 */
	public static final int REQUEST_EDIT = 1001;
	public static final int REQUEST_ADD = 1002;

	/** Logger */
	private static final Log LOG = new Log(DetailActivity.class);
	private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;

	private DetailInfo mDetailInfo;


	DetailActivityAdapter mAdapter;
	private LayoutInflater mInflater;
	private Toolbar mToolbar;

	public DetailInfo getDetailInfo() {
		return mDetailInfo;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public DetailActivityAdapter getAdapter() {
		return mAdapter;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity);
		// try to load DetailInfo, check if loading was OK and use it
		// enable/disable/hide ui accordingly
		mDetailInfo = loadDetailInfo();

		// Nothing below can be built without detail info; the return keeps onCreate from using
		// null fields after finish().
		if (mDetailInfo == null) {
			AndroidUtil.toast(true, R.string.contact_invalid);
			finish();
			return;
		}

		mInflater = LayoutInflater.from(this);
		// The toolbar must be assigned before setupNavigationIcon and initializeMenu, which both
		// use it and mDetailInfo.
		mToolbar = findViewById(R.id.toolbar);
		mToolbar.setOnMenuItemClickListener(this);
		setupNavigationIcon();

		initializeMenu();

		final LinearLayout headerView = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.detail_activity_header, null, false);
		// The header is inflated without a parent; the adapter gives it RecyclerView layout params
		// when it creates the holder.
		initializeHeader(headerView);

		RecyclerView recyclerView = findViewById(R.id.info_listview);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getApplicationContext());
		// createAdapter runs after mDetailInfo is set, so subclasses may read it. The header is
		// set before setAdapter so the first bind already has it.
		mAdapter = createAdapter();
		mAdapter.setHeaderView(headerView);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setNestedScrollingEnabled(true);

		invalidateOptionsMenu();
	}

	/**
	 * Setup header view content for the recycler view
	 * 
	 * @param headerViewGroup
	 */
	protected void initializeHeader(ViewGroup headerViewGroup) {
		Drawable photoDrawable = mDetailInfo.getPhotoDrawable();
		// A ContactDrawable gets the circle layout. Any other drawable gets the rectangular
		// layout, and its texts are turned white.
		boolean isContactDrawable = photoDrawable instanceof ContactDrawable;
		int res = isContactDrawable ?
				R.layout.detail_activity_header_avatar_circle :
				R.layout.detail_activity_header_avatar_rect;

		View headerView = mInflater.inflate(res, null);

		ImageView avatar = (ImageView) headerView
				.findViewById(R.id.contact_avatar);
		TextView name = headerView.findViewById(R.id.contact_name);
		name.setText(getDetailInfo().getDisplayName());
		avatar.setImageDrawable(photoDrawable);


		// Index 0 puts the avatar and name ahead of any views already in the header group.
		headerViewGroup.addView(headerView, 0);

		if (!isContactDrawable){
			setTextColorRecursively(headerView, Color.WHITE);
		}
	}

	protected void performCallAction(Contact.Entry entry, DialActionSet das) {
		// A null entry is logged and the action is dropped.
		if (entry == null) {
			LOG.fail("Cannot perform action with null entry!");
			return;
		}
		Utils.performCallAction(entry.cUri, das,
				"detail_activity", null);
	}

	/**
	 * Specify behaviour of navigation icon on toolbar
	 */
	protected void setupNavigationIcon() {
		mToolbar.setNavigationIcon(BACK_ICON);
		mToolbar.setNavigationContentDescription(AndroidUtil.getString(R.string.lbl_close));
		mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);
		Utils.setupTooltipForCloseIcon(mToolbar);
	}

	/** Navigate up on the toolbar - default behavior; override as needed */
	private View.OnClickListener mToolNavigationOnClickListener = view -> onBackPressed();


	protected void initializeMenu() {
		// Clearing first keeps repeated calls from adding MENU_ADD twice.
		mToolbar.getMenu().clear();
		// NOTE: you don't have to manually inflate a menu here - that can be
		// done by the
		// toolbar.inflateMenu method in activity's onCreate method

		if (mDetailInfo.getContact().isFake() && ContactsFragment.isAddressBookEnabled()) {
			// fake contact, present menu option to add
			MenuItem item = mToolbar.getMenu().add(0, MENU_ADD, 0, "");
			// Icon and title both come from the theme key "@contact_add".
			item.setIcon(Theme.getDrawable("@contact_add"));
			item.setTitle(Theme.getString("@contact_add"));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			// The font is applied after the item is added, so the new item is included.
			ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
		}
	}

	/**
	 * Invoked by the system when a menu item is clicked; we will assign the handler as {@link #onMenuItemClick(MenuItem)}
	 * of the Toolbar object
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			// Only MENU_ADD is handled; other ids return false and are left for other handlers.
			case MENU_ADD: {
				String displayName = mDetailInfo.getDisplayName();
				Intent intent = Utils.getIntentToInsertContact(displayName);
				startActivityForResult(intent, REQUEST_ADD);
				return true;
			}
		}
		return false;
	}


	/**
	 * Utility method to recursively set text color; works for TextView
	 * subclasses - use it where you want flexible color but cannot use
	 * TextAppearance.Theme due to AppCompat wrappers providing default colors
	 * to anything; note that ViewGroups with background set won't be highlighted
	 */
	public void setTextColorRecursively(View view, @ColorInt int color) {
		if (view instanceof TextView) {

			if (view.getId() == R.id.contact_label){
				// The contact_label background must be a GradientDrawable, or this cast throws.
				GradientDrawable background = (GradientDrawable)view.getBackground();
				Drawable.ConstantState state = background.getConstantState();
				// mutate() on a new drawable from the constant state keeps the stroke change from
				// reaching other views that share that state.
				GradientDrawable newDrawable = (GradientDrawable) state.newDrawable(AndroidUtil.getResources()).mutate();
				newDrawable.setStroke(Units.dp(1), color);
				view.setBackground(newDrawable);
			}
			((TextView) view).setTextColor(color);
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				setTextColorRecursively(child, color);
			}
		}
	}

	protected Contact getContact() {
		return getDetailInfo().getContact();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Load the DetailInfo object and proceed to load and show ui according to
	 * content of DetailInfo.
	 * 
	 * @return {@code DetailInfo} object on success or null in failure case
	 */
	protected abstract DetailInfo loadDetailInfo();

	/**
	 * Create and return adapter to be used in the {@code RecyclerView} of the
	 * layout
	 * 
	 * @return
	 */
	protected abstract DetailActivityAdapter createAdapter();

	/**
	 * This is a non-static inner class, so it can use the activity's getResources() and
	 * mDetailInfo.
	 */
	abstract public class DetailInfo {
		@Nullable
		private Contact mContact;

		@Nullable
		public Contact getContact() {
			return mContact;
		}

		public DetailInfo(@Nullable Contact contact) {
			mContact = contact;
		}

		/**
		 * Get contact avatar; returns complex rendered drawable if required
		 * and default avatar drawable if no avatar provided
		 */
		public Drawable getPhotoDrawable() {
			if (hasAvatar()) {
				Pair<Integer, Integer> dimen = getAvatarSize();
				if (dimen != null) {
					Bitmap bitmap = getAvatarBitmap();
					// The plain bitmap is used only when it is wider than the screen and taller
					// than the header avatar height. With a 1080 px screen and a 300 px avatar
					// height, a 2000x1500 photo stays plain; a 2000x200 one gets ContactDrawable.
					if (dimen.first > AndroidUtil.getScreenWidth() && dimen.second > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)) {
						return new BitmapDrawable(getResources(), bitmap);
					} else {
						return ContactDrawable.getImageForContact(bitmap);
					}
				}
			}
			// With no avatar, or a null size, the default avatar is shown.
			return getDefautPhotoDrawable();
		}

		private Drawable getDefautPhotoDrawable() {
			// This reads the contact through the activity's mDetailInfo, not this object, so that
			// field must already be assigned.
			return DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
		}


		public abstract boolean hasAvatar();

		public abstract String getDisplayName();

		public abstract Pair<Integer, Integer> getAvatarSize();

		public abstract Bitmap getAvatarBitmap();


	}

	public class ContactDetailInfo extends DetailInfo {
		public ContactDetailInfo(Contact contact) {
			super(contact);
		}

		@Override
		public boolean hasAvatar() {
			// Having an avatar is judged only by whether a large photo path exists.
			return getContact().getLargePhotoPath() != null;
		}

		@Override
		public String getDisplayName() {
			return getContact().getDisplayName();
		}


		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			return DrawableUtil.getAvatarSize(getContact().getContactId(), true);
		}

		@Override
		public Bitmap getAvatarBitmap() {
			return DrawableUtil.getContactPhoto(getContact().getContactId(), true);
		}

	}

	public class QuickdialDetailInfo extends DetailInfo {
		private QuickDialItem mQuickDialItem;

		public QuickdialDetailInfo(QuickDialItem item) {
			// The quick dial item is wrapped in a contact created from its name and uri, with null
			// as the first argument.
			super(Contact.create(null, item.getDisplayName(), item.getUri()));
			mQuickDialItem = item;
		}

		@Override
		public boolean hasAvatar() {
			return mQuickDialItem.getFileId() != null;
		}

		@Override
		public String getDisplayName() {
			return mQuickDialItem.getDisplayName();
		}

		@Override
		public Pair<Integer, Integer> getAvatarSize() {
			String photoPath = mQuickDialItem.getFileId();
			// An empty file id gives a null size even though hasAvatar is true for it, so
			// getPhotoDrawable falls back to the default avatar.
			if (TextUtils.isEmpty(photoPath)) return null;
			else return DrawableUtil.getImageSize(new File(photoPath));
		}

		@Override
		public Bitmap getAvatarBitmap() {
			return QuickDialUtil.loadLargePhoto(AndroidUtil.getContext(), mQuickDialItem);
		}
	}






}
