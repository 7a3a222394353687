package cz.dorvezo.cloudsoftphone.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The cloud softphone's settings: the provisioning code, and whether the app has been provisioned
 * (its theme downloaded) since the provisioning file was written.
 */
public class CloudphoneContext extends SoftphoneGuiContext
{
	private static final String STATE = "cloudphone";
	private static final String PROVISIONED = "provisioned";
	/** SHA-256 of the secret that release builds carry in the manifest's meta-data "releaseSecret" */
	private static final String RELEASE_SECRET_SHA256 = "02423c68643112340f471f365b80c731e8a8249ebdad09d994c4174ad09b944a";

	public final Key<String> provCode = new Key<>("provCode", "");

	@NonNull
	public static CloudphoneContext instance()
	{
		return (CloudphoneContext) GuiContext.instance();
	}

	@NonNull
	private static SharedPreferences state()
	{
		return AndroidUtil.getApplicationContext().getSharedPreferences(STATE, Context.MODE_PRIVATE);
	}

	public static boolean wasProvisioned()
	{
		return state().getBoolean(PROVISIONED, false);
	}

	public static void onProvisioned()
	{
		state().edit().putBoolean(PROVISIONED, true).apply();
	}

	/**
	 * @return where the provider's theme is downloaded to
	 */
	@NonNull
	public static File getDownloadedThemeZip()
	{
		return new File(Application.Path.data(), "theme.zip");
	}

	@Nullable
	public static String getReleaseSecret()
	{
		return Application.instance().getMetaData().getString("releaseSecret");
	}

	public static boolean releaseSecretMatches(@Nullable String secret)
	{
		if (secret == null)
			return false;
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return RELEASE_SECRET_SHA256.equals(hex.toString());
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
