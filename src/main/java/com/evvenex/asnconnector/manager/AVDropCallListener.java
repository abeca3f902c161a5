/*
 * Completes a request to drop an audio/video call: once the request finishes, the outcome is
 * logged and the local call is torn down with the reason stored at construction.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnAVDropCallOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;

class AVDropCallListener implements RequestListener<AsnAVDropCallOperation> {
    final VideoManager manager;
    final String callId;
    final AVCallContainer callToDrop;
    final AVDropReason reason;

    AVDropCallListener(VideoManager manager, String callId, AVCallContainer c, AVDropReason reason) {
        this.manager = manager;
        this.callId = callId;
        this.callToDrop = c;
        this.reason = reason;
    }

    public void requestFinished(AsnAVDropCallOperation operation, Exception exception) {
        // The work runs through manager.execute, and destroyLocalCall follows both the exception
        // and the success branch, so the local call is removed even when the drop request failed.
        manager.execute(() -> {
            if (exception != null) {
                VideoManager.LOG.debug("AVCALLEVENT: Rejecting call caused exception: " + exception.getMessage());
            } else {
                VideoManager.LOG.debug("AVCALLEVENT: Successfully " + operation.getOperationName() + " call ID " + this.callId);
            }
            manager.destroyLocalCall(callToDrop, reason);
        });
    }

}
