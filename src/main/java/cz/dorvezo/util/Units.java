package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public final class Units
{
	private Units()
	{
	}

	/**
	 * @return density-independent pixels as whole pixels of this screen
	 */
	public static int dp(float dp)
	{
		return Math.round(dp * AndroidUtil.getDisplayMetrics().density);
	}
}
