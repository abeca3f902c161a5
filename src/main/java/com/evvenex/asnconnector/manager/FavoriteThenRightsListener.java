/*
 * Chains two requests. When the content-change reply passes checkResponse, the callback posts
 * setPresenceRightsForUserOnServer to the manager for the same contact, rights and listener. A
 * false return from checkResponse is treated as failure, and the listener gets a synthetic
 * AsnSetDynamicRightsOperation marked with an error instead.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnChangeClientContentOperation;
import com.evvenex.asn.AsnSetDynamicRightsOperation;
import com.evvenex.asn.AsnUserDynamicRights;
import com.evvenex.asn.AsnUtils;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

class FavoriteThenRightsListener implements RequestListener<AsnChangeClientContentOperation> {
    final ContactManager manager;
    final ContactWrapper contact;
    final AsnUserDynamicRights rights;
    final RequestListener listener;

    FavoriteThenRightsListener(ContactManager manager, ContactWrapper contact, AsnUserDynamicRights rights, RequestListener listener) {
        this.manager = manager;
        this.contact = contact;
        this.rights = rights;
        this.listener = listener;
    }

    @Override
    public void requestFinished(AsnChangeClientContentOperation operation, Exception exception) {
        if (!manager.checkResponse(operation,
                exception,
                false,
                new Callback<AsnChangeClientContentOperation>() {
                    @Override
                    public void call(AsnChangeClientContentOperation operation) {
                        // The rights request is handed to manager.execute, not sent inline from
                        // the reply handler.
                        manager.execute(() -> manager.setPresenceRightsForUserOnServer(contact, rights, listener));
            }
                }
        )) {
            // The content-change operation is not forwarded here; the listener receives a fresh
            // rights operation whose error is set by AsnUtils, together with the original
            // exception.
            AsnSetDynamicRightsOperation errorOperation = new AsnSetDynamicRightsOperation();
            AsnUtils.setAsnErrorOfAsnSetDynamicRightsOperation(errorOperation);

            //noinspection unchecked
            listener.requestFinished(errorOperation, exception);
        }
    }
}
