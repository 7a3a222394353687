/*
 * Tests of RewritingAddRuleActivity, which edits one rule inside a rule set that comes in the
 * intent as XML. open() passes the set and the rule's index, where -1 adds a new rule. pick()
 * opens a button's add dialog and clicks one type in it. type() fills in a row's parameter. save()
 * presses save, checks RESULT_OK and parses the rule set that the activity returns. The tests
 * check where new and edited rules land in the set, that an edit survives the screen being
 * recreated, and that the add dialog hides condition types that can no longer be added.
 */
package cz.dorvezo.forms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.app.Provisioned;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.gui.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewritingAddRuleActivityTest
{
	/**
	 * A one-rule starting set, so a new rule is expected at index 1, after the 911 rule.
	 */
	private static final String RULES = "<rewriting><rule><condition type=\"3\">911</condition><action type=\"4\"/></rule></rewriting>";

	@Before
	public void setUp() throws Exception
	{
		Provisioned.start("");
	}

	private static RewritingAddRuleActivity open(String rules, int index)
	{
		return Robolectric.buildActivity(RewritingAddRuleActivity.class, new Intent()
				.putExtra("INTENT_EXTRA_REWRITING_TYPE", 0)
				.putExtra("INTENT_EXTRA_REWRITING_DATA", rules)
				.putExtra("edit_rule", index)).setup().get();
	}

	/**
	 * Picks a type in the add dialog that the button opens.
	 */
	private static Dialog pick(RewritingAddRuleActivity activity, int button, int type)
	{
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The type is clicked inside the dialog, and the dialog is returned so a test can inspect
		// which other types it still offers.
		dialog.findViewById(type).performClick();
		return dialog;
	}

	private static void type(RewritingAddRuleActivity activity, int list, int row, String text)
	{
		// Rows are direct children of the list in the order they were added, and each has its own
		// param field.
		View item = ((ViewGroup) activity.findViewById(list)).getChildAt(row);
		((EditText) item.findViewById(R.id.param)).setText(text);
	}

	private static NRewriting save(RewritingAddRuleActivity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return new NRewriting(shadowOf(activity).getResultIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
	}

	@Test
	public void newRuleIsAddedAndAnEditedOneIsChangedInTheSet()
	{
		RewritingAddRuleActivity add = open(RULES, -1);
		pick(add, R.id.add_conditions, R.id.start_with);
		type(add, R.id.list_conditions, 0, "00");
		pick(add, R.id.add_actions, R.id.replace_with);
		type(add, R.id.list_actions, 0, "+");
		// a rule may set two headers
		pick(add, R.id.add_actions, R.id.set_header_action);
		type(add, R.id.list_actions, 1, "X-A: 1");
		pick(add, R.id.add_actions, R.id.set_header_action);
		type(add, R.id.list_actions, 2, "X-B: 2");
		NRewriting added = save(add);
		Rule rule = added.getRuleAt(1);
		// A "start with" condition is stored as type 1.
		assertEquals(1, rule.getConditions().get(0).getType());
		assertEquals("00", rule.getConditions().get(0).getParam());
		assertEquals("+", rule.getActions().get(0).getParam());
		assertEquals("X-A: 1", rule.getActions().get(1).getParam());
		assertEquals("X-B: 2", rule.getActions().get(2).getParam());

		// the edit is kept when the screen is made again, e.g. on rotation
		ActivityController<RewritingAddRuleActivity> editing = Robolectric.buildActivity(RewritingAddRuleActivity.class,
				open(added.getRules().toString(), 1).getIntent()).setup();
		type(editing.get(), R.id.list_conditions, 0, "0049");
		// recreate() makes the activity again, and the typed "0049" must survive into the saved
		// result.
		NRewriting edited = save(editing.recreate().get());
		assertEquals("911", edited.getRuleAt(0).getConditions().get(0).getParam());
		assertEquals("0049", edited.getRuleAt(1).getConditions().get(0).getParam());
		// The set must still hold exactly two rules, so the edit replaced rule 1 instead of adding
		// a third.
		int count = 0;
		for (Object ignored : edited.getRules().getChildren())
			count++;
		assertEquals(2, count);
	}

	@Test
	public void dialogOffersOnlyTheConditionsStillAllowed()
	{
		RewritingAddRuleActivity add = open(null, -1);
		// After a "longer than" condition exists, the dialog hides both "longer than" and "length
		// equals" but still offers "shorter than" and the network type.
		pick(add, R.id.add_conditions, R.id.longer_than);
		Dialog dialog = pick(add, R.id.add_conditions, R.id.start_with);
		assertEquals(View.GONE, ((View) dialog.findViewById(R.id.longer_than).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) dialog.findViewById(R.id.length_equals).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) dialog.findViewById(R.id.shorter_than).getParent()).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.network_type).getVisibility());

		// The dialog above also added a "start with" condition, so a new dialog must hide the
		// prefix choice.
		add.findViewById(R.id.add_conditions).performClick();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.condition_prefix).getVisibility());
	}
}
