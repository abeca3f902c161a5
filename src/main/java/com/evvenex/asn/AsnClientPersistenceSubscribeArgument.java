/*
 * Request data for subscribing to an item store, holding a subscribe type, a cross-reference ID
 * and the store name.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientPersistenceSubscribeArgument implements Serializable
{
	/**
	 * This is an Integer rather than an int, so an unset type stays null instead of 0.
	 */
	private Integer iSubscribeType;
	private String u8sCrossRefID;
	private String u8sItemStore;

	public Integer getISubscribeType() { return iSubscribeType; }
	public void setISubscribeType(Integer iSubscribeType) { this.iSubscribeType = iSubscribeType; }
	public String getU8sCrossRefID() { return u8sCrossRefID; }
	public void setU8sCrossRefID(String u8sCrossRefID) { this.u8sCrossRefID = u8sCrossRefID; }
	public String getU8sItemStore() { return u8sItemStore; }
	public void setU8sItemStore(String u8sItemStore) { this.u8sItemStore = u8sItemStore; }
}
