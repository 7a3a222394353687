package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.Log;

public final class QuickDialUtil
{
	private static final Log LOG = new Log(QuickDialUtil.class);

	private QuickDialUtil()
	{
	}

	/**
	 * Moves quick dial entries of an older storage into {@link QuickDialStorage}. This app keeps
	 * them there from its first start on, so there is nothing older to move.
	 */
	public static void migrate()
	{
		LOG.debug("Quick dial: no older storage to migrate");
	}
}
