/*
 * Read-only holder of one persisted entry: its data string, item store and item store ID, each
 * starting as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientPersistenceItem implements Serializable
{
	private String data;
	private String u8sItemStore;
	private String u8sItemStoreID;

	public String getData() { return data; }
	public String getU8sItemStore() { return u8sItemStore; }
	public String getU8sItemStoreID() { return u8sItemStoreID; }
}
