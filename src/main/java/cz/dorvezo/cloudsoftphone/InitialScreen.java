package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * The first screen of an unprovisioned app, as the asset initialScreen.xml describes it:
 * {@code <initialScreen webPortalType="0" title=".." hint=".."/>}.
 */
public class InitialScreen
{
	/** The kind of the provider's web portal that provisioning and themes come from */
	public final int webPortalType;
	/** The login screen's title, null for the app's own */
	@Nullable public final String title;
	/** The hint of the cloud id field, null for the app's own */
	@Nullable public final String hint;

	public InitialScreen(@NonNull Xml xml)
	{
		String type = xml.getAttribute("webPortalType");
		webPortalType = type == null ? 0 : Integer.parseInt(type.trim());
		title = xml.getAttribute("title");
		hint = xml.getAttribute("hint");
	}
}
