/*
 * Read-only image result holding the image data and its hash as strings, both null without
 * setters.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestContactImageResult implements Serializable
{
	private String sImageData;
	private String u8sImageHash;

	public String getSImageData() { return sImageData; }
	public String getU8sImageHash() { return u8sImageHash; }
}
