/*
 * After a subscription reply passes checkResponse, posts work to the manager that raises a
 * negative runtime-data revision to 0.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnSubscribeClientContentOperation;
import com.evvenex.asnconnector.connection.RequestListener;

class SubscribeClientContentListener implements RequestListener<AsnSubscribeClientContentOperation> {
    final  ContactManager manager;

    SubscribeClientContentListener(ContactManager manager) {
        this.manager = manager;
    }

    @Override
    public void requestFinished(AsnSubscribeClientContentOperation operation, Exception exception) {
        manager.checkResponse(operation,
                exception,
                true,
                operation1 -> manager.execute(() -> {
            // Non-negative revisions are left as they are; for example, -1 becomes 0, while 5
            // stays 5.
            if (manager.revision.getRevisionNumber() < 0) {
                manager.setRevisionOfRuntimeData(0);
            }
    }));
    }
}
