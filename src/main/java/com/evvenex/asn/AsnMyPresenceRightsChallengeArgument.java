/*
 * Argument of the presence-rights challenge operation; its contact list starts empty rather than
 * null and can only be reached through the getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnMyPresenceRightsChallengeArgument implements Serializable
{
	private AsnNetDatabaseContactList contactsChallenging = new AsnNetDatabaseContactList();

	public AsnNetDatabaseContactList getContactsChallenging() { return contactsChallenging; }
}
