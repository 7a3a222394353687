/*
 * Runs the first-start wizard: a fixed-order list of pages (agreement, microphone, phone,
 * contacts, optionally default dialer and battery optimization), each kept only while it still
 * needs showing or was already seen. onCreate builds the list in mFragments, which the inner
 * PagerAdapter reads directly, so the activity and adapter share one page order. The Next button
 * asks the current page's onAgree and then calls next, and the last page ends in finishWizard,
 * which stores the done marker and returns RESULT_OK. Permission and dialer results either advance
 * or show a clarification dialog, which is postponed while the activity is paused.
 */
package cz.dorvezo.softphone.wizard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Welcome wizard is used to verify user about application's privacy policies
 * and to ask for required permissions.
 *
 * The activity has pages which are shown here : {@link cz.dorvezo.softphone.widget.ViewPager}
 *
 * Each page has fragment which is derived from {@link WizardFragment}
 *
 * The bottom of the activity contains button which shows answer (Next OK Allow etc.)
 * and the contents of the button is controlled by {@link WizardFragment#getNextButtonText()}
 *
 * {@link EulaFragmentBase} can be created by shared library
 * {@link MicrophonePermissionFragment} asks for microphone permission
 * {@link PhonePermissionFragment} asks for telephone/call permission
 * {@link ContactsPermissionFragment} asks for contacts permission
 * {@link DialerPermissionFragment} asks user to set the app as default dialer
 */
public class WelcomeWizardActivity extends SoftphoneActivity implements ViewPager.OnPageChangeListener, ClarificationDialog.Listener
{
	@SuppressWarnings({"WeakerAccess", "unused"})
	private static final Log LOG = new Log(WelcomeWizardActivity.class);
	/**
	 * Written to wizardDone by finishWizard; onCreate skips the whole wizard only when the stored
	 * value is at least this and an account exists.
	 */
	public static final int PERMISSION_CONST = 20180926;

	/**
	 * Page order is list order; PagerAdapter reads and edits this same list, and removal and
	 * lookup go by instance identity.
	 */
	private ArrayList<WizardFragment> mFragments = new ArrayList<>();

	private EulaFragmentBase mEulaFragment;
	private ContactsPermissionFragment mContactsFragment;
	private PhonePermissionFragment mPhoneFragment;
	private MicrophonePermissionFragment mMicrophoneFragment;
	private DialerPermissionFragment mDialerFragment;
	private IgnoreBatteryOptimizationFragment mIgnoreBatteryOptimizationFragment;

	private cz.dorvezo.softphone.widget.ViewPager mViewPager;
	public static final int REQUEST_CODE_PHONE = 1;
	public static final int REQUEST_CODE_CONTACTS = 2;
	public static final int REQUEST_CODE_MICROPHONE = 3;

	private static final String STATE_POSITION = "position";

	/**
	 * Set in onPause and cleared in onResumeFragments; while true, showClarificationDialog stores
	 * its arguments in the next three fields instead of showing the dialog.
	 */
	boolean mIsStateSaved = false;
	boolean mIsShowDialogPending = false;
	boolean mIsProhibited = false;
	int mRequestCode;
	private PagerAdapter mPagerAdapter;

	/**
	 * Stays -1 until onCreate picks a valid page; onRequestPermissionsResult uses it to find the
	 * page that asked.
	 */
	private int mCurrentPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Instance.Registration.getAccountCount() > 0 && SoftphoneGuiContext.instance().wizardDone.get() >= PERMISSION_CONST)
		{
			finishWizard();
			return;
		}
		setContentView(R.layout.wizard_activity);
		mViewPager = findViewById(R.id.pager);

		// disable swiping between pages
		mViewPager.setSwipingEnabled(false);

		mButtonNext = findViewById(R.id.next);
		mButtonNext.setOnClickListener(v -> onNextPressed());

		initFragments();
		// With no pages the get(position) call in onPageSelected would throw, so the wizard ends
		// at once.
		if (mFragments.isEmpty())
		{
			finishWizard();
			return;
		}

		// initialize position
		if (savedInstanceState == null)
			mCurrentPosition = 0;
		else
		{
			// The saved index may point past a shorter list, because pages drop out once they are
			// no longer needed; for example, a saved 3 with two pages becomes 0.
			mCurrentPosition = savedInstanceState.getInt(STATE_POSITION, 0);
			if (mCurrentPosition < 0 || mCurrentPosition >= mFragments.size())
				mCurrentPosition = 0;
		}

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(mPagerAdapter);
		// The pager's own saved state is not restored; the position comes only from
		// STATE_POSITION.
		mViewPager.setSaveEnabled(false);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.getAdapter().notifyDataSetChanged();
		// A limit equal to the page count keeps every page's fragment alive instead of recreating
		// it on navigation.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

		mViewPager.setCurrentItem(mCurrentPosition);
		// Called directly so the button text and wasShown flag are set for the first page even if
		// setCurrentItem reports no change.
		onPageSelected(mCurrentPosition);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The user may have granted a permission in system settings while away, so pages that no
		// longer apply are dropped here.
		refreshFragmentsList();
	}

	private void initFragments()
	{
		mFragments.clear();

		if (!GuiContext.instance().eulaAgreed.get())
		{
			mEulaFragment = SoftphoneGuiContext.instance().createEulaFragment();
			if (mEulaFragment != null)
			{
				addFragment(mEulaFragment);
			}
			else
			{
				// With no agreement page available, agreement is recorded as given and the page is
				// skipped.
				GuiContext.instance().eulaAgreed.set(true);
				GuiContext.instance().eulaProcessed();
			}
		}

		if (mMicrophoneFragment == null)
			mMicrophoneFragment = new MicrophonePermissionFragment();
		addFragment(mMicrophoneFragment);

		if (mPhoneFragment == null)
			mPhoneFragment = new PhonePermissionFragment();
		addFragment(mPhoneFragment);

		if (mContactsFragment == null)
			mContactsFragment = new ContactsPermissionFragment();
		addFragment(mContactsFragment);

		if (SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get())
		{
			if (mDialerFragment == null)
				mDialerFragment = new DialerPermissionFragment();
			addFragment(mDialerFragment);
		}

		if (mIgnoreBatteryOptimizationFragment == null)
			mIgnoreBatteryOptimizationFragment = new IgnoreBatteryOptimizationFragment();

		// The page is created every time but added only when needed; addFragment checks
		// showFragment as well.
		if (mIgnoreBatteryOptimizationFragment.shouldBeShown())
		{
			addFragment(mIgnoreBatteryOptimizationFragment);
		}
	}

	/**
	 * If any fragment should not be shown anymore, remove it
	 *
	 * Some fragments can become obsolete - i.e. once they were created, they
	 * should be shown; but some time later user might go directly to the settings and
	 * assign the permission. In such case, calling {@link WizardFragment#shouldBeShown()}
	 * could return false then.
	 */
	private void refreshFragmentsList()
	{
		// Removal is collected first because removing from mFragments while iterating it would
		// throw ConcurrentModificationException.
		ArrayList<WizardFragment> toRemove = new ArrayList<>();
		for (WizardFragment fragment: mFragments)
		{
			if (!fragment.showFragment())
			{
				toRemove.add(fragment);
			}
		}
		if (!toRemove.isEmpty())
		{
			for (WizardFragment fragment : toRemove)
			{
				mPagerAdapter.removeFragment(fragment);
			}
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	private boolean addFragment(@NonNull WizardFragment toAdd)
	{
		// showFragment is shouldBeShown or wasShown, so a page the user already saw stays even
		// after its permission is granted.
		if(!toAdd.showFragment())
			return false;
		mFragments.add(toAdd);
		return true;
	}

	private void finishWizard()
	{
		SoftphoneGuiContext.instance().wizardDone.set(PERMISSION_CONST);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// super is never called, so Back on the first page does nothing and cannot close the
		// wizard.
		if (mViewPager.getCurrentItem() > 0)
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
	}

	private void onNextPressed() {
		// When onAgree returns false the page stays, and advancing can then happen from a result
		// callback below instead.
		if(mFragments.get(mViewPager.getCurrentItem()).onAgree()) {
			next();
		}
	}

	public void next()
	{
		// Reaching the last index finishes; with four pages, index 3 is at least 3, so
		// finishWizard runs.
		if (mViewPager.getCurrentItem() >= mFragments.size() - 1)
			finishWizard();
		else
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
	}

	private Button mButtonNext;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_PHONE || requestCode == REQUEST_CODE_CONTACTS || requestCode == REQUEST_CODE_MICROPHONE)
		{
			// A request can be interrupted, delivering empty arrays; nothing is decided then.
			if (permissions.length == 0)
				return;

			boolean allPermissionGranted = true;
			String firstProhibitedPermission = permissions[0];
			// Bounded by both arrays and stops at the first refusal; if grantResults is shorter,
			// the unmatched permissions count as granted.
			for(int i = 0; i < grantResults.length && i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					allPermissionGranted = false;
					firstProhibitedPermission = permissions[i];
					break;
				}
			}
			if (allPermissionGranted)
			{
				if (requestCode == REQUEST_CODE_CONTACTS)
				{
					Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
				}
				// Advances only if the page no longer needs showing, so a page still missing
				// another permission stays put.
				if (!mFragments.get(mCurrentPosition).shouldBeShown())
				{
					next();
				}
			}
			else
			{
				// After a refusal, false from shouldShowRequestPermissionRationale means no
				// further prompt will appear, so the dialog is shown in its prohibited form.
				// Before API 23 the non-prohibited form is always used.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					!shouldShowRequestPermissionRationale(firstProhibitedPermission))
				{
					// permanently denied
					showClarificationDialog(true, requestCode);
				}
				else
				{
					showClarificationDialog(false, requestCode);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// request for becoming the default dialer
		if (requestCode == GsmCallUtil.REQUEST_CODE_CHANGE_DIALER)
		{
			if (resultCode == RESULT_OK)
			{
				next();
			}
			else
			{
				// A declined dialer request still moves on when the page no longer needs showing.
				if (mDialerFragment.shouldBeShown())
				{
					showClarificationDialog(false, requestCode);
				}
				else
				{
					next();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it is checked against the rebuilt page list.
		outState.putInt(STATE_POSITION, mCurrentPosition);
	}

	// OnPageChangeListener
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// no-op
	}

	@Override
	public void onPageSelected(int position)
	{
		mCurrentPosition = position;
		mButtonNext.setText(mFragments.get(position).getNextButtonText());
		// Marking the page seen keeps it in the list through later refreshFragmentsList calls.
		mFragments.get(position).setWasShown(true);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// no-op
	}

	public void showClarificationDialog(boolean isProhibited, int requestCode)
	{
		// Showing a DialogFragment after state is saved throws IllegalStateException, so the
		// request is queued until onResumeFragments.
		if (mIsStateSaved)
		{
			mIsShowDialogPending = true;
			mIsProhibited = isProhibited;
			mRequestCode = requestCode;
		}
		else
		{
			ClarificationDialog dlg = ClarificationDialog.newInstance(isProhibited, requestCode);
			dlg.show(getSupportFragmentManager(), "clarification");

		}
	}

	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		mIsStateSaved = false;
		if (mIsShowDialogPending)
		{
			mIsShowDialogPending = false;
			// Fragment transactions are allowed again here, so the queued dialog is shown with the
			// stored arguments.
			showClarificationDialog(mIsProhibited, mRequestCode);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mIsStateSaved = true;
	}

	@Override
	public void onClarificationContinue()
	{
		// Continuing from the dialog skips the current page without its permission.
		next();
	}

	@Override
	public void onClarificationRetry()
	{
		// no-op
	}

	@Override
	public void onClarificationSettings()
	{
		// On return, onResume runs refreshFragmentsList, which drops the page if the permission
		// was granted there.
		Util.showAppSettings();
	}

	/**
	 * PagerAdapter which holds list of fragments and can add and remove from this list
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		public PagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		@NonNull
		public Fragment getItem(int position)
		{
			// In right-to-left layout positions are mirrored; with five pages position 0 maps to
			// index 4.
			return mFragments.get(getRtlPosition(position));
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			int index = mFragments.indexOf(object);
			// POSITION_NONE makes the pager discard a removed page; other pages report their list
			// index.
			return (index < 0) ? POSITION_NONE : index;
		}

		@Override
		public int getCount()
		{
			return mFragments.size();
		}

		@NonNull
		public Tab getTab(int position)
		{
			Tab ret = Tab.forPosition(position);
			if (ret == null)
				throw new IndexOutOfBoundsException(String.format(Locale.ROOT, "Wrong tab #%d of %d", position, mFragments.size()));
			return ret;
		}


		public void removeFragment(@NonNull WizardFragment toRemove)
		{
			mFragments.remove(toRemove);
			notifyDataSetChanged();
		}

		public void addFragment(@NonNull WizardFragment toAdd)
		{
			addFragment(mFragments.size(), toAdd);
		}

		public void addFragment(int index, @NonNull WizardFragment toAdd)
		{
			// Adding an already present page leaves the list unchanged, but the pager is still
			// notified.
			if (!mFragments.contains(toAdd))
				mFragments.add(index, toAdd);
			notifyDataSetChanged();
		}

		private int getRtlPosition(int position)
		{
			if (ViewUtil.API.isRtl(getContentView()))
				return mFragments.size() - 1 - position;
			return position;
		}
	}
}
