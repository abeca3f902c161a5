/*
 * Turns a logon error detail number into an AsnLogonErrorEnum through that enum's own fromValue
 * lookup.
 */
package com.evvenex.asnconnector.util;

import com.evvenex.asn.AsnLogonErrorEnum;

import javax.annotation.Nullable;

public final class EnumFactory
{
	private EnumFactory()
	{
	}

	@Nullable
	public static AsnLogonErrorEnum getAsnLogonErrorEnum(int iErrorDetail)
	{
		return AsnLogonErrorEnum.fromValue(iErrorDetail);
	}
}
