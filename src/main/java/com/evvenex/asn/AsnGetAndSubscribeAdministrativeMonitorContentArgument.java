/*
 * Request data holding the event flags to subscribe to; the Integer is null until set and is
 * write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetAndSubscribeAdministrativeMonitorContentArgument implements Serializable
{
	private Integer iEventFlagsToSubscribe;

	public void setIEventFlagsToSubscribe(Integer iEventFlagsToSubscribe) { this.iEventFlagsToSubscribe = iEventFlagsToSubscribe; }
}
