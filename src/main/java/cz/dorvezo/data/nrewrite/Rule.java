/*
 * Holds a rule's conditions and actions, each in its own order, and converts them to and from a
 * rule element of the set's XML.
 */
package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Xml;

/**
 * A number-rewriting rule: its actions apply to a number that meets all its conditions.
 */
public class Rule
{
	private final List<RuleCondition> mConditions = new ArrayList<>();
	private final List<RuleAction> mActions = new ArrayList<>();

	public Rule()
	{
	}

	/**
	 * Children named neither condition nor action are skipped, so they are lost once toXml writes
	 * the rule back.
	 */
	Rule(@NonNull Xml xml)
	{
		for (Xml child : xml.getChildren())
		{
			if ("condition".equals(child.getName()))
				mConditions.add(new RuleCondition(child));
			else if ("action".equals(child.getName()))
				mActions.add(new RuleAction(child));
		}
	}

	@NonNull
	public List<RuleCondition> getConditions()
	{
		// The rule's own list, so adding to or removing from it changes the rule.
		return mConditions;
	}

	@NonNull
	public List<RuleAction> getActions()
	{
		return mActions;
	}

	@NonNull
	Xml toXml()
	{
		Xml xml = new Xml("rule");
		for (RuleCondition condition : mConditions)
			xml.addChild(condition.toXml("condition"));
		for (RuleAction action : mActions)
			xml.addChild(action.toXml("action"));
		return xml;
	}
}
