/*
 * Last step of a download: once the answer to the download-completed request carries a result, the
 * transfer manager is told the download is done. A missing operation or result is reported as a
 * download error instead.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnBinaryTransferDownloadCompletedOperation;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import javax.annotation.Nullable;

class DownloadCompletedCallback implements Callback<AsnBinaryTransferDownloadCompletedOperation> {
    final DownloadCompletedListener listener;
    final FileTransferWrapper fileTransferWrapper;

    DownloadCompletedCallback(DownloadCompletedListener listener, FileTransferWrapper fileTransferWrapper) {
        this.listener = listener;
        this.fileTransferWrapper = fileTransferWrapper;
    }

    @Override
    public void call(@Nullable AsnBinaryTransferDownloadCompletedOperation op) {
        if(null == op || null == op.getAsnResult()) {
            listener.transferManager.downloadErrorOccured(fileTransferWrapper, "InternalDownload(14) - invalid or no result");
            return;
        }

        // Reached only with a non-null operation and result, so completion is never signalled for
        // an empty answer.
        listener.transferManager.downloadCompleted(fileTransferWrapper);
    }
}
