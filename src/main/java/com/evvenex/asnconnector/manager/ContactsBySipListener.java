/*
 * Handles the reply to a presence request for a list of SIP addresses. The manager's execute
 * method runs the work, and the reply goes through checkResponse. Its callback turns each returned
 * remote contact into a wrapper carrying its presence. It then either adds the wrapper as a
 * temporary contact with an ADDED event, or merges it into the existing local wrappers with a
 * CHANGED event. Requested addresses with no matching contact are recorded in
 * contactRequestsResultedWithNotFound, all requested addresses leave contactRequests, and the
 * optional listener is notified.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnGetAndSubscribePresenceOperation;
import com.evvenex.asn.AsnGetAndSubscribePresenceResult;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapperMutable;
import com.evvenex.asnconnector.util.reflection.CloneUtil;
import com.evvenex.asnconnector.util.reflection.MergeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ContactsBySipListener implements RequestListener<AsnGetAndSubscribePresenceOperation> {
    final ContactManager manager;
    final List sipAddressListToRequest;
    final RequestListener listener;

    ContactsBySipListener(ContactManager manager, List sipAddressListToRequest, RequestListener listener) {
        this.manager = manager;
        this.sipAddressListToRequest = sipAddressListToRequest;
        this.listener = listener;
    }

    @Override
    public void requestFinished(AsnGetAndSubscribePresenceOperation operation, Exception exception) {
        manager.execute(() -> {
            manager.checkResponse(operation,
                    exception,
                    true,
                    new Callback<AsnGetAndSubscribePresenceOperation>() {
                        @Override
                        public void call(AsnGetAndSubscribePresenceOperation operation1) {
                            // Starts as a copy of every requested address, and each returned
                            // contact's id is removed from it; a request for a and b answered only
                            // by a contact with id a leaves b. List.remove drops one occurrence,
                            // so a duplicated address keeps one copy.
                            List<String> notFound = new ArrayList<String>(sipAddressListToRequest);
                            if (!operation.getAsnResult().getSeqSubscribedPresence().isEmpty()) {
                                ContactManager.LOG.debug(("Processing Presence Update. Count: " + operation.getAsnResult().getSeqSubscribedPresence().size() + " - requestContactsFromServerBySip"));

                                for (AsnPresence presence : operation.getAsnResult().getSeqSubscribedPresence()) {
                                    if (presence.getAsnRemoteContact() != null) {
                                        notFound.remove(presence.getU8sContactId());
                                        ContactWrapper remoteContactToAdd = new ContactWrapperMutable(presence.getAsnRemoteContact());

                                        // Presence is attached before the wrapper is added or
                                        // merged, so both paths carry it.
                                        ContactManager.Mutable(remoteContactToAdd).setPresence(presence);

                                        List<ContactWrapper> contactWrappers = manager._getContactByContactId(remoteContactToAdd.getContactId());
                                        if (contactWrappers.isEmpty()) {
                                            /*
                                              Server returned the requested contact, but it is not in our list yet.
                                             */
                                            manager.temporaryContacts.addContactToLookup(remoteContactToAdd);

                                            manager.fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(remoteContactToAdd)));
                                        } else {
                                            for (ContactWrapper contactWrapper : contactWrappers) {
                                                MergeUtil.INSTANCE.merge(contactWrapper, remoteContactToAdd);
                                            }

                                            // One CHANGED event covers all merged wrappers for
                                            // this contact, passed as a clone of the list.
                                            manager.fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(contactWrappers));
                                        }
                                    }
                                }
                            }

                            // When the presence sequence is empty, every requested address is
                            // recorded as not found.
                            manager.contactRequestsResultedWithNotFound.addAll(notFound);
                        }
                    }
            );

            // removeAll clears all occurrences of each requested address, after checkResponse
            // returns and regardless of its outcome.
            manager.contactRequests.removeAll(sipAddressListToRequest);

            if (listener != null) {
                listener.requestFinished(operation, exception);
            }
    });
    }
}
