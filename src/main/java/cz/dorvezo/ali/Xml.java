/*
 * Reads an XML document into a tree of elements and writes a tree back out as text. parse walks
 * the pull parser's events with a stack of open elements: each new element joins the children of
 * the element on top, and the first element to close with the stack empty is returned. load wraps
 * parse for a file. Each element keeps its attributes in insertion order, its children as a list,
 * and its text joined from all of its text events; getValue trims that text and write escapes it.
 */
package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: its name, attributes, child elements and text.
 */
public class Xml
{
	private static final Log LOG = new Log(Xml.class);

	@NonNull private final String mName;
	@NonNull private final Map<String, String> mAttributes = new LinkedHashMap<>();
	@NonNull private final List<Xml> mChildren = new ArrayList<>();
	/**
	 * Null until text is parsed or set; whitespace is kept here and only trimmed when read.
	 */
	@Nullable private String mValue;

	public Xml(@NonNull String name)
	{
		mName = name;
	}

	/**
	 * @return the root element of the document, or null when it can't be read or parsed
	 */
	@Nullable
	public static Xml parse(@NonNull InputStream stream)
	{
		try
		{
			XmlPullParser parser = android.util.Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(stream, null);
			// Holds the elements whose start tag has been read but not their end tag; the last
			// item is the innermost.
			List<Xml> open = new ArrayList<>();
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					Xml element = new Xml(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					// Only the root arrives with the stack empty; every later element becomes a
					// child of the innermost open element.
					if (!open.isEmpty())
						open.get(open.size() - 1).mChildren.add(element);
					open.add(element);
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// For <a><b/></a>, b pops and leaves [a], then a pops and leaves [], so a is
					// returned and the rest of the document is not read.
					Xml element = open.remove(open.size() - 1);
					if (open.isEmpty())
						return element;
				}
				else if (event == XmlPullParser.TEXT && !open.isEmpty())
				{
					Xml element = open.get(open.size() - 1);
					// Text events before and after a child are appended into one string, so the
					// text's position among the children is not kept.
					element.mValue = element.mValue == null ? parser.getText() : element.mValue + parser.getText();
				}
			}
			// Reached only when the document ends before any root element closes.
			LOG.warning("XML document has no root element");
		}
		catch (Exception e)
		{
			LOG.warning("Failed to parse XML: %s", e);
		}
		return null;
	}

	@Nullable
	public static Xml load(@NonNull File file)
	{
		// The stream is closed after parse returns, including when parse gives null.
		try (InputStream stream = new FileInputStream(file))
		{
			return parse(stream);
		}
		catch (Exception e)
		{
			LOG.warning("Failed to load XML %s: %s", file, e);
			return null;
		}
	}

	@NonNull
	public String getName()
	{
		return mName;
	}

	@Nullable
	public String getAttribute(@NonNull String name)
	{
		return mAttributes.get(name);
	}

	public void setAttribute(@NonNull String name, @Nullable String value)
	{
		if (value == null)
			mAttributes.remove(name);
		else
			mAttributes.put(name, value);
	}

	@NonNull
	public Iterable<Xml> getChildren()
	{
		return mChildren;
	}

	@Nullable
	public Xml getChild(@NonNull String name)
	{
		for (Xml child : mChildren)
			if (child.mName.equals(name))
				return child;
		return null;
	}

	@NonNull
	public Xml addChild(@NonNull Xml child)
	{
		mChildren.add(child);
		return child;
	}

	/**
	 * @return the trimmed text of the first child of that name, or null when there is none
	 */
	@Nullable
	public String getChildValue(@NonNull String name)
	{
		Xml child = getChild(name);
		return child == null ? null : child.getValue();
	}

	@Nullable
	public String getValue()
	{
		return mValue == null ? null : mValue.trim();
	}

	public void setValue(@Nullable String value)
	{
		mValue = value;
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(@NonNull StringBuilder out)
	{
		out.append('<').append(mName);
		for (Map.Entry<String, String> attribute : mAttributes.entrySet())
			out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		String value = getValue();
		// An element self-closes only with no children and null text; text that trims to empty
		// still writes an open and a close tag.
		if (mChildren.isEmpty() && value == null)
		{
			out.append("/>");
			return;
		}
		out.append('>');
		if (value != null)
			out.append(escape(value));
		for (Xml child : mChildren)
			child.write(out);
		out.append("</").append(mName).append('>');
	}

	@NonNull
	private static String escape(@NonNull String text)
	{
		// & is replaced first so that the ampersands of the entities added after it are not
		// escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
