/*
 * Carries lists of changed and deleted persistence items; neither has an initializer, so either
 * getter can return null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientPersistenceEventArgument implements Serializable
{
	private AsnClientPersistenceItemList changedItems;
	private AsnClientPersistenceItemList deletedItems;

	public AsnClientPersistenceItemList getChangedItems() { return changedItems; }
	public AsnClientPersistenceItemList getDeletedItems() { return deletedItems; }
}
