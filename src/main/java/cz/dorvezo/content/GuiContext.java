package cz.dorvezo.content;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * The GUI's settings. The application creates one when it creates its context; instance()
 * returns it from then on.
 */
public class GuiContext extends Preferences
{
	private static final Log LOG = new Log(GuiContext.class);
	private static GuiContext sInstance;

	public interface OnKeyChanged extends Preferences.OnKeyChanged
	{
	}

	public final Key<Boolean> remoteDebugWebview = new Key<>("remoteDebugWebview", false);
	public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed", false);
	public final Key<Boolean> showWifiFinder = new Key<>("showWifiFinder", false);
	public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer", false);
	public final Key<Integer> volumeBoostMicrophone = new Key<>("volumeBoostMicrophone", 0);
	public final Key<Integer> volumeBoostPlayback = new Key<>("volumeBoostPlayback", 0);
	/** Whether incoming calls are taken: "off" refuses them */
	public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "on");
	public final Key<String> recordingStorage = new Key<>("recordingStorage", "%recording(internal)%");
	public final Key<String> supportEmail = new Key<>("supportEmail", "");
	public final Key<String> userAgent = new Key<>("userAgent", "");
	public final Key<String> sdesDisabledCipherSuites = new Key<>("sdesDisabledCipherSuites", "");
	public final Key<String> dtlsDisabledCipherSuites = new Key<>("dtlsDisabledCipherSuites", "");
	public final Key<String> tlsDisabledCipherSuites = new Key<>("tlsDisabledCipherSuites", "");
	public final Key<String> tlsDisabledNamedEllipticCurves = new Key<>("tlsDisabledNamedEllipticCurves", "");
	/** the enabled ones, comma separated: the settings' lists of what the disabled keys leave out */
	public final Key<String> sdesCipherSuites = new Key<>("sdesCipherSuites", Instance.Security.SDES.getAllCipherSuites());
	public final Key<String> dtlsCipherSuites = new Key<>("dtlsCipherSuites", Instance.Security.DTLS.getAllCipherSuites());
	public final Key<String> tlsCipherSuites = new Key<>("tlsCipherSuites", Instance.Security.TLS.getAllCipherSuites());
	public final Key<String> tlsNamedEllipticCurves = new Key<>("tlsNamedEllipticCurves", Instance.Security.TLS.getAllNamedEllipticCurves());
	/** the enabled contact sources in order, comma separated */
	public final Key<String> contactSources = new Key<>("contactSources", "ADDRESS_BOOK,SMART");
	/** the TLS client certificate's file */
	public final Key<String> tlsCertificate = new Key<>("tlsCertificate", "");

	protected GuiContext()
	{
		super("gui");
		sInstance = this;
	}

	@NonNull
	public static GuiContext instance()
	{
		if (sInstance == null)
			throw new IllegalStateException("No GUI context created");
		return sInstance;
	}

	/**
	 * Called once the application has started with this context.
	 */
	public void onInitialized()
	{
		LOG.info("GUI context initialized");
	}

	/**
	 * The user has agreed to the EULA: the accounts may register from now on.
	 */
	public void eulaProcessed()
	{
		Instance.Registration.updateAll();
	}
}
