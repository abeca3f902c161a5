/*
 * Wraps one AsnAbsentState, which is null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAbsentStateSetUserArgument implements Serializable
{
	private AsnAbsentState absentstate;

	public void setAbsentstate(AsnAbsentState absentstate) { this.absentstate = absentstate; }
}
