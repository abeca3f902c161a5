package com.evvenex.asnconnector.manager.objectwrapper;

import javax.annotation.Nonnull;

/** State of an audio/video call; rawValue is the number the server's AV signalling uses. */
public enum AVCallState
{
	Idle(0),
	CallProcessing(1),
	Alert(2),
	Connect(3),
	Destroyed(4);

	@Nonnull
	public final Integer rawValue;

	AVCallState(@Nonnull Integer rawValue)
	{
		this.rawValue = rawValue;
	}
}
