/*
 * Receives the network answer for one chunk upload and, on the transfer manager's executor, checks
 * it and passes success to a ChunkUploadCallback. That callback carries the chunk's offset, data,
 * size and the shared progress map; failures from checkResponse are reported as upload errors.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnSendBinaryChunkOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class ChunkUploadListener implements RequestListener<AsnSendBinaryChunkOperation> {
    final FileTransferManager transferManager;
    final FileTransferWrapper fileTransferWrapper;
    final AsnSendBinaryChunkOperation operation;
    final long processingChunkOffset;
    final FileTransferManager.ChunkData chunkData;
    final FileTransferManager.ChunkProgressMap chunkProgressMap;
    /**
     * Not used here; forwarded to the callback, which advances the progress map by it.
     */
    final int processingChunkSize;

    ChunkUploadListener(FileTransferManager transferManager, FileTransferWrapper fileTransferWrapper, AsnSendBinaryChunkOperation operation, long processingChunkOffset, FileTransferManager.ChunkData chunkData, FileTransferManager.ChunkProgressMap chunkProgressMap, int processingChunkSize) {
        this.transferManager = transferManager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = operation;
        this.processingChunkOffset = processingChunkOffset;
        this.chunkData = chunkData;
        this.chunkProgressMap = chunkProgressMap;
        this.processingChunkSize = processingChunkSize;
    }

    @Override
    public void requestFinished(@Nonnull AsnSendBinaryChunkOperation op, Exception e) {
        transferManager.execute(() -> {
            // An answer for an upload that is no longer in progress is ignored with no error and
            // no progress change.
            if(!transferManager.isUploadInProgress(fileTransferWrapper)) {
                return;
            }

            // checkResponse gets the operation stored at construction; when it returns false, the
            // error report uses the op and exception received by this method.
            if(!transferManager.checkResponse(operation, e, true, new ChunkUploadCallback(ChunkUploadListener.this, fileTransferWrapper, processingChunkOffset, chunkData, chunkProgressMap, processingChunkSize))) {
                transferManager.uploadErrorOccured(fileTransferWrapper, op, e);
            }
        });
    }
}
