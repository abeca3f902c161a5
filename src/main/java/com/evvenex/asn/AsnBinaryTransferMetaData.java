package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferMetaData implements Serializable
{
	private String u8sBinaryTransferID;

	public String getU8sBinaryTransferID() { return u8sBinaryTransferID; }
}
