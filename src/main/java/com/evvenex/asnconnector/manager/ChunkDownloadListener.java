/*
 * Receives the network answer for one chunk download and handles it on the transfer manager's
 * executor, passing a checked response to a ChunkDownloadCallback that carries the same offset and
 * progress map.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnReceiveBinaryChunkOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class ChunkDownloadListener implements RequestListener<AsnReceiveBinaryChunkOperation> {
    /**
     * Also read by ChunkDownloadCallback to report errors and continue the transfer.
     */
    final FileTransferManager transferManager;
    final FileTransferWrapper fileTransferWrapper;
    final AsnReceiveBinaryChunkOperation operation;
    final long processingChunkOffset;
    final FileTransferManager.ChunkProgressMap chunkProgressMap;

    ChunkDownloadListener(FileTransferManager transferManager, FileTransferWrapper fileTransferWrapper, AsnReceiveBinaryChunkOperation operation, long processingChunkOffset, FileTransferManager.ChunkProgressMap chunkProgressMap) {
        this.transferManager = transferManager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = operation;
        this.processingChunkOffset = processingChunkOffset;
        this.chunkProgressMap = chunkProgressMap;
    }

    @Override
    public void requestFinished(@Nonnull AsnReceiveBinaryChunkOperation op, Exception e) {
        // The answer is handled inside execute, through the manager's executor, instead of
        // directly in this method.
        transferManager.execute(() -> {
            // An answer for a download that is no longer in progress is dropped without any error
            // or progress change.
            if (!transferManager.isDownloadInProgress(fileTransferWrapper)) {
                return;
            }

            // checkResponse gets the operation stored at construction; when it returns false, the
            // error report uses the op and exception received here.
            if (!transferManager.checkResponse(operation, e, true, new ChunkDownloadCallback(ChunkDownloadListener.this, fileTransferWrapper, processingChunkOffset, chunkProgressMap))) {
                transferManager.downloadErrorOccured(fileTransferWrapper, op, e);
            }
        });
    }
}
