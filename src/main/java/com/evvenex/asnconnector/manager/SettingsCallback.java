/*
 * Receives the binary transfer settings result and writes each settings entry to the debug log;
 * nothing is stored or changed.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnBinaryTransferSettings;
import com.evvenex.asn.AsnBinaryTransferSettingsList;
import com.evvenex.asn.AsnGetBinaryTransferSettingsOperation;
import com.evvenex.asnconnector.event.Callback;

import javax.annotation.Nullable;

class SettingsCallback implements Callback<AsnGetBinaryTransferSettingsOperation> {
    final SettingsListener listener;

    SettingsCallback(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(@Nullable AsnGetBinaryTransferSettingsOperation op) {
        // A missing operation or result is ignored without any report, unlike the transfer
        // callbacks, which raise errors.
        if(null == op || null == op.getAsnResult()) {
            return;
        }

        AsnBinaryTransferSettingsList asnBinaryTransferSettingsList = op.getAsnResult().getAsnBinaryTransferSettingsList();
        FileTransferManager.LOG.debug("File Transfer settings received");
        // Writes one debug line per entry, showing the fields under the labels ServiceType,
        // enabled, NotAllowed, UpChunk, DownChunk, PrevDim and PrevSize.
        for (AsnBinaryTransferSettings x : asnBinaryTransferSettingsList) {
            FileTransferManager.LOG.debug("ServiceType:{} enabled:{} NotAllowed:{} UpChunk:{} DownChunk:{} PrevDim:{} PrevSize:{}",
                    x.getEServiceType(), x.getBEnabled(), x.getU8sNotAllowedExtensions(),
                    x.getIMaxChunkSizeUpload(), x.getIMaxChunkSizeDownload(),
                    x.getIMaxPreviewDimension(), x.getIMaxPreviewSize());
        }
    }
}
