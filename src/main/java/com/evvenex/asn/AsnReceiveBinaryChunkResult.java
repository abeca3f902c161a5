/*
 * Read-only result carrying one chunk's data as a string.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnReceiveBinaryChunkResult implements Serializable
{
	private String osChunkData;

	public String getOsChunkData() { return osChunkData; }
}
