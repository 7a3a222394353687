/*
 * Checks Resourceflector's lookup by name. A known name resolves to the app's R id and its value.
 * An unknown name or an unknown type gives 0, a null string, or the default the caller passed.
 */
package cz.dorvezo.reflect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dorvezo.cloudsoftphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ResourceflectorTest
{
	@Test
	public void resolvesThroughTheAppsRAndAnswersNothingForAMissingName()
	{
		assertEquals(R.string.app_name, Resourceflector.resolve("app_name", "string"));
		assertEquals("Cloud Softphone", Resourceflector.getString("app_name"));
		// The default is true, so getting false proves the resource exists and is false in this
		// configuration.
		assertFalse(Resourceflector.getBoolean("tablet", true));

		assertEquals(0, Resourceflector.resolve("no_such_string", "string"));
		assertNull(Resourceflector.getString("no_such_string"));
		// A missing integer returns the caller's default of 7 instead of 0.
		assertEquals(7, Resourceflector.getInteger("no_such_integer", 7));
		assertEquals(0, Resourceflector.resolve("app_name", "no_such_type"));
	}
}
