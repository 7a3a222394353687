/*
 * Exercises HomeActivity through its tabs, the intents that open a tab or another screen, keypad
 * dialling, and the embedded browser. Every test opens the screen through start(), which idles the
 * main looper so posted work is done before any assertion. Click actions likewise idle after the
 * click. The Theme singleton is reloaded before each test because the browser test writes a
 * theme.xml that would otherwise stay loaded.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.broswer.BrowserClient;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Before
	public void setUp()
	{
		// The theme of an earlier test's data folder would stay loaded.
		Theme.instance().reload();
	}

	/**
	 * Builds and sets up the activity with the given intent, then idles so fragments and posted
	 * work are in place when the caller inspects the views.
	 */
	static HomeActivity start(Intent intent)
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return home;
	}

	private static int visibility(HomeActivity home, int id)
	{
		return home.findViewById(id).getVisibility();
	}

	/**
	 * Idling after the click lets listeners that post their work finish before the caller asserts.
	 */
	private static void click(View view)
	{
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tabsSetUpTheToolbar()
	{
		HomeActivity home = start(new Intent());
		ViewGroup tabs = home.findViewById(R.id.tab_bar);
		// The tab bar has four children whose first label is Keypad; child index 2 selects
		// HISTORY.
		assertEquals(4, tabs.getChildCount());
		assertEquals("Keypad", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(Tab.KEYPAD, home.getSelectedTab());
		assertEquals(View.GONE, visibility(home, R.id.search_icon));

		click(tabs.getChildAt(2));
		assertEquals(Tab.HISTORY, home.getSelectedTab());
		assertEquals(View.VISIBLE, visibility(home, R.id.search_icon));
		assertEquals(View.VISIBLE, visibility(home, R.id.button_history_filter));

		// The tab at index 1 shows the search icon but not the history filter.
		click(tabs.getChildAt(1));
		assertEquals(View.VISIBLE, visibility(home, R.id.search_icon));
		assertEquals(View.GONE, visibility(home, R.id.button_history_filter));

		// The wifi-finder flag is set before going back to the keypad, so the wifi map button must
		// appear there.
		SoftphoneGuiContext.instance().showWifiFinder.set(true);
		click(tabs.getChildAt(0));
		assertEquals(View.GONE, visibility(home, R.id.search_icon));
		assertEquals(View.VISIBLE, visibility(home, R.id.wifi_map_btn));
	}

	@Test
	public void showTabAndNotificationsOpenTheirTabOrScreen()
	{
		// An EXTRA_TAB_ID of "history" opens Tab.HISTORY directly.
		HomeActivity home = start(new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "history"));
		assertEquals(Tab.HISTORY, home.getSelectedTab());
		assertEquals(View.VISIBLE, visibility(home, R.id.button_history_filter));
		// A missed-call intent opens history, while a message intent starts another activity
		// carrying the same streamKey.
		assertEquals(Tab.HISTORY, start(new Intent("cz.dorvezo.softphone.MISSED_CALL")).getSelectedTab());
		HomeActivity message = start(new Intent("cz.dorvezo.softphone.MESSAGE").putExtra("streamKey", "stream1"));
		assertEquals("stream1", shadowOf(message).getNextStartedActivity().getStringExtra("streamKey"));
	}

	@Test
	public void keypadDialsTheTypedNumber() throws Exception
	{
		// Writes a provisioning file with one account, a1, into the data folder before the screen
		// starts.
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				"<provisioning id=\"demo\"><account><id>a1</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		HomeActivity home = start(new Intent());
		View keypad = home.getFragment(Tab.KEYPAD).getView();
		ViewGroup keys = keypad.findViewById(R.id.keys);
		click(keys.getChildAt(0));
		click(keys.getChildAt(1));
		// Keys at child indexes 0, 1 and 10 type "120", so in this grid index 10 is the 0 key.
		click(keys.getChildAt(10));
		assertEquals("120", ((TextView) keypad.findViewById(R.id.number)).getText().toString());

		click(keypad.findViewById(R.id.dial_btn));

		// The call screen is started through the application, so it is read from the application's
		// shadow rather than the activity's.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, Instance.Calls.getNonTerminalCount());
	}

	/**
	 * A minimal request: true gives a main-frame request for the portal page, false a sub-resource
	 * request for an image on the same host.
	 */
	private static WebResourceRequest request(boolean page)
	{
		return new WebResourceRequest()
		{
			@Override
			public Uri getUrl()
			{
				return Uri.parse(page ? "https://example.test/portal" : "https://example.test/logo.png");
			}

			@Override
			public boolean isForMainFrame()
			{
				return page;
			}

			@Override
			public boolean isRedirect()
			{
				return false;
			}

			@Override
			public boolean hasGesture()
			{
				return false;
			}

			@Override
			public String getMethod()
			{
				return "GET";
			}

			@Override
			public java.util.Map<String, String> getRequestHeaders()
			{
				return java.util.Collections.emptyMap();
			}
		};
	}

	/**
	 * A host-lookup failure, the error that both requests below report.
	 */
	private static WebResourceError error()
	{
		return new WebResourceError()
		{
			@Override
			public int getErrorCode()
			{
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription()
			{
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
	}

	@Test
	public void browserLoadsItsUrlAndTheOfflinePageWithoutNetwork() throws Exception
	{
		// The theme folder may not exist yet. theme.xml sets browser_url, and the reload makes the
		// browser tab read it.
		File theme = Application.instance().getThemePath();
		theme.mkdirs();
		Files.write(new File(theme, "theme.xml").toPath(),
				"<theme><string name=\"browser_url\">https://example.test/portal</string></theme>".getBytes(StandardCharsets.UTF_8));
		Theme.instance().reload();
		HomeActivity home = start(new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "browser"));
		WebView web = home.getFragment(Tab.BROWSER).getView().findViewById(R.id.webView);
		assertEquals("https://example.test/portal", shadowOf(web).getLastLoadedUrl());

		// a failed image leaves the page; the page failing shows the blank page and one toast
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A failed sub-resource leaves the loaded URL on the portal.
		client.onReceivedError(web, request(false), error());
		assertEquals("https://example.test/portal", shadowOf(web).getLastLoadedUrl());
		// Taking the count first lets the check below prove that exactly one toast was added.
		int toasts = ShadowToast.shownToastCount();
		client.onReceivedError(web, request(true), error());
		assertEquals(BrowserClient.URL_ERROR_LOADING, shadowOf(web).getLastLoadedUrl());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// a second certificate error cancels the load that the first one held, as back does
		SslErrorHandler first = Shadow.newInstanceOf(SslErrorHandler.class);
		SslErrorHandler second = Shadow.newInstanceOf(SslErrorHandler.class);
		SslError untrusted = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("portal", "ca", "", ""), "https://example.test/portal");
		client.onReceivedSslError(web, first, untrusted);
		client.onReceivedSslError(web, second, untrusted);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(first).wasCancelCalled());
		// Cancelling the dialog counts as back and must cancel the load that is still held.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(second).wasCancelCalled());

		// with no camera app, a file input offers the files to choose from
		Uri[] chosen = new Uri[1];
		// The file-path callback keeps the first chosen URI; the params argument is null.
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris[0], null);
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The chooser result is fed back to the activity, and its data URI must reach the
		// callback.
		shadowOf(home).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/6")));
		assertEquals("content://media/external/file/6", chosen[0].toString());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored after the offline check.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, navigating goes to the local error page instead of the requested
		// URL.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/next");
		assertEquals(BrowserClient.URL_ERROR_LOCAL, shadowOf(web).getLastLoadedUrl());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting CONNECTIVITY_ACTION must make the browser load
		// the portal URL again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.test/portal", shadowOf(web).getLastLoadedUrl());
	}
}
