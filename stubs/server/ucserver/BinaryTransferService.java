/*
 * Every transfer sits in one map under a random id: upload handlers reach it through uploading,
 * which admits only the owner and only before completion, while download handlers and share reach
 * it through readable, which admits only listed readers and only after completion.
 */
package ucserver;

import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.evvenex.asn.AsnBinaryTransferDownloadCompletedOperation;
import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnBinaryTransferRequestErrorEnum;
import com.evvenex.asn.AsnBinaryTransferUploadCompletedOperation;
import com.evvenex.asn.AsnInitBinaryTransferDownloadOperation;
import com.evvenex.asn.AsnInitBinaryTransferUploadOperation;
import com.evvenex.asn.AsnInitBinaryTransferUploadResult;
import com.evvenex.asn.AsnReceiveBinaryChunkOperation;
import com.evvenex.asn.AsnReceiveBinaryChunkResult;
import com.evvenex.asn.AsnSendBinaryChunkOperation;
import com.google.gson.JsonObject;

/**
 * Server replacement (a stand-in for the real communication server): files sent in chats. An upload is announced with
 * its metadata (size, name) and gets a transfer id; its chunks may come in any order and again; it completes when every
 * byte has arrived. The file is kept in memory; its uploader and the parties of the conversations it was sent to
 * (ChatService shares it) may download it in chunks. The limits of the data file's "binaryTransfer" apply: the storage
 * for all files, and the extensions not allowed. (asnGetBinaryTransferSettings is answered by SettingsService.)
 */
public class BinaryTransferService implements Domain
{
	private static final class Transfer
	{
		final Directory.User owner;
		final AsnBinaryTransferMetaData metaData;
		final byte[] data;
		final BitSet received = new BitSet();
		boolean complete;
		final Set<Directory.User> readers = new HashSet<>();

		Transfer(Directory.User owner, AsnBinaryTransferMetaData metaData)
		{
			this.owner = owner;
			this.metaData = metaData;
			data = new byte[metaData.getIFileSize().intValue()];
		}
	}

	private final Map<String, Transfer> transfers = new HashMap<>();
	private Directory directory;
	private long storage = Long.MAX_VALUE;
	private final Set<String> notAllowed = new HashSet<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		directory = server.directory();
		JsonObject settings = (JsonObject) directory.section("binaryTransfer");
		if (settings != null)
		{
			// The shift turns megabytes into bytes, so 5 gives 5 × 1,048,576 = 5,242,880.
			storage = settings.has("iStorageMBytes") ? settings.get("iStorageMBytes").getAsLong() << 20 : storage;
			settings.getAsJsonArray("asnBinaryTransferSettingsList").forEach(service ->
			{
				for (String extension : service.getAsJsonObject().get("u8sNotAllowedExtensions").getAsString().split(";"))
				{
					notAllowed.add(extension.trim().toLowerCase());
				}
			});
		}
		operations.register(AsnInitBinaryTransferUploadOperation::new, (session, argument) ->
		{
			AsnBinaryTransferMetaData metaData = Asn.get(argument, "asnMetaData");
			if (metaData == null || metaData.getIFileSize() == null || metaData.getIFileSize() < 0)
			{
				throw failure(AsnBinaryTransferRequestErrorEnum.INVALIDMETADATA, "no file size");
			}
			String name = Objects.requireNonNullElse(metaData.getU8sFileName(), "");
			// lastIndexOf gives -1 for a name with no dot, so the whole name is checked as its
			// extension; "Photo.JPG" checks "jpg".
			if (notAllowed.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))
			{
				throw failure(AsnBinaryTransferRequestErrorEnum.EXTENSIONNOTALLOWED, name);
			}
			if (metaData.getIFileSize() > storage - transfers.values().stream().mapToLong(transfer -> transfer.data.length).sum())
			{
				throw failure(AsnBinaryTransferRequestErrorEnum.FILETOOBIG, metaData.getIFileSize() + " bytes");
			}
			String id = UUID.randomUUID().toString();
			metaData.setU8sBinaryTransferID(id);
			transfers.put(id, new Transfer(session.user, metaData));
			return Asn.with(new AsnInitBinaryTransferUploadResult(), "u8sTransferID", id);
		});
		operations.register(AsnSendBinaryChunkOperation::new, (session, argument) ->
		{
			Transfer transfer = uploading(session, Asn.get(argument, "u8sTransferID"));
			int offset = Asn.get(argument, "iDataOffset");
			byte[] chunk = Base64.getMimeDecoder().decode(Objects.requireNonNullElse(Asn.<String>get(argument, "osChunkData"), ""));
			if (offset < 0 || offset + chunk.length > transfer.data.length)
			{
				throw failure(AsnBinaryTransferRequestErrorEnum.INVALIDMETADATA, "chunk beyond the file's size");
			}
			System.arraycopy(chunk, 0, transfer.data, offset, chunk.length);
			transfer.received.set(offset, offset + chunk.length);
			return null;
		});
		operations.register(AsnBinaryTransferUploadCompletedOperation::new, (session, argument) ->
		{
			Transfer transfer = uploading(session, Asn.get(argument, "u8sTransferID"));
			// nextClearBit(0) is the first byte not yet received; for a 10-byte file with bytes
			// 0–4 and 6–9 in, it gives 5.
			if (transfer.received.nextClearBit(0) < transfer.data.length)
			{
				throw new Operations.Failure(0, "bytes from " + transfer.received.nextClearBit(0) + " on are missing");
			}
			transfer.complete = true;
			transfer.readers.add(session.user);
			return null;
		});
		operations.register(AsnInitBinaryTransferDownloadOperation::new, (session, argument) ->
		{
			readable(session.user, Asn.get(argument, "u8sTransferID"));
			return null;
		});
		operations.register(AsnReceiveBinaryChunkOperation::new, (session, argument) ->
		{
			Transfer transfer = readable(session.user, Asn.get(argument, "u8sTransferID"));
			int offset = Asn.get(argument, "iDataOffset");
			int size = Asn.get(argument, "iChunkSize");
			if (offset < 0 || offset > transfer.data.length || size < 0)
			{
				throw new Operations.Failure(0, "no such range");
			}
			byte[] chunk = new byte[Math.min(size, transfer.data.length - offset)];
			System.arraycopy(transfer.data, offset, chunk, 0, chunk.length);
			return Asn.with(new AsnReceiveBinaryChunkResult(), "osChunkData", Base64.getEncoder().encodeToString(chunk));
		});
		operations.register(AsnBinaryTransferDownloadCompletedOperation::new, (session, argument) ->
		{
			readable(session.user, Asn.get(argument, "u8sTransferID"));
			return null;
		});
	}

	/** Lets the parties download a file that the user may read; gives its metadata for the message. */
	AsnBinaryTransferMetaData share(Directory.User user, String id, Collection<String> parties) throws Operations.Failure
	{
		Transfer transfer = readable(user, id);
		for (String party : parties)
		{
			Directory.User reader = directory.userBySip(party);
			if (reader != null)
			{
				transfer.readers.add(reader);
			}
		}
		return transfer.metaData;
	}

	private Transfer uploading(Session session, String id) throws Operations.Failure
	{
		Transfer transfer = transfers.get(id);
		if (transfer == null || transfer.owner != session.user || transfer.complete)
		{
			throw failure(AsnBinaryTransferRequestErrorEnum.UNKNOWNTRANSFERID, "no upload " + id);
		}
		return transfer;
	}

	private Transfer readable(Directory.User user, String id) throws Operations.Failure
	{
		Transfer transfer = id == null ? null : transfers.get(id);
		if (transfer == null || !transfer.complete || !transfer.readers.contains(user))
		{
			throw failure(AsnBinaryTransferRequestErrorEnum.UNKNOWNTRANSFERID, "no file " + id);
		}
		return transfer;
	}

	private static Operations.Failure failure(AsnBinaryTransferRequestErrorEnum reason, String text)
	{
		return new Operations.Failure(reason.getValue(), text);
	}
}
