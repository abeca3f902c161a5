/*
 * Read-only binary transfer settings: a list that starts empty, plus iStorageMBytes and
 * sFileStoragePath, which both start as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetBinaryTransferSettingsResult implements Serializable
{
	private AsnBinaryTransferSettingsList asnBinaryTransferSettingsList = new AsnBinaryTransferSettingsList();
	private Integer iStorageMBytes;
	private String sFileStoragePath;

	public AsnBinaryTransferSettingsList getAsnBinaryTransferSettingsList() { return asnBinaryTransferSettingsList; }
	public Integer getIStorageMBytes() { return iStorageMBytes; }
	public String getSFileStoragePath() { return sFileStoragePath; }
}
