/*
 * Listens for the end of the request that starts a binary upload and hands the reply back to the
 * manager. The follow-up work is queued through the manager's execute. It returns quietly if the
 * upload is no longer in progress. Otherwise checkResponse routes the reply to an
 * InitUploadCallback, and an upload error is reported when checkResponse returns false.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnInitBinaryTransferUploadOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nonnull;

class InitUploadListener implements RequestListener<AsnInitBinaryTransferUploadOperation> {
    final FileTransferManager manager;
    final FileTransferWrapper fileTransferWrapper;
    final AsnInitBinaryTransferUploadOperation operation;

    InitUploadListener(FileTransferManager manager, FileTransferWrapper fileTransferWrapper, AsnInitBinaryTransferUploadOperation uploadOperation) {
        this.manager = manager;
        this.fileTransferWrapper = fileTransferWrapper;
        this.operation = uploadOperation;
    }

    public void requestFinished(@Nonnull final AsnInitBinaryTransferUploadOperation savedOperation, Exception e) {
        this.manager.execute(() -> {
            if (!this.manager.isUploadInProgress(this.fileTransferWrapper)) {
                return;
            } else {
                if (!this.manager.checkResponse(this.operation, e, true, new InitUploadCallback(this, fileTransferWrapper))) {
                    this.manager.uploadErrorOccured(this.fileTransferWrapper, savedOperation, e);
                }
            }
        });
    }
}
