package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;

/**
 * The provisioned app's main screen. Opening it starts the app.
 */
public class HomeActivity extends Activity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Application.start();
		setContentView(R.layout.home);
	}
}
