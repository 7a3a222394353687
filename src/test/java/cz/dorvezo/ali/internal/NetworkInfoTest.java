/*
 * Checks that NetworkInfo.getNameServers lists the DNS servers of connected networks and skips
 * those of disconnected ones, using Robolectric's shadow connectivity manager.
 */
package cz.dorvezo.ali.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo.DetailedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest
{
	/**
	 * Registers a Wi-Fi network under the given id, CONNECTED or DISCONNECTED in both its detailed
	 * and its coarse state. Its link properties hold a single DNS server, added by calling
	 * addDnsServer by name through reflection.
	 */
	private static void addNetwork(ShadowConnectivityManager shadow, int id, boolean connected, String dns) throws Exception
	{
		Network network = ShadowNetwork.newInstance(id);
		shadow.addNetwork(network, ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
		LinkProperties properties = new LinkProperties();
		ReflectionHelpers.callInstanceMethod(properties, "addDnsServer", ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName(dns)));
		shadow.setLinkProperties(network, properties);
	}

	@Test
	public void listsTheDnsServersOfConnectedNetworksOnly() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(manager);
		// Drops the networks Robolectric registers by default, so only the two added below are
		// visible.
		shadow.clearAllNetworks();
		addNetwork(shadow, 11, true, "192.0.2.53");
		addNetwork(shadow, 12, false, "198.51.100.53");

		// Only network 11 is connected, so only its server is expected.
		assertEquals(Arrays.asList("192.0.2.53"), NetworkInfo.getNameServers());
	}
}
