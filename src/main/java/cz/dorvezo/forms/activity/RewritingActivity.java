/*
 * Lists the rules of a rewriting set and edits them on another screen, which gets the whole set as
 * XML text and returns it. The set lives in mRewriting. It is rebuilt from the returned text after
 * each edit, and showRules redraws the rows from it. Only saveAndClose writes it to the engine's
 * setting.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Units;

/**
 * The number-rewriting rules: a tap on a rule opens it in {@link RewritingAddRuleActivity}, its
 * context menu deletes it, and the add button makes a new one. Save keeps the set in the engine's
 * settings.
 */
public class RewritingActivity extends RewritingBase
{
	private static final String DATA = "INTENT_EXTRA_REWRITING_DATA";
	/** the rules of every number dialled: all conditions and actions are offered */
	private static final int TYPE = 2;

	private NRewriting mRewriting;
	private LinearLayout mRules;
	private int mContextRule;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Saved state is read before the setting, so edits not yet saved survive a recreation of
		// the screen.
		mRewriting = new NRewriting(savedInstanceState != null ? savedInstanceState.getString(DATA) : Instance.preferences.numberRewriting.get());
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra(PreferencesActivity.LABEL) != null)
			setTitle(getIntent().getStringExtra(PreferencesActivity.LABEL));
		// This must run after super.onCreate, because mRules is made by createContent there.
		showRules();
	}

	@Override
	protected View createContent()
	{
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		mRules = new LinearLayout(this);
		mRules.setOrientation(LinearLayout.VERTICAL);
		content.addView(mRules);
		Button add = new Button(this);
		add.setText(R.string.rewriting_add_rule);
		add.setOnClickListener(v -> edit(-1));
		content.addView(add);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		return scroll;
	}

	private void showRules()
	{
		mRules.removeAllViews();
		// An empty set shows one row that has no tag or listener, so it gets no context menu.
		if (mRewriting.getRuleCount() == 0)
			addRow(getString(R.string.rewriting_no_rules));
		for (int i = 0; i < mRewriting.getRuleCount(); i++)
		{
			Rule rule = mRewriting.getRuleAt(i);
			// Rows are numbered from 1. For example, the first rule with 2 conditions and 1 action
			// formats with 1, 2, 1.
			TextView row = addRow(getString(R.string.rewriting_rule, i + 1, rule.getConditions().size(), rule.getActions().size()));
			final int index = i;
			row.setOnClickListener(v -> edit(index));
			// The tag carries the index to onCreateContextMenu, which receives only the view.
			row.setTag(index);
			registerForContextMenu(row);
		}
	}

	private TextView addRow(String text)
	{
		TextView row = new TextView(this);
		row.setText(text);
		row.setMinHeight(ROW_HEIGHT);
		row.setPadding(Units.dp(16), Units.dp(16), Units.dp(16), Units.dp(16));
		mRules.addView(row);
		return row;
	}

	/**
	 * @param rule the index of the rule, -1 for a new one
	 */
	private void edit(int rule)
	{
		// The editor gets the whole set and the rule's index in "edit_rule", and its result
		// replaces the set.
		startActivityForResult(new Intent(this, RewritingAddRuleActivity.class).putExtra("INTENT_EXTRA_REWRITING_TYPE", TYPE)
				.putExtra(DATA, mRewriting.getRules().toString()).putExtra("edit_rule", rule), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit, or one without data, leaves the set as it was.
		if (resultCode != RESULT_OK || data == null)
			return;
		// The returned text replaces the whole set, and the rows are rebuilt so their indexes
		// match its order.
		mRewriting = new NRewriting(data.getStringExtra(DATA));
		showRules();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The index is kept because onContextItemSelected receives only the menu item.
		mContextRule = (Integer) v.getTag();
		getMenuInflater().inflate(R.menu.number_rewriting, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.menu_nrewrite_delete)
			return super.onContextItemSelected(item);
		// Removing a rule shifts the later rules down by one, so the rows and their tags must be
		// rebuilt.
		mRewriting.removeRule(mContextRule);
		showRules();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This is the same text that onCreate reads back.
		outState.putString(DATA, mRewriting.getRules().toString());
	}

	@Override
	protected void saveAndClose()
	{
		// The engine's setting is written before the base class closes the screen.
		Instance.preferences.numberRewriting.set(mRewriting.getRules().toString());
		super.saveAndClose();
	}
}
