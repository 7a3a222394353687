package cz.dorvezo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.ActivityList;

/**
 * Base of the app's activities. Each one reports its state (created, started, resumed) to the
 * list of activities, which makes the topmost one the current context and tells the engine
 * whether the app is in the foreground. Views are inflated through {@link LayoutInflaterFactory}.
 */
@MainThread
public class Activity extends AppCompatActivity implements ActivityList.Interface
{
	@Nullable private static ActivityList sActivities;
	@Nullable private static Context sActivitiesOwner;

	@NonNull private Instance.State mState = Instance.State.None;

	/**
	 * @return the list of the running application's activities
	 */
	@NonNull
	private static ActivityList getActivities()
	{
		Context application = AndroidUtil.getApplicationContext();
		if (sActivities == null || sActivitiesOwner != application)
		{
			sActivities = new ActivityList();
			sActivitiesOwner = application;
		}
		return sActivities;
	}

	/**
	 * Finishes every activity of the app.
	 */
	public static void finishAll()
	{
		getActivities().finishAll();
	}

	/**
	 * Reports the state of the app's activities to the engine.
	 */
	public static void updateApplicationLifecycle()
	{
		getActivities().post();
	}

	@Nullable
	public static Activity getLast()
	{
		return getActivities().getLast(Activity.class);
	}

	@Nullable
	public static <T extends android.app.Activity> T getLast(@NonNull Class<T> cls)
	{
		return getActivities().getLast(cls);
	}

	@NonNull
	@Override
	public Instance.State getState()
	{
		return mState;
	}

	private void setState(@NonNull Instance.State state)
	{
		mState = state;
		getActivities().update(this);
	}

	/**
	 * @return the view that holds the activity's content
	 */
	@NonNull
	public View getContentView()
	{
		return findViewById(android.R.id.content);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (!Permission.onRequestPermissionsResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Installed before AppCompat's own factory, which it hands views on to.
		LayoutInflaterFactory.create(this);
		super.onCreate(savedInstanceState);
		setState(Instance.State.Background);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		setState(Instance.State.Inactive);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setState(Instance.State.Active);
	}

	@Override
	protected void onPause()
	{
		setState(Instance.State.Inactive);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		setState(Instance.State.Background);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		setState(Instance.State.None);
		super.onDestroy();
	}
}
