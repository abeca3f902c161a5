package com.evvenex.apps.android.procallmobileng.utils;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.asnconnector.connection.LocalizationProvider;

import javax.annotation.Nullable;

/** The app's texts: by resource id, or by resource name where an unknown name stays as it is. */
public final class Localization
{
	private Localization()
	{
	}

	public static String localize(int resId)
	{
		return ProcallApp.getInstance().getString(resId);
	}

	public static String localize(int resId, Object... formatArgs)
	{
		return ProcallApp.getInstance().getString(resId, formatArgs);
	}

	public static String localize(@Nullable String key)
	{
		if (key == null || key.isEmpty())
		{
			return key;
		}
		return LocalizationProvider.localize(key);
	}

	/** Like localize(key), without the format placeholders ("%s", "%1$d") that the text may hold. */
	public static String safelyLocalizeStringThatCouldContainFormatter(@Nullable String key)
	{
		final String text = localize(key);
		return text == null ? null : text.replaceAll("%(\\d+\\$)?[sd]", "").trim();
	}
}
