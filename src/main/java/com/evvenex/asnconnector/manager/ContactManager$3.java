/*
 * Handles the reply to a contact search by query. The manager's execute method runs the work, and
 * the reply goes through checkResponse. Its callback adds the first found contact as a temporary
 * contact when no local wrapper has its id, and fires ADDED with a clone. Afterwards the query is
 * dropped from contactRequests and the optional listener is notified.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnFindContactsOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapperMutable;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.Collections;
import java.util.List;

class ContactManager$3 implements RequestListener<AsnFindContactsOperation> {
    final ContactManager manager;
    final String query;
    final RequestListener listener;

    ContactManager$3(ContactManager manager, String query, RequestListener listener) {
        this.manager = manager;
        this.query = query;
        this.listener = listener;
    }

    @Override
    public void requestFinished(AsnFindContactsOperation operation, Exception exception) {
        manager.execute(() -> {
            manager.checkResponse(operation,
                    exception,
                    false,
                    new Callback<AsnFindContactsOperation>() {
                        @Override
                        public void call(AsnFindContactsOperation operation) {
                            if (!operation.getAsnResult().getContactList().isEmpty()) {
                                // Only the first entry of the result list is used; any further
                                // matches are ignored.
                                ContactWrapper remoteContact = new ContactWrapperMutable(operation.getAsnResult().getContactList().get(0));

                                List<ContactWrapper> contactWrapper = manager._getContactByContactId(remoteContact.getContactId());
                                if (contactWrapper.isEmpty()) {
                                    manager.temporaryContacts.addContactToLookup(remoteContact);

                                    manager.fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(remoteContact)));
                                }
                            }

                            // This runs whenever the callback runs, whether or not a contact was
                            // found or added.
                            manager.contactRequestsResultedWithNotFound.add(query);
                        }
                    }
            );

            // This runs after checkResponse returns, whether or not the callback ran, so the query
            // is no longer pending either way.
            manager.contactRequests.remove(query);

            if (listener != null) {
                listener.requestFinished(operation, exception);
            }
    });
    }
}
