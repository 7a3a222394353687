/*
 * Settings screen that switches automatic answering of web callback calls on or off and stores the
 * choice in GuiContext.webCallbackAutoAnswer. The switch can only be turned on while
 * checkPermissions holds; otherwise a persistent snackbar appears, the permission rows flash and
 * the switch is reset. Two PermissionView rows let the user grant the answer-calls permission on
 * Android 8 or later, or make the app the default dialer. onResume refreshes both rows after the
 * user returns from system screens. Below API 23 the activity finishes straight away.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.SwitchBar;

@TargetApi(Build.VERSION_CODES.M)
public class WebCallbackAutoAnswerActivity extends Activity implements SwitchBar.OnCheckedChangedListener, PermissionView.OnPermissionRequested, Permission.OnResult
{
	private static final Log LOG = new Log(WebCallbackAutoAnswerActivity.class);

	private SwitchBar mSwitchBar;
	private PermissionView mAnswerPermission;
	private PermissionView mDialerPermission;
	/**
	 * Non-null while the indefinite hint is on screen; showPermissionSnackbar checks it so a
	 * second snackbar is never stacked.
	 */
	private Snackbar mSnackbar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			LOG.fail("WebCallback auto answering not supported on API < 23");
			finish();
			return;
		}

		setContentView(R.layout.activity_webcallback_autoanswer);

		boolean autoAnswer = GuiContext.instance().webCallbackAutoAnswer.get();

		mSwitchBar = findViewById(R.id.switch_bar);
		mSwitchBar.setChecked(autoAnswer);
		mSwitchBar.setOnCheckedChangedListener(this);

		// When the option is saved as on but the permissions are now missing, only the hint is
		// shown and the stored value is left alone.
		if (autoAnswer && !checkPermissions())
		{
			showPermissionSnackbar();
		}

		TextView title = findViewById(R.id.permission_title);
		// Oreo and above show both permission rows, so the plural uses 2; otherwise it uses 1.
		int size = isOreoOrAbove() ? 2 : 1;
		title.setText(getResources().getQuantityText(R.plurals.form_required_permissions, size));

		TextView permissionsInfo = findViewById(R.id.permissions_info);
		permissionsInfo.setText(getString(isOreoOrAbove() ?
			R.string.form_controls_web_callback_auto_answer_oreo :
			R.string.form_controls_web_callback_auto_answer_marshmallow));

		mAnswerPermission = findViewById(R.id.answer_call);
		// The answer row is made visible and clickable only on Oreo or later.
		if (isOreoOrAbove()) {
			mAnswerPermission.setVisibility(View.VISIBLE);
			mAnswerPermission.setOnPermissionRequested(this);
		}

		mDialerPermission = findViewById(R.id.dialer);
		mDialerPermission.setOnPermissionRequested(this);

		setRippleBackground(mDialerPermission);
		// Both rows get the ripple that highlightView later casts their background to, so this
		// must run before any highlight.
		setRippleBackground(mAnswerPermission);
	}

	@Override
	public void onCheckedChanged(boolean isChecked) {
		// A refused attempt to turn the switch on resets it and never stores true.
		if (isChecked && !checkPermissions()) {

			showPermissionSnackbar();
			highlightView(mAnswerPermission);
			highlightView(mDialerPermission);
			mSwitchBar.setChecked(false);
			return;
		}

		// Turning the switch off is always allowed, and it also clears the hint.
		if (mSnackbar != null) {
			mSnackbar.dismiss();
			mSnackbar = null;
		}

		GuiContext.instance().webCallbackAutoAnswer.set(isChecked);
	}

	/**
	 * Static so it can be used without this screen. Below Oreo, only being the call app satisfies
	 * it.
	 */
	public static boolean checkPermissions() {
		return AndroidUtil.isCallApp() ||
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
			AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS));
	}

	public void showPermissionSnackbar() {
		if (mSnackbar != null)
		{
			return;
		}

		mSnackbar = Snackbar.make(getContentView(), R.string.form_controls_web_callback_auto_answer_snackbar, Snackbar.LENGTH_INDEFINITE);
		ViewUtil.applyFontToSnackbar(mSnackbar);
		mSnackbar.show();
		// The background colour is applied to the snackbar's view after it is shown.
		mSnackbar.getView().setBackgroundColor(getColor(R.color.permission_snackbar));
	}

	@Override
	public void onPermissionRequested(@NonNull PermissionView view)
	{
		if (view == mAnswerPermission && isOreoOrAbove()) {
			Permission.fromStrings(Manifest.permission.ANSWER_PHONE_CALLS)
				.request(this);
		} else if (view == mDialerPermission) {
			// The dialer row opens the default-dialer change; its result is picked up in onResume,
			// not in onPermission.
			GsmCallUtil.requestDialerPackageChange();
		}
	}

	@Override
	public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {

		if (status == Permission.Status.Granted) {
			// only the answer-calls permission is requested through this callback
			mAnswerPermission.adjustForPermissionState(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isOreoOrAbove())
		{
			// Row states are re-read on every resume, because grants can happen outside this
			// activity.
			mAnswerPermission.adjustForPermissionState(AndroidUtil.checkPermission(Manifest.permission.ANSWER_PHONE_CALLS));
		}
		mDialerPermission.adjustForPermissionState(AndroidUtil.isCallApp());
	}

	private boolean isOreoOrAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private void setRippleBackground(View view)
	{
		// The ripple has no content or mask layer, and its radius is 40 dp.
		RippleDrawable d = new RippleDrawable(ColorStateList.valueOf(getColor(R.color.secondary_text_color)), null, null);
		d.setRadius(Units.dp(40));
		view.setBackground(d);
	}

	private void highlightView(View view)
	{
		// Setting the pressed state starts the ripple, and 200 ms later only the enabled state is
		// restored, so the row flashes once.
		RippleDrawable background = (RippleDrawable) view.getBackground();

		int[] disabledState = {android.R.attr.state_enabled};
		int[] enabledState = {android.R.attr.state_enabled, android.R.attr.state_pressed};

		background.setState(enabledState);
		AndroidUtil.handler.postDelayed(() -> background.setState(disabledState), 200);
	}

	@MainThread
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
