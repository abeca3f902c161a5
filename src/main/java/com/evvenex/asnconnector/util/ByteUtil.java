package com.evvenex.asnconnector.util;

import java.util.Locale;

import javax.annotation.Nonnull;

public final class ByteUtil
{
	private ByteUtil()
	{
	}

	/** A byte count as a readable size, e.g. "1.5 MB". */
	@Nonnull
	public static String prettyString(long bytes)
	{
		if (bytes < 1024)
		{
			return bytes + " B";
		}
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}
}
