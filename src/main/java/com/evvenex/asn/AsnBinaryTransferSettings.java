/*
 * Read-only view of binary transfer settings: an enabled flag, a service type code, upload and
 * download chunk size limits, two preview limits and a string of disallowed extensions.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferSettings implements Serializable
{
	private Boolean bEnabled;
	private Integer eServiceType;
	private Integer iMaxChunkSizeDownload;
	private Integer iMaxChunkSizeUpload;
	private Integer iMaxPreviewDimension;
	private Integer iMaxPreviewSize;
	/**
	 * Kept as one string; this class does no splitting or parsing of it.
	 */
	private String u8sNotAllowedExtensions;

	public Boolean getBEnabled() { return bEnabled; }
	public Integer getEServiceType() { return eServiceType; }
	public Integer getIMaxChunkSizeDownload() { return iMaxChunkSizeDownload; }
	public Integer getIMaxChunkSizeUpload() { return iMaxChunkSizeUpload; }
	public Integer getIMaxPreviewDimension() { return iMaxPreviewDimension; }
	public Integer getIMaxPreviewSize() { return iMaxPreviewSize; }
	public String getU8sNotAllowedExtensions() { return u8sNotAllowedExtensions; }
}
