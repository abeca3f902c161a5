/*
 * Handles the server's reply to a request that starts a binary upload. When the reply has a result
 * with a non-empty transfer ID, that ID is set on the wrapper as its server ID, the wrapper is put
 * into the manager's transfer map, and chunked upload starts. A missing result or an empty ID is
 * reported as an upload error through the manager, reached via the parent listener.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnInitBinaryTransferUploadOperation;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import javax.annotation.Nullable;

class InitUploadCallback implements Callback<AsnInitBinaryTransferUploadOperation> {
    /**
     * Gives this callback access to the manager that owns the transfer.
     */
    final InitUploadListener parent;
    final FileTransferWrapper fileTransferWrapper;

    InitUploadCallback(InitUploadListener parent, FileTransferWrapper fileTransferWrapper) {
        this.parent = parent;
        this.fileTransferWrapper = fileTransferWrapper;
    }

    public void call(@Nullable AsnInitBinaryTransferUploadOperation result) {
        if (result != null && result.getAsnResult() != null) {
            if (!StringUtils.isNullOrEmpty(result.getAsnResult().getU8sTransferID())) {
                FileTransferManager.Mutable(this.fileTransferWrapper).setServerId(result.getAsnResult().getU8sTransferID());
                this.parent.manager.fileTransferWrapperMap.put(this.fileTransferWrapper);
                this.parent.manager.chunkedUpload(this.fileTransferWrapper, 3);
            } else {
                this.parent.manager.uploadErrorOccured(this.fileTransferWrapper, "InternalUpload(03) - invalid or no transfer id");
            }
        } else {
            this.parent.manager.uploadErrorOccured(this.fileTransferWrapper, "InternalUpload(04) - invalid or no result");
        }

    }
}
