package com.evvenex.asnconnector.event;

/** What happened to the objects of an event. */
public enum Action
{
	ADDED,
	CHANGED,
	REMOVED
}
