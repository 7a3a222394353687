package cz.dorvezo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Exits the app: started on a task of its own that replaces the app's task, it finishes and
 * removes that task.
 */
public class ExitActivity extends Activity
{
	public static void invoke()
	{
		Intent intent = new Intent(AndroidUtil.getApplicationContext(), ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		AndroidUtil.getApplicationContext().startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 21)
			finishAndRemoveTask();
		else
			finish();
	}
}
