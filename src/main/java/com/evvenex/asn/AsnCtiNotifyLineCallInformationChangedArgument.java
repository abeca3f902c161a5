/*
 * Carries one call information object, created empty at construction, so the getter never returns
 * null on a fresh argument.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiNotifyLineCallInformationChangedArgument implements Serializable
{
	private AsnCtiCallInformation callinformation = new AsnCtiCallInformation();

	public AsnCtiCallInformation getCallinformation() { return callinformation; }
}
