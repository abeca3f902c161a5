/*
 * Holds one optional parameter's value as binary text, an integer or a string. All three start
 * null, and the setters are independent, so more than one can be set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnOptionalParamChoice implements Serializable
{
	private String binarydata;
	private Integer integerdata;
	private String stringdata;

	public String getBinarydata() { return binarydata; }
	public void setBinarydata(String binarydata) { this.binarydata = binarydata; }
	public Integer getIntegerdata() { return integerdata; }
	public void setIntegerdata(Integer integerdata) { this.integerdata = integerdata; }
	public String getStringdata() { return stringdata; }
	public void setStringdata(String stringdata) { this.stringdata = stringdata; }
}
