/*
 * Returns the line list and the call information list; both start empty, so neither getter returns
 * null on a fresh result.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiEnumerateLinesResult implements Serializable
{
	private AsnCtiLineInfoList lineInfoList = new AsnCtiLineInfoList();
	private AsnCtiCallInformationList callInformationList = new AsnCtiCallInformationList();

	public AsnCtiLineInfoList getLineInfoList() { return lineInfoList; }
	public AsnCtiCallInformationList getCallInformationList() { return callInformationList; }
}
