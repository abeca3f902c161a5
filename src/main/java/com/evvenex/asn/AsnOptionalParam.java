/*
 * Key and choice value of one optional parameter; the key starts empty and the value starts as an
 * empty choice, so neither is null initially.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnOptionalParam implements Serializable
{
	private String key = "";
	private AsnOptionalParamChoice value = new AsnOptionalParamChoice();

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public AsnOptionalParamChoice getValue() { return value; }
	public void setValue(AsnOptionalParamChoice value) { this.value = value; }
}
