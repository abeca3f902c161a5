/*
 * Receives the answer to the download-completed request and, on the transfer manager's executor,
 * checks it and passes success to a DownloadCompletedCallback.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnBinaryTransferDownloadCompletedOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class DownloadCompletedListener implements RequestListener<AsnBinaryTransferDownloadCompletedOperation> {
    final FileTransferManager transferManager;
    /**
     * The transfer this request finishes; also handed to the callback.
     */
    final FileTransferWrapper fileTransferWrapper;
    final AsnBinaryTransferDownloadCompletedOperation operation;

    DownloadCompletedListener(FileTransferManager transferManager, FileTransferWrapper fileTransferWrapper, AsnBinaryTransferDownloadCompletedOperation operation) {
        this.transferManager = transferManager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = operation;
    }

    @Override
    public void requestFinished(@Nonnull AsnBinaryTransferDownloadCompletedOperation op, Exception e) {
        transferManager.execute(() -> {
            // Once the download is no longer in progress nothing is done, so a late answer can
            // neither complete nor fail it.
            if (!transferManager.isDownloadInProgress(fileTransferWrapper)) {
                return;
            }

            // A false result from checkResponse is reported as a download error with the op and
            // exception received here.
            if (!transferManager.checkResponse(operation, e, true, new DownloadCompletedCallback(DownloadCompletedListener.this, fileTransferWrapper))) {
                transferManager.downloadErrorOccured(fileTransferWrapper, op, e);
            }
        });
    }
}
