/*
 * Write-only subscription request holding an event-flag bitmask and a revision, both boxed and
 * null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSubscribeClientContentArgument implements Serializable
{
	private Integer iEventFlagsToSubscribe;
	private Integer iRevision;

	public void setIEventFlagsToSubscribe(Integer iEventFlagsToSubscribe) { this.iEventFlagsToSubscribe = iEventFlagsToSubscribe; }
	public void setIRevision(Integer iRevision) { this.iRevision = iRevision; }
}
