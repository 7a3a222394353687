/*
 * Checks that a purchase passed to SubscriptionVerifier leaves its add-on off, with no expiry
 * recorded, until a verifier result arrives. A later result that carries an expiry then turns the
 * add-on on and stores that expiry under the fully qualified SKU. The add-on's on/off flag is read
 * straight from the private shared preferences where add-on state is kept.
 */
package cz.dorvezo.iab;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.app.Application;
import cz.dorvezo.iab.verifier.VerifierResult;
import cz.dorvezo.softphone.addons.SoftphoneAddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionVerifierTest
{
	private static final String WIFI_MAP = SoftphoneAddon.WIFI_MAP.getAddonId();

	/**
	 * The default of false means a flag that was never written counts as off.
	 */
	private static boolean enabled()
	{
		// where the engine stand-in keeps the add-ons' state
		return RuntimeEnvironment.getApplication().getSharedPreferences("engine_private", Context.MODE_PRIVATE).getBoolean("addon/" + WIFI_MAP, false);
	}

	@Test
	public void unverifiedSubscriptionStaysOffAndAVerifiedOneIsOnUntilItsExpiry()
	{
		Application.start();
		// The app must have started with three paid add-ons registered before the wifi-map one is
		// verified.
		assertEquals(3, Application.instance().getPayedAddons().size());
		String sku = IabManager.getFullyQualifiedAddonId(WIFI_MAP);
		// Starts as true, so the later assertFalse proves the callback really ran and reported
		// false.
		boolean[] verified = {true};
		SubscriptionVerifier verifier = new SubscriptionVerifier(result -> verified[0] = result);

		verifier.verify(Collections.singletonList(new Purchase(sku, "token")));
		// Idling lets any result posted to the main thread reach the callback before it is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(verified[0]);
		assertFalse(enabled());
		assertNull(SubscriptionVerifier.getExpiryTime(sku));

		long expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
		// Feeds the verifier a result of 0 with an expiry thirty days ahead; the stored expiry
		// must match it to the millisecond.
		verifier.onVerifierResult(WIFI_MAP, new VerifierResult(0, expiry));
		assertTrue(enabled());
		assertEquals(expiry, SubscriptionVerifier.getExpiryTime(sku).getTime());
	}
}
