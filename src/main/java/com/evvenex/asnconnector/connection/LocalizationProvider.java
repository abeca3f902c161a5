package com.evvenex.asnconnector.connection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Texts of the connector by key, from the resources the app sets; the key itself without them. */
public final class LocalizationProvider
{
	public interface LocalizationResources
	{
		@Nonnull
		String localize(@Nonnull String key);
	}

	@Nullable
	private static volatile LocalizationResources resources;

	private LocalizationProvider()
	{
	}

	public static void setResources(@Nonnull LocalizationResources localizationResources)
	{
		resources = localizationResources;
	}

	@Nonnull
	public static String localize(@Nonnull String key)
	{
		LocalizationResources current = resources;
		return current == null ? key : current.localize(key);
	}
}
