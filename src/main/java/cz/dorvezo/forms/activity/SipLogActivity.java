package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * The engine's SIP log, which the menu sends to the provider or saves to a file.
 */
public class SipLogActivity extends Activity
{
	private static final int MENU_SEND = Menu.FIRST;
	private static final int MENU_SAVE = Menu.FIRST + 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_log);
		((TextView) findViewById(R.id.sip_log)).setText(getFullText());
	}

	/**
	 * @return the log, oldest line first
	 */
	@NonNull
	public String getFullText()
	{
		return Instance.SipLog.getText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SEND, Menu.NONE, R.string.send);
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sending is the action state 2 of {@link ShareSaveSipLogActivity}, saving 4.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != MENU_SEND && item.getItemId() != MENU_SAVE)
			return super.onOptionsItemSelected(item);
		startActivity(new Intent(this, ShareSaveSipLogActivity.class).putExtra("action_state", item.getItemId() == MENU_SEND ? 2 : 4));
		return true;
	}
}
