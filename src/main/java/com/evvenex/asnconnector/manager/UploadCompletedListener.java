/*
 * Receives the answer to the upload-completed request and, on the transfer manager's executor,
 * checks it and passes success to an UploadCompletedCallback.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnBinaryTransferUploadCompletedOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class UploadCompletedListener implements RequestListener<AsnBinaryTransferUploadCompletedOperation> {
    final FileTransferManager transferManager;
    /**
     * The transfer this request finishes; also handed to the callback.
     */
    final FileTransferWrapper fileTransferWrapper;
    final AsnBinaryTransferUploadCompletedOperation operation;

    UploadCompletedListener(FileTransferManager transferManager, FileTransferWrapper fileTransferWrapper, AsnBinaryTransferUploadCompletedOperation operation) {
        this.transferManager = transferManager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = operation;
    }

    @Override
    public void requestFinished(@Nonnull AsnBinaryTransferUploadCompletedOperation op, Exception e) {
        transferManager.execute(() -> {
            // Once the upload is no longer in progress nothing is done, so a late answer can
            // neither complete nor fail it.
            if (!transferManager.isUploadInProgress(fileTransferWrapper)) {
                return;
            }

            // A false result from checkResponse is reported as an upload error with the op and
            // exception received here.
            if (!transferManager.checkResponse(operation, e, true, new UploadCompletedCallback(UploadCompletedListener.this, fileTransferWrapper))) {
                transferManager.uploadErrorOccured(fileTransferWrapper, op, e);
            }
        });
    }
}
