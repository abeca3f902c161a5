package com.evvenex.asnconnector.manager.objectwrapper;

import javax.annotation.Nonnull;

/**
 * Why an audio/video call ended; rawValue is the number the server's AV signalling uses. The order
 * of the constants is read by ordinal (AVCallActivity's call progress tones): keep it.
 */
public enum AVDropReason
{
	NoCause(0, "No cause"),
	NormalCallClearing(1, "Normal call clearing"),
	Reject(2, "Call rejected"),
	Busy(3, "Busy"),
	ConnectTimeout(4, "Connect timeout"),
	MediaConnectionTimeout(5, "Media connection timeout"),
	OtherPartyGotTheCall(6, "Call answered elsewhere"),
	GeneralError(7, "General error");

	@Nonnull
	public final Integer rawValue;
	@Nonnull
	private final String description;

	AVDropReason(@Nonnull Integer rawValue, @Nonnull String description)
	{
		this.rawValue = rawValue;
		this.description = description;
	}

	@Nonnull
	public String description()
	{
		return description;
	}
}
