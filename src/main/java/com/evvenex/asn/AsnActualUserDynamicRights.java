/*
 * Holds three AsnUserDynamicRights values: current, maximum possible and minimum possible. Each
 * starts as a new, non-null object. Only the current rights can be replaced, as the two bounds
 * have getters only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnActualUserDynamicRights implements Serializable
{
	private AsnUserDynamicRights asnCurrentRights = new AsnUserDynamicRights();
	private AsnUserDynamicRights asnMaxPossibleRights = new AsnUserDynamicRights();
	private AsnUserDynamicRights asnMinPossibleRights = new AsnUserDynamicRights();

	public AsnUserDynamicRights getAsnCurrentRights() { return asnCurrentRights; }
	public void setAsnCurrentRights(AsnUserDynamicRights asnCurrentRights) { this.asnCurrentRights = asnCurrentRights; }
	public AsnUserDynamicRights getAsnMaxPossibleRights() { return asnMaxPossibleRights; }
	public AsnUserDynamicRights getAsnMinPossibleRights() { return asnMinPossibleRights; }
}
