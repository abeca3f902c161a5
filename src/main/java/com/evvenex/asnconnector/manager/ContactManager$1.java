/*
 * Handles the reply to a contact image request. The manager's execute method runs the work, which
 * clears the pending entry for tripleIdString and, for a non-null operation, passes the reply to
 * checkResponse. The callback given to checkResponse forwards the reply to the caller's listener.
 * When the result holds image data, it also stores the new image hash on each local wrapper with
 * the same contact id and queues a deferred CHANGED event for it.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnRequestContactImageOperation;
import com.evvenex.asn.AsnRequestContactImageResult;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import javax.annotation.Nullable;

/**
 * Listener of requestImage
 */
class ContactManager$1 implements RequestListener<AsnRequestContactImageOperation> {
    final  ContactManager manager;
    final String tripleIdString;
    final RequestListener listener;

    final ContactWrapper contactWrapper;

    ContactManager$1(ContactManager manager, String tripleIdString, RequestListener listener, ContactWrapper contactWrapper) {
        this.manager = manager;
        this.tripleIdString = tripleIdString;
        this.listener = listener;
        this.contactWrapper = contactWrapper;
    }

    @Override
    public void requestFinished(@Nullable AsnRequestContactImageOperation operation, Exception exception) {
        manager.execute(() -> {
            // The entry is removed before the null check, so it is cleared even when operation is
            // null and nothing else happens.
            manager.imageRequests.remove(tripleIdString);

            if (operation != null) {
                manager.checkResponse(operation,
                        exception,
                        true,
                        operation1 -> {
                            listener.requestFinished(operation, exception);
                            if (operation1 != null) {
                                if (((AsnRequestContactImageResult) operation1.getAsnResult()).getSImageData() != null) {
                                    // The hash is written to every wrapper sharing the contact id,
                                    // so duplicate entries of one contact stay in step.
                                    for (ContactWrapper contactWrapperFromMap : manager._getContactByContactId(contactWrapper.getContactId())) {
                                        ContactManager.Mutable(contactWrapperFromMap).setImageHash(((AsnRequestContactImageResult) operation1.getAsnResult()).getU8sImageHash());

                                        manager.deferredContactImageEvents.fireDeferredEvent(Action.CHANGED, contactWrapperFromMap);
                                    }
                                }
                            }
                        }
                );
            } else {
                ContactManager.LOG.error("ContactManager.requestImage: operation is null. Did not check response of ImageDownloadRequest.");
            }
    });
    }
}
