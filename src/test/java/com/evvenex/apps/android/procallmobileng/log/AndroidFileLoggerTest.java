/*
 * Plain JUnit tests of AndroidFileLogger, without Robolectric: braces filled in order, and logging
 * from an interrupted thread.
 */
package com.evvenex.apps.android.procallmobileng.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AndroidFileLoggerTest
{
	@Test
	public void argumentsTakeThePlaceOfTheirBraces()
	{
		final AndroidFileLogger logger = new AndroidFileLogger("test", "test.log");
		assertEquals("5 done", logger.toFormattedString("{} done", 5));
		// A null argument is written as "null".
		assertEquals("a=1, b=null", logger.toFormattedString("a={}, b={}", 1, null));
	}

	/** A thread interrupted while it logs gets its line handled and keeps its interrupt. */
	@Test
	public void anInterruptedThreadLogsAndStaysInterrupted()
	{
		final AndroidFileLogger logger = new AndroidFileLogger("test", "test.log");
		Thread.currentThread().interrupt();
		try
		{
			logger.error("stopping");
			assertTrue(Thread.currentThread().isInterrupted());
		}
		finally
		{
			// Thread.interrupted clears the flag so later tests on this thread start
			// uninterrupted.
			Thread.interrupted();
		}
	}
}
