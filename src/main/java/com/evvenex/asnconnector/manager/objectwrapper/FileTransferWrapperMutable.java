/*
 * Adds the setters the file transfer manager drives a FileTransferWrapper with: status and
 * progress while chunks move, local and remote URIs and the server id as a transfer completes, and
 * the retry counter that canRetry and isRetrying read.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asnconnector.util.StringUtils;

import javax.annotation.Nonnull;

/** A FileTransferWrapper whose state the file transfer manager may change. */
public class FileTransferWrapperMutable extends FileTransferWrapper implements MutableWrapper
{
	private static final long serialVersionUID = 1L;

	public FileTransferWrapperMutable(@Nonnull String id, @Nonnull String serverId, @Nonnull String fileName, @Nonnull String remoteUri, @Nonnull String mimeType,
			long totalSize, @Nonnull String preview, @Nonnull String localUri, @Nonnull String description)
	{
		super(id, serverId, fileName, remoteUri, mimeType, totalSize, preview, localUri, description);
	}

	/** A file that another party sent: known on the server by the metadata's id, not here yet. */
	public FileTransferWrapperMutable(@Nonnull AsnBinaryTransferMetaData metaData)
	{
		// Uses the transfer id as both local and server id, with empty URIs and description, so
		// needsToBeDownloaded is true when that id is non-empty; a missing size becomes 0.
		this(metaData.getU8sBinaryTransferID(), metaData.getU8sBinaryTransferID(), StringUtils.getNonnull(metaData.getU8sFileName()), "",
				StringUtils.getNonnull(metaData.getU8sMimeType()), metaData.getIFileSize() != null ? metaData.getIFileSize() : 0, StringUtils.getNonnull(metaData.getOsPreview()), "", "");
	}

	public FileTransferWrapperMutable(@Nonnull FileTransferWrapper other)
	{
		// Copies progress and retry state too, so the copy equals the original by id and continues
		// where it stood.
		this(other.id, other.serverId, other.fileName, other.remoteUri, other.mimeType, other.totalSize, other.preview, other.localUri, other.description);
		progressSize = other.progressSize;
		transferStatus = other.transferStatus;
		retryCount = other.retryCount;
		retryStopped = other.retryStopped;
	}

	public void setTransferStatus(@Nonnull TransferStatus transferStatus)
	{
		this.transferStatus = transferStatus;
	}

	public void setProgressSize(long progressSize)
	{
		this.progressSize = progressSize;
	}

	public void setLocalUri(@Nonnull String localUri)
	{
		this.localUri = localUri;
	}

	public void setRemoteUri(@Nonnull String remoteUri)
	{
		this.remoteUri = remoteUri;
	}

	public void setServerId(@Nonnull String serverId)
	{
		this.serverId = serverId;
	}

	public void stopRetry()
	{
		// canRetry stays false until resetRetry, whatever the count.
		retryStopped = true;
	}

	public void resetRetry()
	{
		retryCount = 0;
		retryStopped = false;
	}

	public void incrementRetry()
	{
		// isRetrying is true from the first increment; after five, retryCount reaches
		// MAX_RETRY_COUNT and canRetry is false.
		retryCount++;
	}
}
