package com.evvenex.procallclient.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Turns text keys into the user's language through the localizer the app sets; without one a key stays as it is. */
public final class Localization
{
	public interface Localizer
	{
		@Nullable
		String localize(@Nonnull String key);
	}

	@Nullable
	public static Localizer localizer;

	private Localization()
	{
	}

	@Nonnull
	public static String localize(@Nonnull String key)
	{
		Localizer current = localizer;
		String text = current != null ? current.localize(key) : null;
		return text != null ? text : key;
	}
}
