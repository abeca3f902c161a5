package com.evvenex.asnconnector.manager.objectwrapper;

import javax.annotation.Nonnull;

/** A feature named in the capability string of an audio/video call: blind transfer when connected, or early (alerting). */
public enum AVCallCapability
{
	BTRANS("BTRANS"),
	EBTRANS("EBTRANS");

	@Nonnull
	public final String rawValue;

	AVCallCapability(@Nonnull String rawValue)
	{
		this.rawValue = rawValue;
	}
}
