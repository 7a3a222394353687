package cz.dorvezo.softphone.content;

import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.HomeActivity;

/**
 * Java callback for URL commands; opens the home screen on a requested tab.
 */
public class UrlCommandProcessorJavaAppInterface
{
	public void showTabWithId(String id)
	{
		// NEW_TASK is required when starting from a non-activity context. The extra key and action
		// string must match what HomeActivity expects.
		Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(HomeActivity.EXTRA_TAB_ID, id);
		intent.setAction(HomeActivity.ACTION_SHOW_TAB);
		AndroidUtil.getContext().startActivity(intent);
	}
}
