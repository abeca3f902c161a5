/*
 * Receives the answer to a settings request and, on the transfer manager's executor, checks it and
 * passes success to a SettingsCallback.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnGetBinaryTransferSettingsOperation;
import com.evvenex.asnconnector.connection.RequestListener;

import javax.annotation.Nullable;

class SettingsListener implements RequestListener<AsnGetBinaryTransferSettingsOperation> {
    final FileTransferManager transferManager;
    final AsnGetBinaryTransferSettingsOperation operation;

    SettingsListener(FileTransferManager transferManager, AsnGetBinaryTransferSettingsOperation operation) {
        this.transferManager = transferManager;
        this.operation = operation;
    }

    @Override
    public void requestFinished(@Nullable AsnGetBinaryTransferSettingsOperation op, Exception e) {
        // The boolean from checkResponse is not used, so a failed settings request triggers
        // nothing further here.
        transferManager.execute(() -> transferManager.checkResponse(operation, e, true, new SettingsCallback(SettingsListener.this)));
    }
}
