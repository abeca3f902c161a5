package com.evvenex.asnconnector.manager.objectwrapper;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A change of one line's information (its calls), for the subscribers of that line; equal by line id. */
public class LineInfoWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Nonnull
	private final String lineId;
	@Nullable
	private final LineWrapper line;

	public LineInfoWrapper(@Nonnull String lineId, @Nullable LineWrapper line)
	{
		this.lineId = lineId;
		this.line = line;
	}

	@Nullable
	public LineWrapper getLine()
	{
		return line;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		return other instanceof LineInfoWrapper && lineId.equals(((LineInfoWrapper) other).lineId);
	}

	@Override
	public int hashCode()
	{
		return lineId.hashCode();
	}
}
