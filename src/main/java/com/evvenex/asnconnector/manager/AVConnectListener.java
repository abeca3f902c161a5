/*
 * Passes a finished connect operation and any exception to the manager's checkResponse, with the
 * fixed arguments true and null, as the call state change listener does.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnAVConnectOperation;
import com.evvenex.asnconnector.connection.RequestListener;

class AVConnectListener implements RequestListener<AsnAVConnectOperation> {
    final VideoManager manager;

    AVConnectListener(VideoManager manager) {
        this.manager = manager;
    }

    public void requestFinished(AsnAVConnectOperation operation, Exception exception) {
        this.manager.checkResponse(operation, exception, true, null);
    }
}
