/*
 * Handles the answer to a download initialisation request and chooses the next step by comparing
 * the wrapper's progressSize with totalSize: start fetching chunks, finish at once, or fail.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnInitBinaryTransferDownloadOperation;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nullable;

class InitDownloadCallback implements Callback<AsnInitBinaryTransferDownloadOperation> {
    final InitDownloadListener listener;
    final FileTransferWrapper fileTransferWrapper;

    InitDownloadCallback(InitDownloadListener listener, FileTransferWrapper fileTransferWrapper) {
        this.listener = listener;
        this.fileTransferWrapper = fileTransferWrapper;
    }

    @Override
    public void call(@Nullable AsnInitBinaryTransferDownloadOperation op) {
        if(null == op || null == op.getAsnResult()) {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(06) - invalid or no result");
            return;
        }

        // progressSize below totalSize means bytes are still missing, e.g. 0 of 1000, so chunk
        // downloading starts. Equal sizes, including 0 of 0, go straight to completion. A
        // progressSize above totalSize is reported as an error.
        if(fileTransferWrapper.getProgressSize() < fileTransferWrapper.getTotalSize()) {
            listener.transferManager.processDownload(fileTransferWrapper, 3);
        } else if (fileTransferWrapper.getProgressSize() == fileTransferWrapper.getTotalSize()) {
            listener.transferManager.downloadCompleteFileTransfer(fileTransferWrapper);
        } else {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(05) - progressSize:"+fileTransferWrapper.getProgressSize()+" totalSize:"+fileTransferWrapper.getTotalSize());
        }
    }
}
