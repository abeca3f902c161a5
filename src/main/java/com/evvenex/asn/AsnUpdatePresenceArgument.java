/*
 * Argument holding one AsnPresence, with no setter, so it starts null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnUpdatePresenceArgument implements Serializable
{
	private AsnPresence presence;

	public AsnPresence getPresence() { return presence; }
}
