package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * A number-rewriting screen: the content that the subclass creates, and a Save item that keeps
 * the changes and closes the screen.
 */
public abstract class RewritingBase extends Activity
{
	/** a rule row's height, in pixels */
	static final int ROW_HEIGHT = Units.dp(56);
	/** a rule row's text size, in pixels */
	static final float TEXT_SMALL_SIZE = Units.dp(14);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(createContent());
	}

	protected abstract View createContent();

	/**
	 * Closes the screen; the subclass keeps its changes first.
	 */
	protected void saveAndClose()
	{
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, R.id.save, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.save)
			return super.onOptionsItemSelected(item);
		saveAndClose();
		return true;
	}
}
