package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
		assertEquals(4, tabs.getChildCount());
		assertEquals("Keypad", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(Tab.KEYPAD, home.getSelectedTab());
		assertEquals(View.GONE, visibility(home, R.id.search_icon));

		click(tabs.getChildAt(2));
		assertEquals(Tab.HISTORY, home.getSelectedTab());
		assertEquals(View.VISIBLE, visibility(home, R.id.search_icon));
		assertEquals(View.VISIBLE, visibility(home, R.id.button_history_filter));

		click(tabs.getChildAt(1));
		assertEquals(View.VISIBLE, visibility(home, R.id.search_icon));
		assertEquals(View.GONE, visibility(home, R.id.button_history_filter));

		SoftphoneGuiContext.instance().showWifiFinder.set(true);
		click(tabs.getChildAt(0));
		assertEquals(View.GONE, visibility(home, R.id.search_icon));
		assertEquals(View.VISIBLE, visibility(home, R.id.wifi_map_btn));
	}

	@Test
	public void showTabAndNotificationsOpenTheirTabOrScreen()
	{
		HomeActivity home = start(new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "history"));
		assertEquals(Tab.HISTORY, home.getSelectedTab());
		assertEquals(View.VISIBLE, visibility(home, R.id.button_history_filter));
		assertEquals(Tab.HISTORY, start(new Intent("cz.dorvezo.softphone.MISSED_CALL")).getSelectedTab());
		HomeActivity message = start(new Intent("cz.dorvezo.softphone.MESSAGE").putExtra("streamKey", "stream1"));
		assertEquals("stream1", shadowOf(message).getNextStartedActivity().getStringExtra("streamKey"));
	}

	@Test
	public void keypadDialsTheTypedNumber() throws Exception
	{
		Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(),
				"<provisioning id=\"demo\"><account><id>a1</id></account></provisioning>".getBytes(StandardCharsets.UTF_8));
		HomeActivity home = start(new Intent());
		View keypad = home.getFragment(Tab.KEYPAD).getView();
		ViewGroup keys = keypad.findViewById(R.id.keys);
		click(keys.getChildAt(0));
		click(keys.getChildAt(1));
		click(keys.getChildAt(10));
		assertEquals("120", ((TextView) keypad.findViewById(R.id.number)).getText().toString());

		click(keypad.findViewById(R.id.dial_btn));

		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, Instance.Calls.getNonTerminalCount());
	}

	@Test
	public void browserLoadsItsUrlAndTheOfflinePageWithoutNetwork() throws Exception
	{
		File theme = Application.instance().getThemePath();
		theme.mkdirs();
		Files.write(new File(theme, "theme.xml").toPath(),
				"<theme><string name=\"browser_url\">https://example.test/portal</string></theme>".getBytes(StandardCharsets.UTF_8));
		Theme.instance().reload();
		HomeActivity home = start(new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "browser"));
		WebView web = home.getFragment(Tab.BROWSER).getView().findViewById(R.id.webView);
		assertEquals("https://example.test/portal", shadowOf(web).getLastLoadedUrl());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/next");
		assertEquals(BrowserClient.URL_ERROR_LOCAL, shadowOf(web).getLastLoadedUrl());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.test/portal", shadowOf(web).getLastLoadedUrl());
	}
}
