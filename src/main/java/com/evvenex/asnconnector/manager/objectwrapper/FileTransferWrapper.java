package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.util.MimeTypeUtils;
import com.evvenex.asnconnector.util.StringUtils;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file sent in a chat: uploaded from a local file, or downloaded into one, in chunks. The local
 * id names it until the server gives the transfer its id.
 */
public class FileTransferWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected static final int MAX_RETRY_COUNT = 5;

	public enum TransferStatus
	{
		PENDING, PROCESSING, COMPLETED
	}

	public enum DocumentType
	{
		IMAGE, VIDEO, DOCUMENT
	}

	@Nonnull
	protected String id;
	@Nonnull
	protected String serverId;
	@Nonnull
	protected String fileName;
	@Nonnull
	protected String remoteUri;
	@Nonnull
	protected String mimeType;
	protected long totalSize;
	@Nonnull
	protected String preview;
	@Nonnull
	protected String localUri;
	@Nonnull
	protected String description;
	protected long progressSize;
	@Nonnull
	protected TransferStatus transferStatus = TransferStatus.PENDING;
	protected int retryCount;
	protected boolean retryStopped;

	protected FileTransferWrapper(@Nonnull String id, @Nonnull String serverId, @Nonnull String fileName, @Nonnull String remoteUri, @Nonnull String mimeType,
			long totalSize, @Nonnull String preview, @Nonnull String localUri, @Nonnull String description)
	{
		this.id = id;
		this.serverId = serverId;
		this.fileName = fileName;
		this.remoteUri = remoteUri;
		this.mimeType = mimeType;
		this.totalSize = totalSize;
		this.preview = preview;
		this.localUri = localUri;
		this.description = description;
	}

	@Nonnull
	public String getId()
	{
		return id;
	}

	/** "" until the server has answered the upload's init. */
	@Nonnull
	public String getServerId()
	{
		return serverId;
	}

	@Nonnull
	public String getLocalUri()
	{
		return localUri;
	}

	@Nonnull
	public String getMimeType()
	{
		return mimeType;
	}

	public long getProgressSize()
	{
		return progressSize;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	@Nonnull
	public TransferStatus getTransferStatus()
	{
		return transferStatus;
	}

	@Nonnull
	public DocumentType getDocumentType()
	{
		return documentTypeOf(mimeType);
	}

	/** A local file that has not reached the server yet. */
	public boolean needsToBeUploaded()
	{
		return !localUri.isEmpty() && remoteUri.isEmpty();
	}

	/** Known on the server, but no local file (yet, or any more). */
	public boolean needsToBeDownloaded()
	{
		return !serverId.isEmpty() && localUri.isEmpty();
	}

	public boolean canRetry()
	{
		return !retryStopped && retryCount < MAX_RETRY_COUNT;
	}

	/** True while a transfer runs again on its own (not at the user's request). */
	public boolean isRetrying()
	{
		return retryCount > 0;
	}

	/** Names the transfer by the server's id once known, by the local id before. */
	@Nonnull
	public AsnBinaryTransferMetaData generateMetaData()
	{
		AsnBinaryTransferMetaData metaData = new AsnBinaryTransferMetaData();
		metaData.setU8sBinaryTransferID(serverId.isEmpty() ? id : serverId);
		metaData.setU8sFileName(fileName);
		metaData.setU8sMimeType(mimeType);
		metaData.setIFileSize(totalSize);
		metaData.setOsPreview(preview);
		return metaData;
	}

	/** The same transfer (by local id), whatever its state: subscriptions to one transfer match its copies. */
	@Override
	public boolean equals(@Nullable Object other)
	{
		return other instanceof FileTransferWrapper && id.equals(((FileTransferWrapper) other).id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Nullable
	public static AsnBinaryTransferMetaData getMetaData(@Nonnull AsnChatEvent event)
	{
		return event.getAsnChatMessage() != null ? event.getAsnChatMessage().getAsnBinaryDescription() : null;
	}

	public static boolean isValidFileTransferEvent(@Nonnull AsnChatEvent event)
	{
		AsnBinaryTransferMetaData metaData = getMetaData(event);
		return metaData != null && !StringUtils.isNullOrEmpty(metaData.getU8sBinaryTransferID());
	}

	@Nonnull
	public static DocumentType getDocumentTypeForFile(@Nonnull String path)
	{
		return documentTypeOf(MimeTypeUtils.getMimeTypeForFileName(path));
	}

	@Nonnull
	private static DocumentType documentTypeOf(@Nullable String mimeType)
	{
		String type = StringUtils.getNonnull(mimeType);
		return type.startsWith("image/") ? DocumentType.IMAGE : type.startsWith("video/") ? DocumentType.VIDEO : DocumentType.DOCUMENT;
	}
}
