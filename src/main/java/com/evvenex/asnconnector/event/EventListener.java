package com.evvenex.asnconnector.event;

import java.util.List;

import javax.annotation.Nonnull;

/** Receives the events of one object type; the type picks the subscription it belongs to. */
public abstract class EventListener<T>
{
	@Nonnull
	private final Class<T> type;

	public EventListener(@Nonnull Class<T> type)
	{
		this.type = type;
	}

	@Nonnull
	public Class<T> getType()
	{
		return type;
	}

	public abstract void onEvent(Action action, List<T> objects);

	/** Called when the listener is unsubscribed. */
	public void onRemove()
	{
	}
}
