/*
 * After a content-change request with no ASN error and no exception, posts work to the manager.
 * That work takes the contact out of the temporary lookup and, if the contact has no presence
 * rights of its own, sets them to EPUBLIC on the server. The caller's listener is notified in
 * every case, right after posting rather than after that work.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnChangeClientContentOperation;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asn.AsnUserDynamicRights;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

class ContactManager$8 implements RequestListener<AsnChangeClientContentOperation> {
    final  ContactManager manager;
    final ContactWrapper contactWrapper;
    final RequestListener listener;

    ContactManager$8(ContactManager manager, ContactWrapper contactWrapper, RequestListener listener) {
        this.manager = manager;
        this.contactWrapper = contactWrapper;
        this.listener = listener;
    }

    @Override
    public void requestFinished(AsnChangeClientContentOperation operation, Exception exception) {
        if (operation.getAsnError() == null &&
                exception == null) {
            manager.execute(() -> {
                // A missing minimum or actual permission object counts as no rights; only a
                // presence-rights value strictly above EBLOCKED's value counts as set.
                int clientSetBoundaryRights = contactWrapper.getMinimumPermissions() == null ? -1 : contactWrapper.getMinimumPermissions().getPresenceRights();
                boolean hasClientSetBoundaries = clientSetBoundaryRights > AsnPresenceCommonRights.EBLOCKED.getValue();
                boolean hasActualRights = contactWrapper.getActualPermissions() == null ? false : contactWrapper.getActualPermissions().getPresenceRights() > AsnPresenceCommonRights.EBLOCKED.getValue();
                boolean hasRightChallenges = manager.contactHasUnansweredRightChallenges(contactWrapper);

                if (manager.temporaryContacts.contains(contactWrapper)) {
                    manager.temporaryContacts.removeContactFromLookup(contactWrapper);
                }

                // All three must be false; for example, a contact with an unanswered right
                // challenge keeps its current rights even with no boundaries.
                if (!hasClientSetBoundaries &&
                        !hasActualRights &&
                        !hasRightChallenges) {
                    AsnUserDynamicRights asnUserDynamicRights = new AsnUserDynamicRights();
                    asnUserDynamicRights.setIPresenceRights(AsnPresenceCommonRights.EPUBLIC.getValue());

                    // A null listener is passed, so the outcome of this rights request is not
                    // reported to anyone here.
                    manager.setPresenceRightsForUserOnServer(contactWrapper, asnUserDynamicRights, null);
                }
    });
        }

        listener.requestFinished(operation, exception);
    }
}
