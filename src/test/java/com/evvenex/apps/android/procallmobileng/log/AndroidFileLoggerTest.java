package com.evvenex.apps.android.procallmobileng.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AndroidFileLoggerTest
{
	@Test
	public void argumentsTakeThePlaceOfTheirBraces()
	{
		final AndroidFileLogger logger = new AndroidFileLogger("test", "test.log");
		assertEquals("5 done", logger.toFormattedString("{} done", 5));
		assertEquals("a=1, b=null", logger.toFormattedString("a={}, b={}", 1, null));
	}
}
