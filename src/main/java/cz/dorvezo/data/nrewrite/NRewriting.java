package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Xml;

/**
 * A set of number-rewriting rules, read from and written to XML:
 * {@code <rewriting><rule><condition type="1">00</condition><action type="1">+</action></rule></rewriting>}.
 */
public class NRewriting
{
	private final List<Rule> mRules = new ArrayList<>();

	/**
	 * @param data the set's XML; none is an empty set
	 */
	public NRewriting(@Nullable String data)
	{
		Xml root = TextUtils.isEmpty(data) ? null : Xml.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		if (root != null)
			for (Xml rule : root.getChildren())
				mRules.add(new Rule(rule));
	}

	/**
	 * @return the rule itself, whose changes the set keeps
	 */
	@NonNull
	public Rule getRuleAt(int index)
	{
		return mRules.get(index);
	}

	public void addRule(@NonNull Rule rule)
	{
		mRules.add(rule);
	}

	public void removeRule(int index)
	{
		mRules.remove(index);
	}

	public int getRuleCount()
	{
		return mRules.size();
	}

	/**
	 * @return the set as XML, whose text the constructor reads
	 */
	@NonNull
	public Xml getRules()
	{
		Xml root = new Xml("rewriting");
		for (Rule rule : mRules)
			root.addChild(rule.toXml());
		return root;
	}
}
