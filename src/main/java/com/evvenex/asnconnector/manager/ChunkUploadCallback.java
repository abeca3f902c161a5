/*
 * Handles the confirmed result of one chunk upload request. It checks the response and the
 * transfer state, and verifies the file is not already complete. It then marks the chunk's byte
 * range done in the shared ChunkProgressMap, updates progressSize, fires a change event, and
 * requests the next chunk or finishes the upload. ChunkUploadListener builds it and runs it on the
 * transfer manager's executor. Every failure goes to uploadErrorOccured and leaves progress
 * unchanged.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnSendBinaryChunkOperation;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.Collections;

import javax.annotation.Nullable;

class ChunkUploadCallback implements Callback<AsnSendBinaryChunkOperation> {
    final ChunkUploadListener listener;
    final FileTransferWrapper fileTransferWrapper;
    final long processingChunkOffset;
    /**
     * The chunk that was sent; here it is only used in the debug log.
     */
    final FileTransferManager.ChunkData chunkData;
    final FileTransferManager.ChunkProgressMap chunkProgressMap;
    /**
     * Size of the sent chunk, supplied by the caller; completeProcessing advances the progress map
     * by this amount.
     */
    final int processingChunkSize;

    ChunkUploadCallback(ChunkUploadListener listener, FileTransferWrapper fileTransferWrapper, long processingChunkOffset, FileTransferManager.ChunkData chunkData, FileTransferManager.ChunkProgressMap chunkProgressMap, int processingChunkSize) {
        this.listener = listener;
        this.fileTransferWrapper = fileTransferWrapper;
        this.processingChunkOffset = processingChunkOffset;
        this.chunkData = chunkData;
        this.chunkProgressMap = chunkProgressMap;
        this.processingChunkSize = processingChunkSize;
    }

    @Override
    public void call(@Nullable AsnSendBinaryChunkOperation op) {
        if(null == op || null == op.getAsnResult()) {
            listener.transferManager.uploadErrorOccured(fileTransferWrapper, "InternalUpload(09) - invalid or no result");
            return;
        }

        FileTransferManager.LOG.debug("File transfer wrapper id:"+fileTransferWrapper.getId()+"#"+ fileTransferWrapper.getServerId()+" chunk uploaded offset:"+ processingChunkOffset +" ChunkInfo => "+ chunkData.toString());
        if (fileTransferWrapper.getTransferStatus() != FileTransferWrapper.TransferStatus.PROCESSING) {
            listener.transferManager.uploadErrorOccured(fileTransferWrapper, "InternalUpload(08) - invalid state:" + fileTransferWrapper.getTransferStatus());
            return;
        }

        // A result arriving after completedOffset already reached totalSize would overshoot the
        // file size, so it is treated as an error.
        if(chunkProgressMap.completedOffset() >= fileTransferWrapper.getTotalSize()) {
            listener.transferManager.uploadErrorOccured(fileTransferWrapper, "InternalUpload(07) - completedOffset:"+chunkProgressMap.completedOffset()+" totalSize:"+fileTransferWrapper.getTotalSize());
            return;
        }

        //update local
        chunkProgressMap.completeProcessing(processingChunkOffset, processingChunkSize);
        // progressSize follows completedOffset, so only confirmed bytes are reported, not bytes
        // still being sent.
        FileTransferManager.Mutable(fileTransferWrapper).setProgressSize(chunkProgressMap.completedOffset());
        listener.transferManager.fireEvent(Action.CHANGED, Collections.<FileTransferWrapper>singletonList(CloneUtil.INSTANCE.clone(fileTransferWrapper)));

        //continue or complete
        if(chunkProgressMap.processingOffset() < fileTransferWrapper.getTotalSize()) {
            // More bytes remain to be sent. Once all are requested, completion starts only when
            // completedOffset equals totalSize, so with other chunks still in flight a later
            // callback finishes the upload.
            listener.transferManager.processUpload(fileTransferWrapper, chunkProgressMap);
        } else if (chunkProgressMap.completedOffset() == fileTransferWrapper.getTotalSize()) {
            listener.transferManager.uploadCompleteFileTransfer(fileTransferWrapper);
        }
    }
}
