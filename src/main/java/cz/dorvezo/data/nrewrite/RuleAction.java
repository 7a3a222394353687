package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * What a rule does to a number: replaces it (1), prepends (2) or appends (3) to it, tries the
 * other rules (4), asks for the dial-out account (6), overrides the dial action (8) or sets a
 * header (9).
 */
public class RuleAction extends RuleEntry
{
	public RuleAction()
	{
	}

	RuleAction(@NonNull Xml xml)
	{
		super(xml);
	}
}
