/*
 * Handles the result of one chunk download request. It checks the response and the transfer state,
 * writes the received bytes into the local file at the chunk's offset and marks the chunk done in
 * the shared ChunkProgressMap. It then publishes progress and either requests the next chunk or
 * finishes the download. ChunkDownloadListener creates it and runs it on the transfer manager's
 * executor. Each failure is reported through downloadErrorOccured and returns before progress is
 * touched.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnReceiveBinaryChunkOperation;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.Collections;

import javax.annotation.Nullable;

class ChunkDownloadCallback implements Callback<AsnReceiveBinaryChunkOperation> {
    /**
     * Gives access to the transfer manager, which receives errors, events and the next step.
     */
    final ChunkDownloadListener listener;
    final FileTransferWrapper fileTransferWrapper;
    /**
     * Byte offset where this chunk starts in the file; used both for the file write and as the
     * start passed to completeProcessing.
     */
    final long processingChunkOffset;
    /**
     * Progress map shared by all chunk requests of one transfer; its completedOffset feeds
     * progressSize and the end checks.
     */
    final FileTransferManager.ChunkProgressMap chunkProgressMap;

    ChunkDownloadCallback(ChunkDownloadListener listener, FileTransferWrapper fileTransferWrapper, long processingChunkOffset, FileTransferManager.ChunkProgressMap chunkProgressMap) {
        this.listener = listener;
        this.fileTransferWrapper = fileTransferWrapper;
        this.processingChunkOffset = processingChunkOffset;
        this.chunkProgressMap = chunkProgressMap;
    }

    @Override
    public void call(@Nullable AsnReceiveBinaryChunkOperation op) {
        if (null == op || null == op.getAsnResult()) {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(11) - invalid or no result");
            return;
        }

        FileTransferManager.ChunkData chunkData = new FileTransferManager.ChunkData(op.getAsnResult().getOsChunkData());
        // The size comes from the bytes actually received, so a short last chunk advances progress
        // by exactly what arrived.
        int processingChunkSize = chunkData.getByteData().length;

        FileTransferManager.LOG.debug("File transfer wrapper id:" + fileTransferWrapper.getId() + "#" + fileTransferWrapper.getServerId() + " chunk downloaded offset:" + processingChunkOffset + " ChunkInfo => " + chunkData.toString());
        if (fileTransferWrapper.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(10) - invalid state:" + fileTransferWrapper.getTransferStatus());
            return;
        }

        // A chunk arriving when completedOffset already reaches totalSize would push progress past
        // the file size, e.g. totalSize 1000 with completedOffset 1000 is rejected.
        if (chunkProgressMap.completedOffset() >= fileTransferWrapper.getTotalSize()) {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(09) - completedSize:" + chunkProgressMap.completedOffset() + " totalSize:" + fileTransferWrapper.getTotalSize());
            return;
        }

        //update local
        if (!chunkData.writeToFile(FileTransferManager.generateLocalFileUri(fileTransferWrapper), processingChunkOffset)) {
            //if write fails, process is broken
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(08) - file write failed");
            return;
        }
        // Progress is recorded only after the write succeeded, so a failed write never counts as
        // downloaded.
        chunkProgressMap.completeProcessing(processingChunkOffset, processingChunkSize);
        FileTransferManager.Mutable(fileTransferWrapper).setProgressSize(chunkProgressMap.completedOffset());
        // Event listeners receive a clone, so they see the wrapper as it is at this moment.
        listener.transferManager.fireEvent(Action.CHANGED, Collections.<FileTransferWrapper>singletonList(CloneUtil.INSTANCE.clone(fileTransferWrapper)));

        //continue or complete
        if (chunkProgressMap.processingOffset() < fileTransferWrapper.getTotalSize()) {
            // While processingOffset is below totalSize another chunk is requested. Once it
            // reaches totalSize, completion starts only when completedOffset equals totalSize. If
            // other chunks are still in flight, neither branch runs and a later callback finishes
            // the download.
            listener.transferManager.processDownload(fileTransferWrapper, chunkProgressMap);
        } else if (chunkProgressMap.completedOffset() == fileTransferWrapper.getTotalSize()) {
            listener.transferManager.downloadCompleteFileTransfer(fileTransferWrapper);
        }
    }
}
