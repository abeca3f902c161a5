/*
 * Every check call ends in the two-argument overload. A single public static flag, false at start,
 * decides for all callers at once whether a failed check throws or is only logged.
 */
package com.evvenex.asnconnector.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Checks that throw while assertions are enabled (debugging) and only log otherwise. */
public final class UniversalAssert
{
	private static final Logger LOG = LoggerFactory.getLogger(UniversalAssert.class);
	public static boolean enableAssertions = false;

	private UniversalAssert()
	{
	}

	public static void check(boolean condition)
	{
		check(condition, "Assertion failed");
	}

	public static void check(boolean condition, String message)
	{
		if (!condition)
		{
			if (enableAssertions)
			{
				throw new AssertionError(message);
			}
			// The new Exception only carries the stack of the failing check into the error log;
			// nothing throws it.
			LOG.error(message, new Exception(message));
		}
	}
}
