/*
 * Receives the answer to a download initialisation request and, on the transfer manager's
 * executor, checks it and passes success to an InitDownloadCallback.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnInitBinaryTransferDownloadOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class InitDownloadListener implements RequestListener<AsnInitBinaryTransferDownloadOperation> {
    final FileTransferManager transferManager;
    final FileTransferWrapper fileTransferWrapper;
    final AsnInitBinaryTransferDownloadOperation operation;

    InitDownloadListener(FileTransferManager transferManager, FileTransferWrapper fileTransferWrapper, AsnInitBinaryTransferDownloadOperation operation) {
        this.transferManager = transferManager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = operation;
    }

    @Override
    public void requestFinished(@Nonnull AsnInitBinaryTransferDownloadOperation op, Exception e) {
        transferManager.execute(() -> {
            // An answer for a download that is no longer in progress is dropped silently.
            if (!transferManager.isDownloadInProgress(fileTransferWrapper)) {
                return;
            }

            // When checkResponse returns false, the failure is reported as a download error with
            // the op and exception received here.
            if (!transferManager.checkResponse(operation, e, true, new InitDownloadCallback(InitDownloadListener.this, fileTransferWrapper))) {
                transferManager.downloadErrorOccured(fileTransferWrapper, op, e);
            }
        });
    }
}
