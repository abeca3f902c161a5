/*
 * Last step of an upload: once the answer to the upload-completed request carries a result, the
 * transfer manager is told the upload is done. A missing operation or result is reported as an
 * upload error instead.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnBinaryTransferUploadCompletedOperation;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nullable;

class UploadCompletedCallback implements Callback<AsnBinaryTransferUploadCompletedOperation> {
    final UploadCompletedListener listener;
    final FileTransferWrapper fileTransferWrapper;

    UploadCompletedCallback(UploadCompletedListener listener, FileTransferWrapper fileTransferWrapper) {
        this.listener = listener;
        this.fileTransferWrapper = fileTransferWrapper;
    }

    @Override
    public void call(@Nullable AsnBinaryTransferUploadCompletedOperation op) {
        if(null == op || null == op.getAsnResult()) {
            listener.transferManager.uploadErrorOccured(fileTransferWrapper, "InternalUpload(12) - invalid or no result");
            return;
        }

        // Reached only with a non-null operation and result, so completion is never signalled for
        // an empty answer.
        listener.transferManager.uploadCompleted(fileTransferWrapper);
    }
}
