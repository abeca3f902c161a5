package com.evvenex.asnconnector.manager.objectwrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Media of an audio/video call; rawValue is the number the server's AV signalling uses. */
public enum AVCallType
{
	Undefined(0),
	AudioOnly(1),
	AudioVideo(2),
	DesktopSharing(3),
	ReverseDesktopSharing(4);

	@Nonnull
	public final Integer rawValue;

	AVCallType(@Nonnull Integer rawValue)
	{
		this.rawValue = rawValue;
	}

	/** The type with this number; Undefined for null or an unknown number. */
	@Nonnull
	public static AVCallType fromRaw(@Nullable Integer rawValue)
	{
		for (AVCallType type : values())
		{
			if (type.rawValue.equals(rawValue))
			{
				return type;
			}
		}
		return Undefined;
	}
}
