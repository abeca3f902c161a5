/*
 * Request data for fetching and subscribing to presence: contact IDs, event flags, a details
 * filter and a permissions flag.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetAndSubscribePresenceArgument implements Serializable
{
	/**
	 * All four fields are wrapper types with setters only, so each stays null until set and none
	 * can be read back here.
	 */
	private Boolean bDontRequestPermissions;
	private Integer iContactDetailsReturnFilter;
	private Integer iEventFlagsToSubscribe;
	private UTF8StringList seqContactIDs;

	public void setBDontRequestPermissions(Boolean bDontRequestPermissions) { this.bDontRequestPermissions = bDontRequestPermissions; }
	public void setIContactDetailsReturnFilter(Integer iContactDetailsReturnFilter) { this.iContactDetailsReturnFilter = iContactDetailsReturnFilter; }
	public void setIEventFlagsToSubscribe(Integer iEventFlagsToSubscribe) { this.iEventFlagsToSubscribe = iEventFlagsToSubscribe; }
	public void setSeqContactIDs(UTF8StringList seqContactIDs) { this.seqContactIDs = seqContactIDs; }
}
