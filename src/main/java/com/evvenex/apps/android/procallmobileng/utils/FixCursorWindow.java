package com.evvenex.apps.android.procallmobileng.utils;

import android.database.CursorWindow;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Enlarges the cursor window (2 MB by default) so that rows with large serialized objects fit. */
public final class FixCursorWindow
{
	private static final Logger LOG = LoggerFactory.getLogger(FixCursorWindow.class);
	private static final int CURSOR_WINDOW_SIZE = 20 * 1024 * 1024;

	private FixCursorWindow()
	{
	}

	public static void fix()
	{
		try
		{
			final Field size = CursorWindow.class.getDeclaredField("sCursorWindowSize");
			size.setAccessible(true);
			size.setInt(null, CURSOR_WINDOW_SIZE);
		}
		catch (Exception e)
		{
			LOG.warn("Cursor window size not changed: " + e);
		}
	}
}
