package com.evvenex.asnconnector.event;

/** Decides whether a change of an observed object is passed on to its listener. */
public interface EventFilter<T>
{
	boolean hasChanged(T oldObject, T newObject);
}
