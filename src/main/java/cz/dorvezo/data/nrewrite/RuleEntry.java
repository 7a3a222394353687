package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * A condition or an action of a rule: its type and its parameter, kept as an element whose
 * "type" attribute holds the type and whose text holds the parameter.
 */
abstract class RuleEntry
{
	private int mType;
	@Nullable private String mParam;

	RuleEntry()
	{
	}

	RuleEntry(@NonNull Xml xml)
	{
		mType = Integer.parseInt(xml.getAttribute("type"));
		mParam = xml.getValue();
	}

	public int getType()
	{
		return mType;
	}

	public void setType(int type)
	{
		mType = type;
	}

	@Nullable
	public String getParam()
	{
		return mParam;
	}

	public void setParam(@Nullable String param)
	{
		mParam = param;
	}

	@NonNull
	Xml toXml(@NonNull String name)
	{
		Xml xml = new Xml(name);
		xml.setAttribute("type", Integer.toString(mType));
		xml.setValue(mParam);
		return xml;
	}
}
