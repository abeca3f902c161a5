/*
 * Returns the subscribed presence list, which starts empty rather than null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetAndSubscribePresenceResult implements Serializable
{
	private AsnPresenceList seqSubscribedPresence = new AsnPresenceList();

	public AsnPresenceList getSeqSubscribedPresence() { return seqSubscribedPresence; }
}
