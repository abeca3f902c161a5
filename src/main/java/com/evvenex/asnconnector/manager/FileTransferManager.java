/*
 * Moves files between this device and a server in fixed-size chunks, and tracks each transfer as a
 * wrapper keyed by a local id and, once assigned, a server id. Public entry points post their work
 * to the command queue, often after a file-permission and storage-folder check, and the private
 * transfer steps assert that they run on that queue. Uploads and downloads each keep an ordered
 * queue of ids. The head of each queue is the only transfer being worked on; the others wait as
 * PROCESSING until the head completes or fails, and then the next head starts. An active transfer
 * keeps up to three chunk requests in flight, and a ChunkProgressMap turns replies that arrive out
 * of order into a contiguous progress prefix. Folder observers on completed files send a transfer
 * back to PENDING when its file disappears, and the Persistence hooks save and restore the wrapper
 * list under a revision.
 */
package com.evvenex.asnconnector.manager;

import android.os.FileObserver;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnBinaryTransferDownloadCompletedArgument;
import com.evvenex.asn.AsnBinaryTransferDownloadCompletedOperation;
import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnBinaryTransferRequestErrorEnum;
import com.evvenex.asn.AsnBinaryTransferUploadCompletedArgument;
import com.evvenex.asn.AsnBinaryTransferUploadCompletedOperation;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnGetBinaryTransferSettingsArgument;
import com.evvenex.asn.AsnGetBinaryTransferSettingsOperation;
import com.evvenex.asn.AsnInitBinaryTransferDownloadArgument;
import com.evvenex.asn.AsnInitBinaryTransferDownloadOperation;
import com.evvenex.asn.AsnInitBinaryTransferUploadArgument;
import com.evvenex.asn.AsnInitBinaryTransferUploadOperation;
import com.evvenex.asn.AsnReceiveBinaryChunkArgument;
import com.evvenex.asn.AsnReceiveBinaryChunkOperation;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asn.AsnSendBinaryChunkArgument;
import com.evvenex.asn.AsnSendBinaryChunkOperation;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapperMutable;
import com.evvenex.asnconnector.util.MimeTypeUtils;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start File Transfers with startUpload(...) or startDownload(...).
 * Retrieve current state and progress information with FileTransferWrapper objects or subscribe to changes.
 */
public class FileTransferManager extends AbstractManager {

    /**
     * Hooks supplied by the host: a permission request, the local storage folder, reading and
     * writing the wrapper list for a revision, and a notice about changed files.
     */
    public interface Persistence {
        /**
         * The callback value is taken as granted only when it is non-null and true; null or false
         * makes checkFilePermissionAndExecute take its error path.
         */
        void requestFilePermission(@Nonnull Callback<Boolean> completionHandler);

        /**
         * Read only while the shared fileStoragePath is still empty, and a trailing "/" is
         * appended when it is missing, so a later change in the returned value has no effect.
         */
        @Nonnull
        String getStoragePath();

        /**
         * A null result is treated as no transfers; entries that come back PROCESSING are reset to
         * PENDING by readPersistedData.
         */
        List<FileTransferWrapper> readFileTransfers(@Nonnull Revision revision);

        /**
         * Called from the command queue with a cloned list; the completion handler is passed
         * through unchanged, so the implementation decides when it fires.
         */
        void saveFileTransfers(List<FileTransferWrapper> fileTransfers, @Nonnull Revision revision, @Nonnull Callback<Void> completionHandler);

        /**
         * Called with the storage path after a download completes, and with the absolute path of
         * each file or folder that deleteRecursive removes.
         */
        void broadcastFileChange(@Nonnull String localURI);
    }

    /**
     * Receives the text from generateErrorMessage, but only while logged in and when the failed
     * transfer is not retrying; it also receives "Missing file permission" from the public
     * permission check.
     */
    public interface ErrorListener {
        void onErrorOccured(@Nonnull String errorMessage);
    }

    //region Constants
    public static final int MAX_IMAGE_DIMENSION_FOR_FILE_TRANSFER = 1920;
    public static final int MAX_IMAGE_DIMENSION_FOR_FILE_TRANSFER_PREVIEW = 640;
    public static final int MAX_PREVIEW_IMAGE_DIMENSION_FOR_FILE_TRANSFER = 300;
    public static final int JPEG_IMAGE_QUALITY = 80;
    public static final int JPEG_PREVIEW_IMAGE_QUALITY = 10;

    /**
     * 9 * 1024 = 9216 bytes, the most bytes read for one upload chunk; a 20000-byte file goes up
     * as 9216, 9216 and 1568 bytes.
     */
    public static final int MAX_UPLOAD_CHUNK_SIZE = 9 * 1024; // bytes
    /**
     * Chunk requests started together for one upload; at 9216 bytes each, at most 27648 bytes are
     * sent before the first reply.
     */
    public static final int MAX_UPLOAD_CHUNK_COUNT = 3;
    /**
     * Every download request asks for exactly this many bytes, whatever remains in the file.
     */
    public static final int MAX_DOWNLOAD_CHUNK_SIZE = 9 * 1024; // bytes
    /**
     * Download requests started together for one transfer, which matches the upload limit.
     */
    public static final int MAX_DOWNLOAD_CHUNK_COUNT = 3;

    /**
     * Key of the Revision handed to Persistence for both reading and saving, also returned by
     * getRevisionKey.
     */
    @Nonnull
    private static final String REVISION_KEY = "fileTransferRevision";

    @Nonnull
    static final Logger LOG = LoggerFactory.getLogger(FileTransferManager.class);
    /**
     * Shared by all instances; the local folder (Persistence.getStoragePath), taken on first use.
     * It is concatenated directly with the id, so it has to end with a path separator to name a
     * file inside the folder.
     */
    @Nonnull
    static String fileStoragePath = "";
    //endregion

    //region class FileTransferWrapperMap
    static class FileTransferWrapperMap {
        //key1: primaryId (id, uuid)
        //key2: secondaryId (serverid)
        private Map<String, FileTransferWrapper> primaryMap;
        /**
         * Maps a server id to the local id. get and containsKey consult it, so either id finds the
         * same wrapper.
         */
        private Map<String, String> secondaryToPrimaryMap;

        /**
         * Both maps start empty; entries are added only through put and removed only through
         * clear.
         */
        FileTransferWrapperMap() {
            primaryMap = new HashMap<>();
            secondaryToPrimaryMap = new HashMap<>();
        }

        /**
         * Returns the primary map's own view, so callers iterate the live entries.
         */
        Collection<FileTransferWrapper> values() {
            return primaryMap.values();
        }

        /**
         * Counts wrappers by local id; server-id aliases are not counted.
         */
        int size() {
            return primaryMap.size();
        }

        void clear() {
            primaryMap.clear();
            secondaryToPrimaryMap.clear();
        }

        /**
         * A wrapper stored before it has a server id is indexed only by its local id. Calling put
         * again after the server id is set adds the alias. A second put with the same local id
         * replaces the earlier wrapper, and an alias from an earlier put stays until clear.
         */
        void put(@Nonnull FileTransferWrapper ftw) {
            primaryMap.put(ftw.getId(), ftw);
            if (!StringUtils.isNullOrEmpty(ftw.getServerId())) {
                secondaryToPrimaryMap.put(ftw.getServerId(), ftw.getId());
            }
        }

        /**
         * True when the key matches either a server id or a local id, so a newly generated id is
         * checked against both kinds.
         */
        boolean containsKey(String key) {
            return secondaryToPrimaryMap.containsKey(key) || primaryMap.containsKey(key);
        }

        /**
         * Tries the local id first, then the server id. Example: a wrapper with id "a" and server
         * id "s"; get("s") misses the primary map, the alias gives "a", and the primary map
         * returns the wrapper.
         */
        FileTransferWrapper get(String key) {
            FileTransferWrapper ftw = primaryMap.get(key);
            if (ftw == null) {
                String primaryKey = secondaryToPrimaryMap.get(key);
                if (primaryKey != null) {
                    ftw = primaryMap.get(primaryKey);
                }
            }
            return ftw;
        }
    }
    //endregion

    //region class ChunkProgressMap
    static class ChunkProgressMap {
        /**
         * One chunk covering the half-open byte range from start to end, where end = start + size.
         */
        private static class ChunkProgress {
            private long start;
            private long end;
            private boolean completed;

            /**
             * end is recomputed on completion, because a download reply may carry a different
             * length than was requested.
             */
            ChunkProgress(long start, int size, boolean completed) {
                this.start = start;
                this.end = start + size;
                this.completed = completed;
            }

            ChunkProgress(long start, int size) {
                this(start, size, false);
            }
        }

        /**
         * Chunks keyed by their start offset. The sorted order makes firstEntry the lowest
         * outstanding chunk and lastEntry the most recently started one.
         */
        private TreeMap<Long, ChunkProgress> chunkProgressMap;

        /**
         * Every byte below this offset has been confirmed; it starts at the transfer's saved
         * progress.
         */
        private long completedOffset;

        ChunkProgressMap(long completedOffset) {
            this.chunkProgressMap = new TreeMap<>();
            this.completedOffset = completedOffset;
        }

        /**
         * Chunks have to be started back to back: the offset must equal processingOffset(),
         * otherwise the assertion fails.
         */
        void startProcessing(long offset, int length) {
            UniversalAssert.check(offset == this.processingOffset());
            this.chunkProgressMap.put(offset, new ChunkProgress(offset, length));
        }

        /**
         * An offset that was never started is ignored, but clearCompleted still runs.
         */
        void completeProcessing(long offset, int length) {
            ChunkProgress map = this.chunkProgressMap.get(offset);
            if (map != null) {
                map.completed = true;
                map.end = offset + length;
            }
            clearCompleted();
        }

        /**
         * Removes finished chunks from the low end only, so completedOffset grows as a contiguous
         * prefix. Example: chunks start at 0, 9216 and 18432 with completedOffset 0. The reply for
         * 9216 arrives first and is only marked, because the chunk at 0 is still open. The reply
         * for 0 then lets the loop remove both chunks, and completedOffset becomes 18432.
         */
        private void clearCompleted() {
            Map.Entry<Long, ChunkProgress> entry = this.chunkProgressMap.firstEntry();
            while (entry != null && entry.getValue().completed) {
                // Each removed chunk has to start exactly where the confirmed prefix ends.
                UniversalAssert.check(this.completedOffset == entry.getValue().start);
                this.completedOffset = entry.getValue().end;
                this.chunkProgressMap.remove(entry.getKey());

                entry = this.chunkProgressMap.firstEntry();
            }
        }

        /**
         * Callers copy this value into the wrapper as its progress.
         */
        long completedOffset() {
            return this.completedOffset;
        }

        /**
         * End of the last started chunk, or the confirmed offset when no chunk is open; the next
         * chunk starts here.
         */
        long processingOffset() {
            Map.Entry<Long, ChunkProgress> entry = this.chunkProgressMap.lastEntry();
            return (entry != null ? entry.getValue().end : this.completedOffset);
        }
    }
    //endregion

    //region class ChunkData
    static class ChunkData {
        /**
         * Holds either raw bytes or their base64 text. The other form is produced on first request
         * and then kept, so each conversion happens at most once.
         */
        @Nullable
        private byte[] byteData = null;
        @Nullable
        private String stringData = null;

        public ChunkData(@Nonnull String stringData) {
            this.stringData = stringData;
        }

        public ChunkData(@Nonnull byte[] byteData) {
            this.byteData = byteData;
        }

        /**
         * Encodes the bytes once and caches the text; with neither form set it returns an empty
         * string.
         */
        @Nonnull
        public String getStringData() {
            if (stringData == null && byteData != null) {
                stringData = StringUtils.byteArrayToBase64String(byteData);
            }
            return stringData != null ? stringData : "";
        }

        /**
         * Decodes the text once and caches the bytes; with neither form set it returns a new empty
         * array.
         */
        @Nonnull
        public byte[] getByteData() {
            if (byteData == null && stringData != null) {
                byteData = StringUtils.base64StringToByteArray(stringData);
            }
            return byteData != null ? byteData : new byte[0];
        }

        @Override
        @Nonnull
        public String toString() {
            // Calls both getters, so logging a chunk also fills whichever form was missing.
            return "SizeInBytes:" + getByteData().length + " SizeEncoded:" + getStringData().length() +
                    " Sample:" + StringUtils.shortenedDataString(getStringData());
        }

        /**
         * Mode "rw" creates the file when it is absent, and writing past the current end extends
         * it. Any exception gives false after logging, and the file is closed in every case.
         */
        public boolean writeToFile(@Nonnull String localUri, long offset) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(localUri, "rw");
                raf.seek(offset);
                raf.write(getByteData());
                return true;

            } catch (Exception e) {
                LOG.error("Error while reading chunk !!!", e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e) {
                        LOG.error("Error closing file stream !!!", e);
                    }
                }
            }
            return false;
        }

        /**
         * Returns null when the file cannot be opened or read; the error is logged and the stream
         * is closed in finally.
         */
        @Nullable
        public static ChunkData readFromFile(@Nonnull String localUri, long offset, int maxSizeOfChunk) {
            ChunkData chunkData = null;
            RandomAccessFile raf = null;

            try {
                raf = new RandomAccessFile(localUri, "r");
                // Reads whatever remains, capped at maxSizeOfChunk. Example: length 20000, offset
                // 18432, cap 9216 gives 1568 bytes. At offset == length the buffer is empty, and
                // an offset past the end gives a negative size whose exception leads to null.
                byte[] buffer = new byte[(int) Math.min(raf.length() - offset, maxSizeOfChunk)];
                raf.seek(offset);
                raf.readFully(buffer);
                chunkData = new ChunkData(buffer);

            } catch (Exception e) {
                LOG.error("Error while reading chunk !!!", e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e) {
                        LOG.error("Error closing file stream !!!", e);
                    }
                }
            }
            return chunkData;
        }
    }
    //endregion

    //region FileTransferWrapperMap
    @Nonnull
    FileTransferWrapperMap fileTransferWrapperMap;
    //endregion

    //region Queue
    @Nonnull
    private List<String> uploadSyncQueue;
    /**
     * Both queues hold the ids of PROCESSING transfers in arrival order. Index 0 is the transfer
     * being worked on, and isUploadInProgress and isDownloadInProgress only recognise that head.
     */
    @Nonnull
    private List<String> downloadSyncQueue;
    //endregion

    //region Folder observer
    @Nonnull
    private ArrayList<FileObserver> folderObservers;
    //endregion

    @Nonnull
    final Persistence persistence;

    /**
     * Told about failures that are not being retried and about missing file permission.
     */
    @Nonnull
    private final ErrorListener errorListener;

    /**
     * Settings are requested at once only when the connector is already connected; otherwise
     * loggedIn requests them when called with reload.
     */
    public FileTransferManager(@Nonnull WebServiceConnector webServiceConnector,
                               @Nonnull Persistence persistence,
                               @Nonnull ErrorListener errorListener) {
        super(webServiceConnector);

        this.fileTransferWrapperMap = new FileTransferWrapperMap();
        this.uploadSyncQueue = new ArrayList<>();
        this.downloadSyncQueue = new ArrayList<>();
        this.folderObservers = new ArrayList<>();

        this.persistence = persistence;
        this.errorListener = errorListener;
        init();

        if (webServiceConnector.isConnected()) {
            requestSettings();
        }
    }

    /**
     * The save runs on the command queue with the current revision and a CloneUtil clone of the
     * wrappers. If anything throws, the completion handler is still called, so the caller is not
     * left waiting.
     */
    @Override
    public void persistData(final Callback<Void> completionHandler) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Revision ftmRevision = new Revision(REVISION_KEY, getRevisionOfRuntimeData());
                    // The snapshot is taken inside the queued task, so it includes every state
                    // change queued before persistData was called.
                    List<FileTransferWrapper> clone = CloneUtil.INSTANCE.clone(new ArrayList<FileTransferWrapper>(fileTransferWrapperMap.values()));
                    persistence.saveFileTransfers(clone, ftmRevision, completionHandler);
                } catch (Exception e) {
                    //error while converting the list, skipped
                    LOG.error("Error while writing File Transfer Manager data", e);
                    completionHandler.call(null);
                }
            }
        });
    }

    /**
     * Same key as the one used to build the Revision when saving.
     */
    @Override
    protected String getRevisionKey() {
        return REVISION_KEY;
    }

    /**
     * Resets the revision to 0 and empties both queues; the wrapper map and the folder observers
     * are left as they are.
     */
    @Override
    protected void clearPersistedData() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        setRevisionOfRuntimeData(0);
        uploadSyncQueue.clear();
        downloadSyncQueue.clear();
    }

    /**
     * Replaces the whole map with the persisted list. When anything throws, the map ends up empty
     * rather than half filled.
     */
    @Override
    public void readPersistedData() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        try {
            this.fileTransferWrapperMap.clear();
            List<FileTransferWrapper> fileTransferList = this.persistence.readFileTransfers(this.revision);

            if (fileTransferList != null) {
                for (FileTransferWrapper ftw : fileTransferList) {

                    // The queues are not persisted, so a restored PROCESSING transfer would never
                    // reach a queue head. Resetting it to PENDING lets
                    // retryIncompleteFileTransfers, startUpload or startDownload queue it again,
                    // because those paths only accept PENDING transfers.
                    if (ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.PROCESSING) {
                        //a transfer persisted while processing needs to be restarted (retried)
                        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);
                    }
                    this.fileTransferWrapperMap.put(ftw);
                }
            }
        } catch (Exception e) {
            //error while converting the list, skipped
            LOG.error("Error while reading File Transfer Manager data", e);
            this.fileTransferWrapperMap.clear();
        }
    }

    /**
     * No server-pushed events are subscribed here; every reply arrives through the callbacks of
     * the operations this manager sends.
     */
    @Override
    protected void registerForWebserviceEvents() {
    }

    /**
     * The order matters. The queues are emptied before the retry, because the retry resets
     * PROCESSING transfers to PENDING and queues them again, and ids left over from before would
     * otherwise appear twice. Monitoring starts first, and its scan of missing files runs before
     * any transfer restarts.
     */
    @Override
    protected void loggedIn(@Nonnull AsnContact ownContact, @Nullable AsnConfigSTUNandTURNList configSTUNandTURNList, boolean reload) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        if (reload) {
            requestSettings();
        }

        //clear queues
        this.uploadSyncQueue.clear();
        this.downloadSyncQueue.clear();

        //register file changes
        startMonitoringExistingFiles();

        //resume incomplete transfers (on reconnect)
        this.retryIncompleteFileTransfers();
    }

    /**
     * Only the folder observers stop. The queues and transfer states stay as they are until the
     * next loggedIn clears the queues.
     */
    @Override
    public void loggedOut() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        //unregister file changes
        stopMonitoringExistingFiles();
    }

    //region helper
    protected void startMonitoringExistingFiles() {
        // The observers are rebuilt from scratch on each call, so calling it again does not pile
        // up duplicate watchers.
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        //clear old ones
        this.stopMonitoringExistingFiles();

        //register file changes
        HashSet<String> folders = new HashSet<>();
        // One observer per distinct parent folder of an existing completed file. Three files in
        // one folder give one observer, and completed transfers whose file is already gone add no
        // folder.
        for (FileTransferWrapper ftw : this.fileTransferWrapperMap.values()) {
            //only register for completed transfers
            if (ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.COMPLETED) {
                File file = new File(ftw.getLocalUri());
                if (file.exists()) {
                    folders.add(file.getParent());
                }
            }
        }

        for (String folder : folders) {
            LOG.debug("FileTransferManager file change monitor path:" + folder);
            // Watches deletes and moves out of the folder, as well as deletion or moving of the
            // folder itself.
            FileObserver folderObserver = new FileObserver(folder, FileObserver.MOVE_SELF | FileObserver.DELETE_SELF | FileObserver.DELETE | FileObserver.MOVED_FROM) {
                @Override
                public void onEvent(int event, String path) {
                    LOG.debug(String.format("FileTransferManager file change monitor event:0x%x path:%s", event, path));
                    // Android delivers these events on the observer's own thread, so the rescan is
                    // posted to the command queue. Any matching event rescans every completed
                    // transfer instead of matching the reported path.
                    if ((event & (FileObserver.MOVE_SELF | FileObserver.DELETE_SELF | FileObserver.DELETE | FileObserver.MOVED_FROM)) > 0) {
                        FileTransferManager.this.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileTransferManager.this.updateMissingFiles();
                            }
                        });
                    }
                }
            };
            folderObserver.startWatching();
            this.folderObservers.add(folderObserver);
        }

        // Catches files that were removed while nothing was watching, such as during a logout.
        this.updateMissingFiles();
    }

    /**
     * Clearing the list after stopping means a later stop or start does not act on observers that
     * are already stopped.
     */
    protected void stopMonitoringExistingFiles() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        //unregister file changes
        for (FileObserver folderObserver : folderObservers) {
            folderObserver.stopWatching();
        }
        folderObservers.clear();
    }

    /**
     * A completed transfer whose local file no longer exists goes back to PENDING with progress 0,
     * an empty local URI and retrying stopped. A single CHANGED event carries clones of all reset
     * wrappers, and nothing is fired when no file is missing.
     */
    protected void updateMissingFiles() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        List<FileTransferWrapper> changedFiles = new ArrayList<>();
        for (FileTransferWrapper ftw : this.fileTransferWrapperMap.values()) {
            //only interested in completed transfers
            if (ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.COMPLETED) {
                if (!new File(ftw.getLocalUri()).exists()) {
                    Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);
                    Mutable(ftw).setProgressSize(0);
                    Mutable(ftw).setLocalUri("");
                    Mutable(ftw).stopRetry();
                    changedFiles.add(ftw);
                }
            }
        }

        if (changedFiles.size() > 0) {
            this.fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedFiles));
        }
    }

    /**
     * Only transfers that are not completed and still allow a retry are touched; each gets its
     * retry count increased before it restarts.
     */
    protected void retryIncompleteFileTransfers() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        for (FileTransferWrapper ftw : this.fileTransferWrapperMap.values()) {
            //only interested in incomplete and retryable transfers
            if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.COMPLETED && ftw.canRetry()) {

                Mutable(ftw).incrementRetry();
                // uploadStart and downloadStart accept only PENDING, so the status is reset first;
                // they set PROCESSING again and append the id to the end of the matching queue.
                Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);

                //setting transferstatus is needed to place in at the end of the queues
                if (ftw.needsToBeUploaded()) {
                    this.uploadStart(ftw);
                } else if (ftw.needsToBeDownloaded()) {
                    // A wrapper that needs neither an upload nor a download stays PENDING and is
                    // not queued.
                    this.downloadStart(ftw);
                }
            }
        }
    }
    //endregion

    //region Settings
    protected void requestSettings() {
        // The request and its reply handling both run on the command queue; the reply is only
        // written to the log, with the server's folder and size on success or the error text on
        // failure.
        execute(() -> {
            final AsnGetBinaryTransferSettingsOperation getBinaryTransferSettingsOperation = new AsnGetBinaryTransferSettingsOperation();
            final AsnGetBinaryTransferSettingsArgument arg = new AsnGetBinaryTransferSettingsArgument();
            getBinaryTransferSettingsOperation.setAsnArgument(arg);

            webServiceConnector.executeInParallel(getBinaryTransferSettingsOperation, new Callback<AbstractAsnOperation>() {
                @Override
                public void call(AbstractAsnOperation result) {
                    execute(() -> {
                            if (getBinaryTransferSettingsOperation.getAsnResult() != null) {
                                LOG.debug("File transfer settings ParentFolder:" + getBinaryTransferSettingsOperation.getAsnResult().getSFileStoragePath() + " size:" + getBinaryTransferSettingsOperation.getAsnResult().getIStorageMBytes());
                            } else {
                                // An error that is not an AsnRequestError falls back to the
                                // connector's last error string for the operation.
                                if (getBinaryTransferSettingsOperation.getAsnError() != null && getBinaryTransferSettingsOperation.getAsnError() instanceof AsnRequestError) {
                                    AsnRequestError ase = getBinaryTransferSettingsOperation.getAsnError();
                                    LOG.error("File transfer settings request failed:" + ase.getU8sErrorString() + " code:" + ase.getIErrorDetail());
                                } else {
                                    LOG.error("File transfer settings request failed:" + webServiceConnector.getLastErrorString(getBinaryTransferSettingsOperation));
                                }
                            }
                    });
                }
            });
        });
    }
    //endregion

    private void deleteRecursive(@Nonnull File fileOrDirectory) {
        // Children are removed before their folder, because a folder that still has entries cannot
        // be deleted. A null listFiles, for example after an I/O error, skips straight to deleting
        // the folder itself.
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
        persistence.broadcastFileChange(fileOrDirectory.getAbsolutePath());
    }

    /**
     * The storage path is computed once and shared by every instance; the folder is then created
     * when it is missing. Example: "/data/files" becomes "/data/files/". The result tells whether
     * the folder exists after the attempt, which can be false when mkdirs fails without
     * permission.
     */
    final boolean ensureFileStoragePathExists() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (fileStoragePath.isEmpty()) {
            fileStoragePath = persistence.getStoragePath().endsWith("/") ? persistence.getStoragePath() : persistence.getStoragePath() + "/";
        }
        File fileStorage = new File(fileStoragePath);
        if (!fileStorage.exists()) {
            if (fileStorage.mkdirs()) {
                LOG.debug("Created file storage directory {}", fileStoragePath);
            } else {
                LOG.error("Failed to create file storage directory {}", fileStoragePath);
            }
        }
        return fileStorage.exists();
    }

    /**
     * On failure the error listener receives "Missing file permission".
     */
    public void checkFilePermissionAndExecute(final Runnable onCompletionListener) {
        checkFilePermissionAndExecute(onCompletionListener, () -> errorListener.onErrorOccured("Missing file permission"));
    }

    /**
     * Allows five seconds of retries before giving up.
     */
    private void checkFilePermissionAndExecute(final Runnable onCompletionListener, final Runnable onErrorListener) {
        checkFilePermissionAndExecute(onCompletionListener, onErrorListener, 5);
    }

    /**
     * The permission callback may run on any thread, so the work is posted to the command queue.
     * The same Runnable instance is posted again, so its counter survives between attempts. With
     * checkTimeoutInSeconds 5, attemptsLeft starts at 6: the first check and five more checks one
     * second apart, and after the sixth failure onErrorListener runs. A denied or null answer
     * posts only the error runnable, and onCompletionListener never runs.
     */
    final void checkFilePermissionAndExecute(final Runnable onCompletionListener, final Runnable onErrorListener, final int checkTimeoutInSeconds) {
        this.persistence.requestFilePermission(granted -> {
            if (granted != null && granted) {
                execute(new Runnable() {
                    private int attemptsLeft = checkTimeoutInSeconds + 1;

                    @Override
                    public void run() {
                        if (ensureFileStoragePathExists()) {
                            onCompletionListener.run();
                        } else {
                            attemptsLeft--;
                            if (attemptsLeft > 0) {
                                LOG.error("ensureFileStoragePathExists failed! Missing file permission, next check in 1 second");
                                executeDelayed(this, 1000);
                            } else {
                                LOG.error("ensureFileStoragePathExists -> {} seconds reached!", checkTimeoutInSeconds);
                                if (onErrorListener != null) {
                                    onErrorListener.run();
                                }
                            }
                        }
                    }
                });
            } else {
                if (onErrorListener != null) {
                    execute(onErrorListener);
                }
            }
        });
    }

    /**
     * this will just create the file transfer wrapper (with local properties only and no transfer id)
     * the transfer will not start automatically
     * the caller of this method is responsible to start the upload later aka: startUpload
     *
     * @param filePath          local path where the file is located, if the path does not exist then the completionHandler directly called with null, but no subscriber events will be created
     * @param preview           preview of the file
     * @param filename          original filename of the file
     * @param mimeType          mimetype
     * @param completionHandler called after the specified path has been checked
     */
    public void initiateNewUploadFileItemAsync(@Nonnull final String filePath, @Nonnull final String preview, @Nonnull final String filename, @Nonnull final String mimeType, @Nullable final Callback<FileTransferWrapper> completionHandler) {
        checkFilePermissionAndExecute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                FileTransferWrapper ftw = null;

                // When the path does not exist, ftw stays null, so the handler receives null and
                // no event is fired.
                if (file.exists()) {
                    // A wrapper whose id came from the same path and that still has the same path
                    // and size is reused; the caller gets a clone of it and no ADDED event is
                    // fired.
                    ftw = CloneUtil.INSTANCE.clone(findExistingFileTransferWrapper(file));
                    if (ftw == null) {
                        //only create new one if such one does not exists
                        String id = generateUniqueIdString(file.getPath(), mimeType);
                        while (fileTransferWrapperMap.containsKey(id)) {
                            id = UUID.randomUUID().toString();
                        }

                        FileTransferWrapperMutable ftwm = new FileTransferWrapperMutable(id, "", filename, "", mimeType, file.length(), preview, file.getPath(), "");
                        // The managed wrapper stays in the map; the caller and subscribers get
                        // clones of it.
                        fileTransferWrapperMap.put(ftwm);

                        ftw = CloneUtil.INSTANCE.clone(ftwm);
                        fireEvent(Action.ADDED, Collections.singletonList(ftw));
                    }
                }

                if (completionHandler != null) {
                    completionHandler.call(ftw);
                }
            }
        });
    }

    /**
     * starts the upload of a pending file transfer
     *
     * @param fileTransferId transfer id
     */
    public void startUpload(final String fileTransferId) {
        // Works after the permission check. The id may be a local or a server id, and a transfer
        // that is not PENDING is ignored without any error. The retry count is reset, so the new
        // attempt starts fresh.
        checkFilePermissionAndExecute(new Runnable() {
            @Override
            public void run() {
                FileTransferWrapper ftw = fileTransferWrapperMap.get(fileTransferId);
                if (ftw != null) {
                    LOG.debug("File transfer wrapper id:" + ftw.getId() + " startUpload state:" + ftw.getTransferStatus() + " upload:" + ftw.needsToBeUploaded());
                    if (ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.PENDING) {
                        Mutable(ftw).resetRetry();
                        uploadStart(ftw);
                    }
                }
            }
        });
    }

    /**
     * starts the download of a pending file transfer
     *
     * @param fileTransferId transfer id
     */
    public void startDownload(final String fileTransferId) {
        // Same rules as startUpload, but the transfer goes to the download queue.
        checkFilePermissionAndExecute(new Runnable() {
            @Override
            public void run() {
                FileTransferWrapper ftw = fileTransferWrapperMap.get(fileTransferId);
                if (ftw != null) {
                    LOG.debug("File transfer wrapper id:" + ftw.getId() + " startDownload state:" + ftw.getTransferStatus() + " download:" + ftw.needsToBeDownloaded());
                    if (ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.PENDING) {
                        Mutable(ftw).resetRetry();
                        downloadStart(ftw);
                    }
                }
            }
        });
    }

    /**
     * Posted straight to the command queue without a permission check; an unknown id is ignored.
     */
    public void cancel(final String fileTransferId) {
        execute(new Runnable() {
            @Override
            public void run() {
                FileTransferWrapper ftw = fileTransferWrapperMap.get(fileTransferId);
                if (ftw != null) {
                    cancel(ftw);
                }
            }
        });
    }

    /**
     * The Runnable looks the wrapper up again by id and sends the new listener an ADDED event with
     * a clone of its current state; nothing is sent when the id has left the map. When the
     * Runnable runs is up to addSubscriber.
     */
    @Nonnull
    public UUID addFileTransferSubscriber(@Nonnull final FileTransferWrapper ftw, @Nonnull final EventListener<FileTransferWrapper> eventListener) {
        return super.addSubscriber(ftw, eventListener, new Runnable() {
            @Override
            public void run() {
                FileTransferWrapper ftw2 = fileTransferWrapperMap.get(ftw.getId());
                if (ftw2 != null) {
                    eventListener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw2)));
                }
            }
        });
    }

    /**
     * this will find the FileTransferWrapper object which corresponds to AsnChatEvent event object
     *
     * @param event AsnChatEvent file event object
     * @return FileTransferWrapper object which will be created (it will also check if object already exists)
     */
    public FileTransferWrapper getFileTransferWrapper(@Nonnull AsnChatEvent event) {
        // Runs on the caller's thread and takes the manager's lock instead of using the command
        // queue. When tryLock fails, or when the event has no metadata or transfer id, it returns
        // null. The transfer id may match either a local or a server id, and an unknown id creates
        // a new wrapper from the metadata and fires ADDED.
        FileTransferWrapper ftw = null;

        AsnBinaryTransferMetaData metaData = FileTransferWrapper.getMetaData(event);
        if (metaData != null && !StringUtils.isNullOrEmpty(metaData.getU8sBinaryTransferID())) {
            if (tryLock()) {
                ftw = CloneUtil.INSTANCE.clone(this.fileTransferWrapperMap.get(metaData.getU8sBinaryTransferID()));

                if (ftw == null) {
                    FileTransferWrapperMutable ftwm = new FileTransferWrapperMutable(metaData);
                    this.fileTransferWrapperMap.put(ftwm);

                    //overwrite ftw object which will be returned
                    fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftwm)));
                    ftw = CloneUtil.INSTANCE.clone(ftwm);
                }

                unlock();
            }
        }

        return ftw;
    }

    //region helper
    @Nullable
    private FileTransferWrapper findExistingFileTransferWrapper(@Nonnull File file) {
        // Finds only wrappers whose id was derived from this path, not those that fell back to a
        // UUID. It also requires the same path and size, so a file whose size changed gets a new
        // wrapper.
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        String id = generateIdString(file.getPath());
        if (!StringUtils.isNullOrEmpty(id)) {
            FileTransferWrapper ftw = this.fileTransferWrapperMap.get(id);
            if (ftw != null &&
                    ftw.getLocalUri().equals(file.getPath()) &&
                    ftw.getTotalSize() == file.length()) {
                return ftw;
            }
        }
        return null;
    }

    /**
     * The result is the storage path, then the id, then the extension MimeTypeUtils gives for the
     * mime type. It depends on fileStoragePath having been set by ensureFileStoragePathExists;
     * until then that prefix is empty.
     */
    final static String generateLocalFileUri(@Nonnull FileTransferWrapper ftw) {
        return generateLocalFileUri(ftw.getId(), ftw.getMimeType());
    }

    private static String generateLocalFileUri(@Nonnull String fileId, @Nonnull String mimeType) {
        return fileStoragePath + fileId + MimeTypeUtils.getFileExtensionForMimeType(mimeType);
    }

    /**
     * The same path always yields the same id, which lets findExistingFileTransferWrapper locate
     * an earlier wrapper for that file.
     */
    private static String generateIdString(@Nonnull String localPath) {
        //just a hashcode basically ... BUT we need a filesystem friendly id which is staying the same, so path is md5-ed
        String id = StringUtils.generateMD5(localPath);
        return id;
    }

    /**
     * An empty path gets a random UUID. The loop then keeps drawing UUIDs while a file already
     * named by the id and extension exists in the storage folder.
     */
    private static String generateUniqueIdString(@Nonnull String localPath, @Nonnull String mimeType) {
        String id = "";
        if (!localPath.isEmpty()) {
            id = generateIdString(localPath);
        } else {
            //without a path a new random id is needed
            id = UUID.randomUUID().toString();
        }

        //only if id is unique
        while (new File(generateLocalFileUri(id, mimeType)).exists()) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Wrappers created by this manager are FileTransferWrapperMutable and are returned as they
     * are; any other wrapper logs an error and a new FileTransferWrapperMutable is built from it.
     */
    static FileTransferWrapperMutable Mutable(@Nonnull FileTransferWrapper ftw) {
        if (ftw instanceof FileTransferWrapperMutable) {
            return (FileTransferWrapperMutable) ftw;
        } else {
            LOG.error("There should be a problem with FileTransferWrapper object!!!");
            return new FileTransferWrapperMutable(ftw);
        }
    }
    //endregion

    //region cancel
    private void cancel(@Nonnull FileTransferWrapper ftw) {
        // Only PROCESSING transfers can be cancelled; any other state returns at once.
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            return;
        }

        boolean uploadInProgress = ftw.needsToBeUploaded();
        // Whether this transfer is the queue head has to be decided before the id is removed,
        // because afterwards the head check would fail.
        boolean inProgress = uploadInProgress ? this.isUploadInProgress(ftw) : this.isDownloadInProgress(ftw);

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() +
                (uploadInProgress ? " upload" : " download") + " will be cancelled");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);
        // Retrying is stopped so that the next loggedIn does not restart a transfer the user
        // cancelled.
        Mutable(ftw).stopRetry();
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        // The id is removed from both queues, since its direction is judged only from
        // needsToBeUploaded. A transfer that was only waiting just leaves its queue; when it was
        // the head, the next one is started below. Replies still in flight for it reach the
        // completion and error handlers, which ignore transfers that are not at the head.
        this.uploadSyncQueue.remove(ftw.getId());
        this.downloadSyncQueue.remove(ftw.getId());

        if (inProgress) {
            if (uploadInProgress) {
                this.uploadStartTopOfQueue();
            } else {
                this.downloadStartTopOfQueue();
            }
        }
    }
    //endregion

    //region Upload
    final boolean isUploadInProgress(@Nonnull final FileTransferWrapper ftw) {
        // Only the head of the upload queue counts as in progress; a transfer that is queued
        // behind it does not.
        return !uploadSyncQueue.isEmpty() && uploadSyncQueue.get(0).equals(ftw.getId());
    }

    /**
     * A transfer in the wrong state is passed to uploadErrorOccured, which only acts when that
     * transfer is already the head, so usually the rejection is just logged. Status and event
     * change before queueing, so waiting transfers already report PROCESSING, and work starts only
     * when the queue was empty.
     */
    private void uploadStart(@Nonnull FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (!ftw.needsToBeUploaded() || ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PENDING) {
            this.uploadErrorOccured(ftw, "InternalUpload(01) - invalid state:" + ftw.getTransferStatus() + " upload:" + ftw.needsToBeUploaded());
            return;
        }

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will start");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PROCESSING);
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        if (!uploadSyncQueue.isEmpty()) {
            uploadSyncQueue.add(ftw.getId());
            return;
        }
        uploadSyncQueue.add(ftw.getId());
        uploadStartTopOfQueue();
    }

    /**
     * The next step depends on saved state: with no server id, the server init; with progress
     * below the total, chunks from the saved progress; otherwise completion. Example: server id
     * set and progress 18432 of 20000 resumes with one 1568-byte chunk. A zero-byte file that
     * already has a server id goes straight to completion.
     */
    private void uploadStartTopOfQueue() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (uploadSyncQueue.isEmpty()) {
            return;
        }

        FileTransferWrapper ftw = fileTransferWrapperMap.get(uploadSyncQueue.get(0));

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will start with the one on the top");
        if (StringUtils.isNullOrEmpty(ftw.getServerId())) {
            //InitFileTransfer
            uploadInitFileTransfer(ftw);
        } else if (ftw.getProgressSize() < ftw.getTotalSize()) {
            //Chunks
            chunkedUpload(ftw, MAX_UPLOAD_CHUNK_COUNT);
        } else {
            //CompleteFileTransfer
            this.uploadCompleteFileTransfer(ftw);
        }
    }

    /**
     * On success InitUploadCallback stores the server id, indexes the wrapper under it and starts
     * the chunks; a reply for a transfer that is no longer the head is dropped.
     */
    private void uploadInitFileTransfer(@Nonnull final FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) { //state has been changed, could happen on cancel or error
            this.uploadErrorOccured(ftw, "InternalUpload(02) - invalid state:" + ftw.getTransferStatus());
            return;
        }

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will be initialized locally");
        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will be initialized on server");
        final AsnInitBinaryTransferUploadOperation initUploadOperation = new AsnInitBinaryTransferUploadOperation();
        final AsnInitBinaryTransferUploadArgument arg = new AsnInitBinaryTransferUploadArgument();
        arg.setAsnMetaData(ftw.generateMetaData());
        initUploadOperation.setAsnArgument(arg);

        // The reply handler gets the manager, the wrapper and the operation, so it can read the
        // result and continue on this manager.
        webServiceConnector.executeInParallel(initUploadOperation, new InitUploadListener(this, ftw, initUploadOperation));
    }

    /**
     * A new progress map starting at the saved progress is shared by every chunk of this round.
     * The loop stops early when the status leaves PROCESSING, for example after a read error, or
     * when every byte has been started. Example: total 20000 from 0 starts chunks at 0, 9216 and
     * 18432; total 5000 starts one chunk, because after it processingOffset equals 5000.
     */
    void chunkedUpload(@Nonnull FileTransferWrapper ftw, int maxDataChunkCount) {
        // sends up to maxDataChunkCount chunks in parallel, starting at the current progress
        final ChunkProgressMap map = new ChunkProgressMap(ftw.getProgressSize());
        for (int i = 0; i < maxDataChunkCount && ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.PROCESSING && map.processingOffset() < ftw.getTotalSize(); i++) {
            processUpload(ftw, map);
        }
    }

    /**
     * The chunk is read from the local file at processingOffset. A null or empty read counts as a
     * file error. Each successful response sets progressSize to the completed prefix and, while
     * bytes remain unstarted, opens one more chunk, so up to the initial count stay in flight.
     */
    void processUpload(@Nonnull FileTransferWrapper ftw, @Nonnull ChunkProgressMap map) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        final long offset = map.processingOffset();
        ChunkData chunkData = ChunkData.readFromFile(ftw.getLocalUri(), offset, MAX_UPLOAD_CHUNK_SIZE);
        //basic checks
        if (chunkData == null || chunkData.getByteData().length == 0) { //file error
            this.uploadErrorOccured(ftw, "InternalUpload(05) - failed to read chunk data");
        } else if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) { //state has been changed, could happen on cancel or error
            this.uploadErrorOccured(ftw, "InternalUpload(06) - invalid state:" + ftw.getTransferStatus());
        } else {
            final int chunkSize = chunkData.getByteData().length;
            // The map advances by the number of bytes actually read, so the last chunk of a file
            // is shorter than the maximum.
            map.startProcessing(offset, chunkSize);

            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " chunk trying to upload offset range:" + map.completedOffset() + "-" + map.processingOffset() + " total:" + ftw.getTotalSize());
            final AsnSendBinaryChunkOperation sendBinaryChunkOperation = new AsnSendBinaryChunkOperation();
            final AsnSendBinaryChunkArgument arg = new AsnSendBinaryChunkArgument();
            arg.setU8sTransferID(ftw.getServerId());
            arg.setIDataOffset((int) offset);
            // The bytes travel as base64 text; getStringData encodes them once and keeps the
            // result.
            arg.setOsChunkData(chunkData.getStringData());
            sendBinaryChunkOperation.setAsnArgument(arg);

            webServiceConnector.executeInParallel(sendBinaryChunkOperation, new ChunkUploadListener(this, ftw, sendBinaryChunkOperation, offset, chunkData, map, chunkSize));
        }
    }

    /**
     * Sent only while PROCESSING and after every byte has been confirmed; its reply goes to
     * UploadCompletedListener.
     */
    final void uploadCompleteFileTransfer(@Nonnull final FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            this.uploadErrorOccured(ftw, "InternalUpload(10) - invalid state:" + ftw.getTransferStatus());
        } else if (ftw.getProgressSize() != ftw.getTotalSize()) {
            this.uploadErrorOccured(ftw, "InternalUpload(11) - progressSize:" + ftw.getProgressSize() + " totalSize:" + ftw.getTotalSize());
        } else {

            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will be finalized locally");
            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload will be finalized on server");
            final AsnBinaryTransferUploadCompletedOperation uploadCompletedOperation = new AsnBinaryTransferUploadCompletedOperation();
            final AsnBinaryTransferUploadCompletedArgument arg = new AsnBinaryTransferUploadCompletedArgument();
            arg.setU8sTransferID(ftw.getServerId());
            arg.setBUploadCompleted(true);
            uploadCompletedOperation.setAsnArgument(arg);

            webServiceConnector.executeInParallel(uploadCompletedOperation, new UploadCompletedListener(this, ftw, uploadCompletedOperation));
        }
    }

    /**
     * Acts only for the head of the upload queue, so errors for cancelled or waiting transfers are
     * only logged. The transfer returns to PENDING, its retrying is stopped for the server codes
     * listed in checkForStopRetry, and the queue moves on. The listener is told only while logged
     * in and when the transfer is not retrying.
     */
    final void uploadErrorOccured(@Nonnull FileTransferWrapper ftw, final Object... errorDetails) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (!this.isUploadInProgress(ftw)) {
            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload error occurred but not in progress");
            return;
        }

        String localizedErrorMessage = generateErrorMessage(errorDetails);
        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload error occurred (" + localizedErrorMessage + ")");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);
        if (checkForStopRetry(errorDetails)) {
            Mutable(ftw).stopRetry();
        }
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        // The head is removed before the next one is started; uploadStartTopOfQueue always works
        // on index 0.
        uploadSyncQueue.remove(0);
        uploadStartTopOfQueue();

        if (isLoggedIn() && !ftw.isRetrying()) {
            errorListener.onErrorOccured(localizedErrorMessage);
        }
    }

    /**
     * The same head check as for errors means a late completion reply for a cancelled transfer
     * changes nothing.
     */
    final void uploadCompleted(@Nonnull FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (!this.isUploadInProgress(ftw)) {
            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload completed but not in progress");
            return;
        }

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " upload completed: " + ftw.getLocalUri());

        Mutable(ftw).setRemoteUri("TODO: needs to be set to mark completion");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.COMPLETED);
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        uploadSyncQueue.remove(0);
        // Finishing one upload starts the next queued one, so the queued uploads run one after
        // another.
        uploadStartTopOfQueue();
    }
    //endregion

    //region Download
    final boolean isDownloadInProgress(@Nonnull FileTransferWrapper ftw) {
        // Only the head of the download queue counts as in progress.
        return !downloadSyncQueue.isEmpty() && downloadSyncQueue.get(0).equals(ftw.getId());
    }

    /**
     * Mirrors uploadStart: a rejected start is usually only logged, the status changes to
     * PROCESSING before queueing, and work starts only when the queue was empty.
     */
    private void downloadStart(@Nonnull FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (!ftw.needsToBeDownloaded() || ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PENDING) {
            this.downloadErrorOccured(ftw, "InternalDownload(01) - invalid state:" + ftw.getTransferStatus() + " download:" + ftw.needsToBeDownloaded());
            return;
        }

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will start");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PROCESSING);
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        if (!downloadSyncQueue.isEmpty()) {
            downloadSyncQueue.add(ftw.getId());
            return;
        }
        downloadSyncQueue.add(ftw.getId());
        downloadStartTopOfQueue();
    }

    /**
     * Downloads always begin with the server init, even when progress was saved, so a resumed
     * download sends the init request again before any chunk.
     */
    private void downloadStartTopOfQueue() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (downloadSyncQueue.isEmpty()) {
            return;
        }

        FileTransferWrapper ftw = fileTransferWrapperMap.get(downloadSyncQueue.get(0));

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will start with the one on the top");
        downloadInitFileTransfer(ftw);
    }

    /**
     * A download needs a server id; without one the transfer fails with an internal error.
     */
    private void downloadInitFileTransfer(@Nonnull final FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            this.downloadErrorOccured(ftw, "InternalDownload(02) - invalid state:" + ftw.getTransferStatus());
        } else if (StringUtils.isNullOrEmpty(ftw.getServerId())) {
            this.downloadErrorOccured(ftw, "InternalDownload(03) - invalid or no trasnfer id");
        } else {

            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will be initialized locally");
            String localUri = generateLocalFileUri(ftw);

            //allocate space for the whole file
            File file = new File(localUri);
            // The file is created at the full size up front, so chunks can be written at any
            // offset and in any order. An existing file is left as it is, which keeps bytes
            // already received for a resumed download. Example: a total of 20000 with enough
            // usable space calls setLength(20000).
            if (!file.exists()) {
                try {
                    if (ensureFileStoragePathExists()) {
                        File folder = file.getAbsoluteFile().getParentFile();
                        long usableSpace = folder != null ? folder.getUsableSpace() : 0;
                        // A negative total, or one larger than the free space, is only logged and
                        // nothing is allocated; the length check below then reports the error. A
                        // folder that cannot be resolved counts as 0 usable bytes, so any positive
                        // total fails.
                        if (ftw.getTotalSize() < 0 || ftw.getTotalSize() > usableSpace) {
                            LOG.error("File transfer wrapper id:" + ftw.getId() + " file (size:" + ftw.getTotalSize() + ") exceeds usable space:" + usableSpace);
                        } else {
                            RandomAccessFile raf = new RandomAccessFile(file, "rw");
                            try {
                                raf.setLength(ftw.getTotalSize());
                            } finally {
                                raf.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("File transfer wrapper id:" + ftw.getId() + " file (size:" + ftw.getTotalSize() + ") allocation failed", e);
                }
            }

            // This length check is the single gate for allocation problems: a failed mkdirs, a
            // space shortage, an exception or a leftover file of another size all end here with
            // error 04.
            if (file.length() != ftw.getTotalSize()) {
                this.downloadErrorOccured(ftw, "InternalDownload(04) - localFileSize:" + file.length() + " totalSize:" + ftw.getTotalSize());
            } else {
                LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will be initialized on server");
                AsnInitBinaryTransferDownloadOperation initDownloadOperation = new AsnInitBinaryTransferDownloadOperation();
                AsnInitBinaryTransferDownloadArgument arg = new AsnInitBinaryTransferDownloadArgument();
                arg.setU8sTransferID(ftw.getServerId());
                initDownloadOperation.setAsnArgument(arg);

                webServiceConnector.executeInParallel(initDownloadOperation, new InitDownloadListener(this, ftw, initDownloadOperation));
            }
        }
    }

    /**
     * Works like chunkedUpload, but there is no local read, so every chunk is the full download
     * size.
     */
    void processDownload(@Nonnull FileTransferWrapper ftw, int maxDataChunkCount) {
        final ChunkProgressMap map = new ChunkProgressMap(ftw.getProgressSize());
        for (int i = 0; i < maxDataChunkCount && ftw.getTransferStatus() == FileTransferWrapper.TransferStatus.PROCESSING && map.processingOffset() < ftw.getTotalSize(); i++) {
            this.processDownload(ftw, map);
        }
    }

    /**
     * Every request asks for the full MAX_DOWNLOAD_CHUNK_SIZE, even near the end of the file. The
     * size actually received is what the map is advanced by; progress is its completed prefix.
     */
    void processDownload(@Nonnull FileTransferWrapper ftw, @Nonnull ChunkProgressMap map) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            this.downloadErrorOccured(ftw, "InternalDownload(07) - invalid state:" + ftw.getTransferStatus());
        } else {

            final long offset = map.processingOffset();
            final int chunkSize = MAX_DOWNLOAD_CHUNK_SIZE;
            map.startProcessing(offset, chunkSize);

            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " chunk trying to downloaded offset range:" + map.completedOffset() + "-" + map.processingOffset() + " total:" + ftw.getTotalSize());
            final AsnReceiveBinaryChunkOperation receiveBinaryChunkOperation = new AsnReceiveBinaryChunkOperation();
            final AsnReceiveBinaryChunkArgument arg = new AsnReceiveBinaryChunkArgument();
            arg.setU8sTransferID(ftw.getServerId());
            arg.setIDataOffset((int) offset);
            arg.setIChunkSize(chunkSize);
            receiveBinaryChunkOperation.setAsnArgument(arg);

            // The listener gets the shared map and this chunk's offset, so it can mark the
            // matching range done.
            webServiceConnector.executeInParallel(receiveBinaryChunkOperation, new ChunkDownloadListener(this, ftw, receiveBinaryChunkOperation, offset, map));
        }
    }

    /**
     * Besides the status and progress checks, the file at the generated storage path must exist
     * with exactly the total size before the server is told the download is complete.
     */
    final void downloadCompleteFileTransfer(@Nonnull FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        //basic checks
        if (ftw.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING || ftw.getProgressSize() != ftw.getTotalSize()) {
            this.downloadErrorOccured(ftw, "InternalDownload(12" + ") - progressSize:" + ftw.getProgressSize() + " totalSize:" + ftw.getTotalSize());
        } else {

            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will be finalized locally");
            String localUri = generateLocalFileUri(ftw);

            File file = new File(localUri);
            if (!file.exists() || file.length() != ftw.getTotalSize()) {
                this.downloadErrorOccured(ftw, "InternalDownload(13) - fileSize:" + file.length() + " totalSize:" + ftw.getTotalSize());
            } else {

                LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download will be finalized on server");
                final AsnBinaryTransferDownloadCompletedOperation downloadCompletedOperation = new AsnBinaryTransferDownloadCompletedOperation();
                final AsnBinaryTransferDownloadCompletedArgument arg = new AsnBinaryTransferDownloadCompletedArgument();
                arg.setU8sTransferID(ftw.getServerId());
                arg.setBDownloadCompleted(true);
                downloadCompletedOperation.setAsnArgument(arg);

                webServiceConnector.executeInParallel(downloadCompletedOperation, new DownloadCompletedListener(this, ftw, downloadCompletedOperation));
            }
        }
    }

    /**
     * Mirrors uploadErrorOccured for the download queue: it acts only for the head, returns the
     * transfer to PENDING, moves the queue on and reports the error unless the transfer is
     * retrying or the user is logged out.
     */
    final void downloadErrorOccured(@Nonnull FileTransferWrapper ftw, final Object... errorDetails) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (!this.isDownloadInProgress(ftw)) {
            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download error occurred but not in progress");
            return;
        }

        String localizedErrorMessage = generateErrorMessage(errorDetails);
        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download error occurred (" + localizedErrorMessage + ")");
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.PENDING);
        if (checkForStopRetry(errorDetails)) {
            Mutable(ftw).stopRetry();
        }
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        downloadSyncQueue.remove(0);
        downloadStartTopOfQueue();

        if (isLoggedIn() && !ftw.isRetrying()) {
            errorListener.onErrorOccured(localizedErrorMessage);
        }
    }

    /**
     * The local URI is set to the storage file only at this point; after the event, the host is
     * told about the new file and the next queued download starts.
     */
    final void downloadCompleted(@Nonnull FileTransferWrapper ftw) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        if (!this.isDownloadInProgress(ftw)) {
            LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download completed but not in progress");
            return;
        }

        LOG.debug("File transfer wrapper id:" + ftw.getId() + "#" + ftw.getServerId() + " download completed: " + FileTransferManager.generateLocalFileUri(ftw));
        Mutable(ftw).setLocalUri(FileTransferManager.generateLocalFileUri(ftw));
        Mutable(ftw).setTransferStatus(FileTransferWrapper.TransferStatus.COMPLETED);
        this.fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ftw)));
        persistence.broadcastFileChange(ftw.getLocalUri());
        downloadSyncQueue.remove(0);
        downloadStartTopOfQueue();
    }
    //endregion

    //region Helper
    @Nonnull
    private String generateErrorMessage(final Object... errorDetails) {
        String localizedErrorMessage = "";
        //do not trust names, error details has not been set always
        if (errorDetails != null && errorDetails.length > 0) {
            for (int i = 0; i < errorDetails.length; i++) {
                Object o = errorDetails[i];
                if (o != null) {
                    if (o instanceof String) {
                        localizedErrorMessage += (String) o + " \n";
                    } else if (o instanceof AbstractAsnOperation) {
                        AbstractAsnOperation aao = (AbstractAsnOperation) o;
                        localizedErrorMessage += aao.getOperationName() + " failed\n";
                        if (aao.getAsnError() != null && aao.getAsnError() instanceof AsnRequestError) {
                            AsnRequestError asnRequestError = (AsnRequestError) aao.getAsnError();
                            localizedErrorMessage += asnRequestError.getU8sErrorString() + " (code:" + asnRequestError.getIErrorDetail() + ")\n";
                        }
                    } else if (o instanceof Exception) {
                        localizedErrorMessage += "Error(Exc): " + ((Exception) o).getLocalizedMessage() + " \n";
                    }
                }
            }
            localizedErrorMessage = localizedErrorMessage.trim();
        }
        if (StringUtils.isNullOrEmpty(localizedErrorMessage)) {
            localizedErrorMessage = "Unknown error during file transfer";
        }
        return localizedErrorMessage;
    }

    /**
     * True only when an operation in the details carries an AsnRequestError with one of the five
     * codes below. Internal errors passed as plain strings never stop retrying.
     */
    private boolean checkForStopRetry(final Object... errorDetails) {
        //do not trust names, error details has not been set always
        if (errorDetails != null && errorDetails.length > 0) {
            for (int i = 0; i < errorDetails.length; i++) {
                Object o = errorDetails[i];
                if (o != null && o instanceof AbstractAsnOperation) {
                    AbstractAsnOperation aao = (AbstractAsnOperation) o;
                    if (aao.getAsnError() != null && aao.getAsnError() instanceof AsnRequestError) {
                        AsnRequestError asnRequestError = (AsnRequestError) aao.getAsnError();

                        // errors which cannot be retried:
                        // ExtensionNotAllowed, FileTooBig, UnknownTransferID, FileDeleted, InvalidMetaData
                        if (asnRequestError.getIErrorDetail().intValue() == AsnBinaryTransferRequestErrorEnum.EXTENSIONNOTALLOWED.getValue()
                                || asnRequestError.getIErrorDetail().intValue() == AsnBinaryTransferRequestErrorEnum.FILETOOBIG.getValue()
                                || asnRequestError.getIErrorDetail().intValue() == AsnBinaryTransferRequestErrorEnum.UNKNOWNTRANSFERID.getValue()
                                || asnRequestError.getIErrorDetail().intValue() == AsnBinaryTransferRequestErrorEnum.FILEDELETED.getValue()
                                || asnRequestError.getIErrorDetail().intValue() == AsnBinaryTransferRequestErrorEnum.INVALIDMETADATA.getValue()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    //endregion
}
