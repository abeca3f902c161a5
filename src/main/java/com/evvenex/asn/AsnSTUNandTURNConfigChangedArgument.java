/*
 * Notification argument whose STUN/TURN configuration list starts empty, not null, and has no
 * setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSTUNandTURNConfigChangedArgument implements Serializable
{
	private AsnConfigSTUNandTURNList listConfigSTUNandTURN = new AsnConfigSTUNandTURNList();

	public AsnConfigSTUNandTURNList getListConfigSTUNandTURN() { return listConfigSTUNandTURN; }
}
