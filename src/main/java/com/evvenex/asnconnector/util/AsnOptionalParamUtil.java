/*
 * Looks up and writes entries of an AsnOptionalParameters list by string key: the typed helpers
 * wrap an integer or Base64-encoded bytes in an AsnOptionalParamChoice and pass the enum's key to
 * setParamValue, which updates the list in place; reads go through getParamValue.
 */
package com.evvenex.asnconnector.util;

import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads and writes entries of optional parameter lists (key and value). */
public final class AsnOptionalParamUtil
{
	public enum OptionalParamKey
	{
		/**
		 * Each constant carries the exact key string stored in the list; the helpers read it
		 * through the private key field.
		 */
		FILTER_AV_JOURNAL_EVENTS("FilterAVJournalEvents"),
		SUBSCRIBE_DB_MAINTENANCE("SubscribeDatabaseMaintenance"),
		JPEG_PHOTO_HASH("JpegPhotoHash");

		@Nonnull
		private final String key;

		OptionalParamKey(@Nonnull String key)
		{
			this.key = key;
		}
	}

	private AsnOptionalParamUtil()
	{
	}

	@Nullable
	public static AsnOptionalParamChoice getParamValue(@Nonnull String key, @Nullable AsnOptionalParameters params)
	{
		if (params != null)
		{
			// Linear scan; with duplicate keys the first entry wins, and a null list or no match
			// gives null.
			for (AsnOptionalParam param : params)
			{
				if (key.equals(param.getKey()))
				{
					return param.getValue();
				}
			}
		}
		return null;
	}

	/** Replaces or appends the entry; a null list gives a new one. */
	@Nonnull
	public static AsnOptionalParameters setParamValue(@Nonnull String key, @Nonnull AsnOptionalParamChoice value, @Nullable AsnOptionalParameters params)
	{
		// A given list is itself changed and returned, so a caller that passed a list may ignore
		// the result, as setBinaryValue does.
		AsnOptionalParameters result = params != null ? params : new AsnOptionalParameters();
		for (AsnOptionalParam param : result)
		{
			if (key.equals(param.getKey()))
			{
				param.setValue(value);
				return result;
			}
		}
		AsnOptionalParam param = new AsnOptionalParam();
		param.setKey(key);
		param.setValue(value);
		result.add(param);
		return result;
	}

	@Nonnull
	public static AsnOptionalParameters setIntegerValue(@Nullable AsnOptionalParameters params, @Nonnull OptionalParamKey key, int value)
	{
		AsnOptionalParamChoice choice = new AsnOptionalParamChoice();
		choice.setIntegerdata(value);
		return setParamValue(key.key, choice, params);
	}

	@Nullable
	public static String getBinaryValueAsString(@Nullable AsnOptionalParameters params, @Nonnull OptionalParamKey key)
	{
		AsnOptionalParamChoice choice = getParamValue(key.key, params);
		// The stored string is Base64-decoded and the bytes read as UTF-8; a missing entry or one
		// without binary data gives null.
		return choice == null || choice.getBinarydata() == null ? null : new String(StringUtils.base64StringToByteArray(choice.getBinarydata()), StandardCharsets.UTF_8);
	}

	public static void setBinaryValue(@Nonnull AsnOptionalParameters params, @Nonnull OptionalParamKey key, @Nonnull byte[] value)
	{
		AsnOptionalParamChoice choice = new AsnOptionalParamChoice();
		choice.setBinarydata(StringUtils.byteArrayToBase64String(value));
		setParamValue(key.key, choice, params);
	}
}
