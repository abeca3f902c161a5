package com.evvenex.apps.android.procallmobileng.component.line;

import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The number a picker (numpad, contact details) hands back to the screen that asked for one. */
public final class ChooseNumberResult
{
	private static final String PHONE_NUMBER = "phoneNumber";

	private ChooseNumberResult()
	{
	}

	public static void setPhoneNumberResult(@Nonnull Intent data, @Nullable String phoneNumber)
	{
		data.putExtra(PHONE_NUMBER, phoneNumber);
	}

	@Nullable
	public static String getPhoneNumberResult(@Nullable Intent data)
	{
		return data != null ? data.getStringExtra(PHONE_NUMBER) : null;
	}
}
