/*
 * Converts dp to whole pixels with the system display density; 10 dp at density 2.625 gives 26.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.content.res.Resources;

public final class Calculation
{
	private Calculation()
	{
	}

	public static int dpToPixels(int dp)
	{
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
