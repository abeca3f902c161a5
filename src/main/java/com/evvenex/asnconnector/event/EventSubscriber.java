/*
 * An immutable pairing of a subscription's UUID with its listener; callers use the id to
 * unsubscribe.
 */
package com.evvenex.asnconnector.event;

import java.util.UUID;

import javax.annotation.Nonnull;

public class EventSubscriber<T>
{
	@Nonnull
	private final UUID id;
	@Nonnull
	private final EventListener<T> listener;

	public EventSubscriber(@Nonnull UUID id, @Nonnull EventListener<T> listener)
	{
		this.id = id;
		this.listener = listener;
	}

	@Nonnull
	public UUID getId()
	{
		return id;
	}

	@Nonnull
	public EventListener<T> getListener()
	{
		return listener;
	}
}
