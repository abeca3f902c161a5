/*
 * Checks StringUtils' shortening of long data strings and its matching of phone numbers by their
 * common tail.
 */
package com.evvenex.asnconnector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest
{
	@Test
	public void shortenedDataStringKeepsTheLimitWithBothEnds()
	{
		String input = "0123456789abcdefghijABCDEFGHIJ";
		String shortened = StringUtils.shortenedDataString(input);
		// 30 characters become the first 10, five dots and the last 10: 25 in all; "short" stays
		// unchanged.
		assertEquals("0123456789.....ABCDEFGHIJ", shortened);
		assertEquals("short", StringUtils.shortenedDataString("short"));
	}

	@Test
	public void phoneNumbersMatchOnTheirCommonTailFromSevenDigits()
	{
		assertTrue(StringUtils.matchPhoneNumbers("+4989123456", "89123456"));
		assertFalse(StringUtils.matchPhoneNumbers("+4989123456", "89123457"));
		assertFalse(StringUtils.matchPhoneNumbers("123456", "0123456"));
		assertFalse(StringUtils.matchPhoneNumbers("", ""));
	}
}
