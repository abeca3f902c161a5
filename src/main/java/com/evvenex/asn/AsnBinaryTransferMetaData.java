/*
 * Describes one binary transfer: its ID, file name, MIME type, size and preview, each with a
 * getter and a setter. Unset fields stay null, and iFileSize is a Long, so sizes beyond the int
 * range fit.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferMetaData implements Serializable
{
	private String u8sBinaryTransferID;
	private String u8sFileName;
	private String u8sMimeType;
	private Long iFileSize;
	/**
	 * Preview held as a string; no size limit is applied here.
	 */
	private String osPreview;

	public String getU8sBinaryTransferID() { return u8sBinaryTransferID; }
	public void setU8sBinaryTransferID(String u8sBinaryTransferID) { this.u8sBinaryTransferID = u8sBinaryTransferID; }
	public String getU8sFileName() { return u8sFileName; }
	public void setU8sFileName(String u8sFileName) { this.u8sFileName = u8sFileName; }
	public String getU8sMimeType() { return u8sMimeType; }
	public void setU8sMimeType(String u8sMimeType) { this.u8sMimeType = u8sMimeType; }
	public Long getIFileSize() { return iFileSize; }
	public void setIFileSize(Long iFileSize) { this.iFileSize = iFileSize; }
	public String getOsPreview() { return osPreview; }
	public void setOsPreview(String osPreview) { this.osPreview = osPreview; }
}
