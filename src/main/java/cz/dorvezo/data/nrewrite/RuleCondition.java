package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * When a rule applies to a number: it starts with (1) or doesn't start with (2) a prefix, equals a
 * number (3), its length equals (4), is under (5) or over (6) a length, the network is of a type
 * (7), or it is numeric (10).
 */
public class RuleCondition extends RuleEntry
{
	public RuleCondition()
	{
	}

	RuleCondition(@NonNull Xml xml)
	{
		super(xml);
	}
}
