/*
 * Receives the server's answer to a call state change operation and passes the operation and any
 * exception to the manager's checkResponse, with the fixed arguments true and null.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnAVCallStateChangedOperation;
import com.evvenex.asnconnector.connection.RequestListener;

class AVCallStateChangedListener implements RequestListener<AsnAVCallStateChangedOperation> {
    final VideoManager manager;

    AVCallStateChangedListener(VideoManager manager) {
        this.manager = manager;
    }

    public void requestFinished(AsnAVCallStateChangedOperation operation, Exception exception) {
        this.manager.checkResponse(operation, exception, true, null);
    }
}
