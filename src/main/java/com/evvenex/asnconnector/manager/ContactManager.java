/*
 * Keeps a client-side model of the user's own contact, the contacts in favorites and
 * administrative monitor groups, contacts looked up on demand, and pending presence-rights
 * challenges, and keeps that model in step with the server behind WebServiceConnector. Requests
 * are built as Asn operations and sent either directly with executeInParallel or one at a time
 * through QueuedRequest. Their results, and the server events subscribed in
 * registerForWebserviceEvents, are handed back into execute before they touch state; public
 * getters instead take tryLock() and hand out clones. Group structure comes from server content
 * events or persistence: wrapGroups turns it into the ContactGroup cache, and fillGroups fills
 * those groups from persistedContacts and moves contacts that no group uses into
 * temporaryContacts. Changes are reported to subscribers through fireEvent as ADDED, CHANGED or
 * REMOVED lists.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnAbsentState;
import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asn.AsnAbsentStateResetArgument;
import com.evvenex.asn.AsnAbsentStateResetOperation;
import com.evvenex.asn.AsnAbsentStateSetUserArgument;
import com.evvenex.asn.AsnAbsentStateSetUserOperation;
import com.evvenex.asn.AsnActualUserDynamicRights;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupAddedArgument;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupAddedOperation;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupChangedArgument;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupChangedOperation;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupRemovedArgument;
import com.evvenex.asn.AsnAdministrativeMonitorContentGroupRemovedOperation;
import com.evvenex.asn.AsnAdministrativeMonitorGroup;
import com.evvenex.asn.AsnAdministrativeMonitorGroupList;
import com.evvenex.asn.AsnChangeClientContentArgument;
import com.evvenex.asn.AsnChangeClientContentOperation;
import com.evvenex.asn.AsnClientContentChangedOperation;
import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentGroupClusterList;
import com.evvenex.asn.AsnClientContentGroupList;
import com.evvenex.asn.AsnClientContentItem;
import com.evvenex.asn.AsnClientContentItemList;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnCustomNote;
import com.evvenex.asn.AsnCustomNoteSetArgument;
import com.evvenex.asn.AsnCustomNoteSetOperation;
import com.evvenex.asn.AsnFindContactsArgument;
import com.evvenex.asn.AsnFindContactsOperation;
import com.evvenex.asn.AsnGetAndSubscribeAdministrativeMonitorContentArgument;
import com.evvenex.asn.AsnGetAndSubscribeAdministrativeMonitorContentOperation;
import com.evvenex.asn.AsnGetAndSubscribePresenceArgument;
import com.evvenex.asn.AsnGetAndSubscribePresenceOperation;
import com.evvenex.asn.AsnGetContactByEntryIDArgument;
import com.evvenex.asn.AsnGetContactByEntryIDOperation;
import com.evvenex.asn.AsnMyPresenceRightsChallengeOperation;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactID;
import com.evvenex.asn.AsnNetDatabaseContactIDList;
import com.evvenex.asn.AsnNetDatabaseContactList;
import com.evvenex.asn.AsnNetDatabaseFindOptionIFlags;
import com.evvenex.asn.AsnNetDatabaseFindOptions;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asn.AsnPresenceList;
import com.evvenex.asn.AsnPresenceRightsMasks;
import com.evvenex.asn.AsnPresenceSubscriptionFlags;
import com.evvenex.asn.AsnRequestContactImageArgument;
import com.evvenex.asn.AsnRequestContactImageOperation;
import com.evvenex.asn.AsnRequestLargeProfileImageArgument;
import com.evvenex.asn.AsnRequestLargeProfileImageOperation;
import com.evvenex.asn.AsnRequestLargeProfileImageResult;
import com.evvenex.asn.AsnSetDynamicRightsArgument;
import com.evvenex.asn.AsnSetDynamicRightsOperation;
import com.evvenex.asn.AsnSettingsDynamicRightsChangedOperation;
import com.evvenex.asn.AsnSubscribeClientContentArgument;
import com.evvenex.asn.AsnSubscribeClientContentFlags;
import com.evvenex.asn.AsnSubscribeClientContentOperation;
import com.evvenex.asn.AsnUpdatePresenceOperation;
import com.evvenex.asn.AsnUserDynamicRights;
import com.evvenex.asn.AsnUserStaticRights;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.connection.AsnDatabaseID;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.Challenge;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactId;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapperMutable;
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.PhoneNumberToContactCache;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;
import com.evvenex.asnconnector.util.reflection.MergeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two contact stores are kept apart: persistedContacts holds contacts that groups refer to and is
 * written by persistData, while temporaryContacts holds contacts added by lookups, image requests
 * or subscriptions and is never saved. Contacts move between the two as favorites, administrative
 * monitor groups and server content change.
 */
public class ContactManager extends AbstractManager {

    /**
     * loggedIn compares each stored contact's entry database id with this value. A match sends the
     * contact's SIP address into the subscription that also asks for EPRESENCESUBSCRIPTIONDATA.
     */
    public final static String CONTACT_DB_ID_FEDERATION = "DB23";
    /**
     * Default page size for the four-argument searchContacts; it is sent as iMaxNumEntries.
     */
    public static final int SEARCH_MAX_COUNT = 100;

    /**
     * Storage that the manager writes in persistData and reads back in readPersistedData and
     * getOwnStaticRights. Contacts and the group cluster are saved and read against a Revision, so
     * a reader can ignore data that belongs to another revision.
     */
    public interface Persistence {
        /**
         * Called only when the current revision number is zero or greater; readPersistedData
         * throws away whatever is read for a negative revision.
         */
        List<ContactWrapper> readContacts(Revision forRevision);

        /**
         * Its result goes through wrapGroups unless it is null or empty, in which case the live
         * cluster list is cleared instead.
         */
        AsnClientContentGroupClusterList readGroupCluster(Revision forRevision);

        /**
         * A null result leaves ownContact unchanged.
         */
        @Nullable
        ContactWrapper readOwnContact();

        /**
         * persistData counts this callback as one of the three releases it waits for; loggedIn
         * passes a callback that does nothing.
         */
        void saveOwnContact(ContactWrapper ownContact, Callback<Void> callback);

        /**
         * Synchronous, unlike the other save methods, so persistData does not wait on it.
         */
        void saveStaticRights(int staticRights);

        /**
         * Read once by readPersistedData, and lazily by getOwnStaticRights while the in-memory
         * value is still the -1 sentinel.
         */
        int readStaticRights();

        /**
         * The list passed in has had each contact's presence set to null, so presence is never
         * stored.
         */
        void saveContacts(List<ContactWrapper> persistedContacts, Revision newRevision, Callback<Void> callback);

        /**
         * The cluster passed in may be null when nothing was received yet, and it may include the
         * locally built admin cluster that wrapGroups inserts.
         */
        void saveGroupCluster(AsnClientContentGroupClusterList groupCluster, Revision newRevision, Callback<Void> callback);
    }

    @Nonnull
    static final Logger LOG = LoggerFactory.getLogger(ContactManager.class);

    /**
     * -1 means "not yet known": getOwnStaticRights then loads the value from persistence. The
     * field is read and written inside synchronized blocks on itself, so getOwnStaticRights can
     * load and return the value in one step. As a bit mask, -1 has every bit set, so it passes any
     * hasStaticRight test.
     */
    @Nonnull
    private final AtomicInteger ownStaticRights = new AtomicInteger(-1);
    /**
     * Placeholder that ownContact equals until a real contact is set. isOwnContactValid compares
     * against it with equals, and clearPersistedData restores it.
     */
    @Nonnull
    private final ContactWrapper OWN_CONTACT_DUMMY_INSTANCE = new ContactWrapperMutable("Me");
    /**
     * Final, and always changed in place through Mutable(ownContact).set(...). The object given to
     * addOwnContactSubscriber therefore stays the one that later updates are made on.
     */
    @Nonnull
    private final ContactWrapper ownContact = new ContactWrapperMutable(OWN_CONTACT_DUMMY_INSTANCE);
    /**
     * Contacts that the server content or administrative monitor groups refer to. fillGroups reads
     * this store to fill groups, and persistData saves it.
     */
    @Nonnull
    private final PhoneNumberToContactCache persistedContacts = new PhoneNumberToContactCache();
    /**
     * Contacts known only for the current session: image and subscription targets, contacts added
     * by addContactsIfNotExist, and contacts that removeUnusedContactsFromPersistedContacts or a
     * server removal pushed out of persistedContacts.
     */
    @Nonnull
    final PhoneNumberToContactCache temporaryContacts = new PhoneNumberToContactCache();
    /**
     * Null until content arrives from persistence, a server event or getUserCluster. When
     * adminMonitorGroupList is set, wrapGroups keeps the locally built ADMIN_ID cluster at index
     * 0.
     */
    @Nullable
    private AsnClientContentGroupClusterList groupCluster;
    /**
     * Administrative monitor groups merged by group URI in updateAdministrativeMonitorGroups.
     * addAdminGroupsIntoCluster turns them into the non-editable ADMIN_ID cluster.
     */
    @Nullable
    private AsnAdministrativeMonitorGroupList adminMonitorGroupList;

    /**
     * One ContactGroup for each group in a favorites cluster, in cluster order. wrapGroups keeps
     * the objects of an unchanged leading run so that subscribers see them as CHANGED rather than
     * removed and re-added.
     */
    @Nonnull
    private final List<ContactGroup> groupCache = new ArrayList<>();
    /**
     * SIP addresses and search queries with a request in flight. Request builders skip entries
     * that are already listed, and each completion removes its own entries again so that a later
     * call can retry.
     */
    @Nonnull
    final ArrayList<String> contactRequests = new ArrayList<>();
    /**
     * Queries for which the server found nothing. findContactsBySipOnServer never asks again for
     * an address in this list until clearPersistedData empties it.
     */
    @Nonnull
    final ArrayList<String> contactRequestsResultedWithNotFound = new ArrayList<>();
    /**
     * Contact-id strings of small-image requests in flight, so the same contact is not requested
     * twice at once; cleared again in the request's completion.
     */
    @Nonnull
    final ArrayList<String> imageRequests = new ArrayList<>();
    @Nonnull
    private final ArrayList<String> largeImageRequests = new ArrayList<>();
    /**
     * Created on the first MyPresenceRightsChallenge event and null until then; code that reads it
     * checks for null first.
     */
    @Nullable
    private Challenge challenges;
    /**
     * Number of challenges, copied from challenges.size() whenever a challenge event arrives and
     * reset to 0 by clearPersistedData.
     */
    @Nonnull
    private final ChallengeCount challengeCount = new ChallengeCount();

    /**
     * Collects image changes and fires them as one event once 3000 ms have passed after the first
     * change, rather than one event per image response.
     */
    @Nonnull
    final FireDeferredEvent deferredContactImageEvents = new FireDeferredEvent(3000);

    /**
     * Every contact stored by the manager is built as ContactWrapperMutable, so the cast normally
     * succeeds. For any other wrapper the assertion and log report it, and a new
     * ContactWrapperMutable built from c is returned; setters called on that result act on the new
     * object, not on c.
     */
    static ContactWrapperMutable Mutable(@Nonnull ContactWrapper c) {
        if (c instanceof ContactWrapperMutable)
            return (ContactWrapperMutable) c;
        UniversalAssert.check(false, "There should be a problem with ContactWrapper object!!!");
        LOG.error("There should be a problem with ContactWrapper object!!!");
        return new ContactWrapperMutable(c);
    }

    @Nonnull
    private final Persistence persistence;

    /**
     * persistence is assigned before init() runs.
     */
    public ContactManager(@Nonnull WebServiceConnector webServiceConnector, @Nonnull Persistence persistence) {
        super(webServiceConnector);
        this.persistence = persistence;

        init();
    }

    /**
     * Matches both the user cluster (USER_ID) and the locally built administrative cluster
     * (ADMIN_ID). Code that walks favorites therefore includes admin groups too. The cluster's id
     * must not be null, because equals is called on it.
     */
    public static boolean isFavoritesCluster(@Nonnull AsnClientContentGroupCluster cluster) {
        return cluster.getU8sID().equals(USER_ID) || cluster.getU8sID().equals(ADMIN_ID);
    }

    /**
     * Bit test of the mask. For example, a mask of 6 (binary 110) and a right with value 4 gives 6
     * & 4 = 4, so the result is true; a right with value 1 gives 0, so the result is false.
     */
    public static boolean hasStaticRight(@Nonnull Integer staticRight, @Nonnull AsnUserStaticRights right) {
        return (staticRight & right.getValue()) != 0;
    }

    /**
     * Must run on the command queue, because ownContact is changed in place there.
     */
    private boolean isOwnContactValid() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        return !ownContact.equals(OWN_CONTACT_DUMMY_INSTANCE);
    }

    /**
     * Returns false when tryLock() does not succeed, without looking at the own contact.
     */
    @Override
    public boolean usable() {
        boolean ret = false;
        if (tryLock()) {
            ret = isOwnContactValid();
            unlock();
        }
        return ret;
    }

    /**
     * Everything runs inside execute, so the contacts, groups and own contact are read in one
     * consistent step relative to other queued work.
     */
    @Override
    public void persistData(final Callback<Void> callback) {
        execute(() -> {
                    // Counts the three asynchronous saves (contacts, group cluster, own contact).
                    // Static rights are saved synchronously and are not counted.
                    final Semaphore Completed = new Semaphore(0);
                    Revision revision = new Revision(REVISION_KEY, getRevisionOfRuntimeData());
                    // Presence is cleared on the entries of this list before saving, so no
                    // transient presence state is written to storage.
                    final List<ContactWrapper> contacts = persistedContacts.getContactListClone();
                    for (ContactWrapper wrapper : contacts) {
                        Mutable(wrapper).setPresence(null);
                    }
                    LOG.info("Starting persisting Contactmanager {} with groups {} and contacts {}", this.revision, clusterToString(groupCluster), contacts);
                    // The new Revision pairs REVISION_KEY with the current runtime revision, so
                    // the stored contacts and groups can later be matched to the revision they
                    // belong to.
                    persistence.saveContacts(contacts, revision, completed -> {
                        Completed.release();
                    });

                    persistence.saveGroupCluster(groupCluster, revision, completed -> {
                        Completed.release();
                    });

                    // getOwnStaticRights may itself read persistence if the value is still -1 at
                    // this point.
                    persistence.saveStaticRights(getOwnStaticRights());

                    // The own contact is saved through a clone, so clearing its presence here
                    // leaves the live ownContact's presence untouched.
                    ContactWrapper savedOwnContact = CloneUtil.INSTANCE.clone(ownContact);
                    Mutable(savedOwnContact).setPresence(null);
                    persistence.saveOwnContact(savedOwnContact, completed -> {
                        Completed.release();
                    });
                    // Waits for all three releases, but for at most 10 seconds. The boolean
                    // returned by tryAcquire is not checked, so the callback below runs in either
                    // case.
                    try {
                        Completed.tryAcquire(3, 10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LOG.warn("Interrupted while persisting", e);
                    }
                    // Receives null, and is called whether or not all three saves confirmed in
                    // time.
                    callback.call(null);
                }
        );
    }

    /**
     * Resets the manager to its empty state. Each store is copied before it is cleared so that the
     * REMOVED events carry the old content, and persistData then writes the empty state.
     */
    @Override
    protected void clearPersistedData() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        LOG.info("Clearing cached data");
        // The CHANGED event is fired only if a real own contact was set; a manager still holding
        // the placeholder fires nothing.
        if (isOwnContactValid()) {
            Mutable(ownContact).set(OWN_CONTACT_DUMMY_INSTANCE);
            fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ownContact)));
        }

        // Both contact stores are cleared and reported separately, giving one REMOVED list per
        // store.
        List<ContactWrapper> contactRemoval = persistedContacts.getContactListClone();
        persistedContacts.clear();
        fireEvent(Action.REMOVED, contactRemoval);

        contactRemoval = temporaryContacts.getContactListClone();
        temporaryContacts.clear();
        fireEvent(Action.REMOVED, contactRemoval);

        // adminMonitorGroupList is dropped together with groupCluster, because the admin cluster
        // inside groupCluster is built from it.
        if (groupCluster != null) {
            AsnClientContentGroupClusterList groupClusterCopy = CloneUtil.INSTANCE.clone(groupCluster);
            groupCluster = null;
            adminMonitorGroupList = null;
            fireEvent(Action.REMOVED, groupClusterCopy);
        }

        // Cloned before clear(), since groupCache is emptied in place and subscribers must still
        // receive the removed groups.
        List<ContactGroup> groupRemoval = CloneUtil.INSTANCE.clone(groupCache);
        groupCache.clear();
        fireEvent(Action.REMOVED, groupRemoval);

        if (challenges != null) {
            Challenge challengeRemoval = CloneUtil.INSTANCE.clone(challenges);
            challenges.clear();
            fireEvent(Action.REMOVED, Collections.singletonList(challengeRemoval));
        }

        // Request bookkeeping is reset as well, so requests made after the reset are not treated
        // as duplicates of older ones. queuedRequests is emptied too, so the next QueuedRequest
        // starts at once.
        contactRequests.clear();
        contactRequestsResultedWithNotFound.clear();
        imageRequests.clear();
        largeImageRequests.clear();
        queuedRequests.clear();
        challengeCount.count = 0;
        // Writes the now empty state with the current revision; the result is ignored.
        persistData(completed -> {
        });
    }

    /**
     * Order matters here: the own contact is restored first, then the groups are wrapped, then
     * persistedContacts is replaced, and only then does fillGroups run. fillGroups can move
     * ungrouped contacts into temporaryContacts before the final ADDED event is built from what is
     * left.
     */
    @Override
    public void readPersistedData() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        // Read before the revision check, and discarded again below when the revision is negative.
        AsnClientContentGroupClusterList groupCluster = persistence.readGroupCluster(revision);
        List<ContactWrapper> contacts = null;
        if (revision.getRevisionNumber() >= 0) {
            contacts = persistence.readContacts(revision);
        }

        // A negative revision means no usable stored state: with -1, groups and contacts both
        // become null, which clears this.groupCluster and persistedContacts further down.
        if (revision.getRevisionNumber() < 0) {
            groupCluster = null;
            contacts = null;
        }
        // Replaced in place, and reported as ADDED only if the stored contact is not the
        // placeholder.
        ContactWrapper ownContact = persistence.readOwnContact();
        if (ownContact != null) {
            Mutable(this.ownContact).set(ownContact);
            if (isOwnContactValid())
                fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(this.ownContact)));
        }

        LOG.info("Setting revision to {} with groups {} and contacts {}", revision, clusterToString(groupCluster), contacts);
        // An empty stored cluster list is handled like a missing one: the current cluster list is
        // emptied but kept, and the admin groups are dropped.
        if (groupCluster != null && !groupCluster.isEmpty()) {
            wrapGroups(groupCluster);
        } else {
            if (this.groupCluster != null) {
                this.groupCluster.clear();
                adminMonitorGroupList = null;
            }
        }

        // Both branches clear the store; only a non-empty stored list is loaded back in.
        if (contacts != null && !contacts.isEmpty()) {
            persistedContacts.clear();
            persistedContacts.addContactsToLookup(contacts);
        } else {
            persistedContacts.clear();
        }

        // Overwrites any value loaded earlier by getOwnStaticRights with what is in storage.
        setOwnStaticRights(persistence.readStaticRights());
        // Must come after both wrapGroups and the contact load, because it fills the group cache
        // from persistedContacts and may move ungrouped contacts into temporaryContacts.
        fillGroups();
        List<ContactWrapper> contactList = persistedContacts.getContactListClone();
        if (contactList != null)
            fireEvent(Action.ADDED, contactList);
    }

    /**
     * Throws if persistedContacts holds two entries that are equal by equals/hashCode. For
     * example, three stored contacts of which two are equal give a set of size 2 against a list of
     * size 3.
     */
    @Override
    protected void validateCache() {
        HashSet<ContactWrapper> identityTest = new HashSet<>(persistedContacts.getContacts());
        if (identityTest.size() != persistedContacts.getContacts().size()) {
            throw new RuntimeException("Inconcisty detected:\nSet:" + identityTest + "\nContacts:" + persistedContacts);
        }
    }

    /**
     * Returns an empty list when tryLock() does not succeed, so callers cannot tell "no contacts"
     * from "busy".
     */
    @Nonnull
    public List<ContactWrapper> getPersistedContacts() {
        List<ContactWrapper> ret = new ArrayList<>();
        if (tryLock()) {
            ret = persistedContacts.getContactListClone();
            unlock();
        }
        return ret;
    }

    /**
     * Only contacts with a contact id qualify. They must also be stored in persistedContacts, be
     * federation contacts, come from the CTI_SERVER database, or be the valid own contact with the
     * same id.
     */
    private boolean canRequestImageFromServer(@Nonnull ContactWrapper contact) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (contact.getContactId() == null) return false;

        return persistedContacts.contains(contact)
                || contact.isFederationContact()
                || contact.getContactId().getU8sEntryIDDB().equals(AsnDatabaseID.CTI_SERVER.getValue())
                || (isOwnContactValid() && (ownContact.getContactId() != null && ownContact.getContactId().equals(contact.getContactId())));
    }

    /**
     * Fetches the small image of a contact and stores it on every known wrapper with that id. The
     * CHANGED event is deferred through deferredContactImageEvents so that bursts of responses
     * come out as one event.
     */
    public void requestImage(
            @Nonnull final ContactWrapper contact,
            @Nullable final String knownImageHash,
            @Nonnull final RequestListener<AsnRequestContactImageOperation> listener
    ) {
        // Fails at once through the listener when the contact has no id, because the request
        // identifies the contact by that id.
        if (contact.getContactId() == null) {
            LOG.warn("Requesting image for contact {} without imageHash", contact);
            AsnRequestContactImageOperation operation = new AsnRequestContactImageOperation();
            listener.requestFinished(operation, new Exception("Requesting image for contact without imageHash"));
            return;
        }
        // Computed before execute so the lambda and the completion use the same key for
        // imageRequests.
        final String identifier = contact.getContactId().toString();
        execute(() -> {
            // When the contact does not qualify or a request for it is already in flight, the
            // method returns quietly and the listener is not called.
            if (!canRequestImageFromServer(contact))
                return;
            if (imageRequests.contains(identifier))
                return;

            // Marked before the request is sent and removed first thing in the completion, so only
            // one image request per contact is in flight at a time.
            imageRequests.add(identifier);

            // Makes sure the contact is known, so the completion can find wrappers with this id to
            // store the image on.
            addContactsIfNotExist(Collections.singletonList(contact));

            AsnRequestContactImageOperation operation = new AsnRequestContactImageOperation();
            AsnRequestContactImageArgument argument = new AsnRequestContactImageArgument();
            // A single space is sent in place of a null or empty hash.
            argument.setU8sKnownHash(StringUtils.isNullOrEmpty(knownImageHash) ? " " : knownImageHash);
            argument.setNetDatabaseContactID(contact.getContactId());
            operation.setAsnArgument(argument);

            // Goes through QueuedRequest, so this request waits until the queued requests sent
            // before it have finished.
            new QueuedRequest(operation, new RequestListener<AbstractAsnOperation<?, ?, ?>>() {
                @Override
                public void requestFinished(AbstractAsnOperation<?, ?, ?> response, Exception ex) {
                    // Removed before the null check, so a failed or empty response does not block
                    // later requests for this contact.
                    imageRequests.remove(identifier);
                    final AsnRequestContactImageOperation imageOperation = (AsnRequestContactImageOperation) response;
                    if (imageOperation == null) {
                        LOG.error("ContactManager.requestImage: operation is null.");
                        return;
                    }
                    // The caller's listener is reached only through checkResponse's callback.
                    checkResponse(imageOperation, ex, true, op -> {
                        listener.requestFinished(imageOperation, ex);
                        // The image data and its hash are set on each wrapper with this id: own,
                        // persisted and temporary. The event then carries those live wrappers,
                        // which FireDeferredEvent checks again when it fires.
                        if (op != null && op.getAsnResult() != null && op.getAsnResult().getSImageData() != null) {
                            List<ContactWrapper> changedContacts = _getContactByContactId(contact.getContactId());
                            for (ContactWrapper c : changedContacts) {
                                Mutable(c).setImageHash(op.getAsnResult().getU8sImageHash());
                                Mutable(c).setImageData(op.getAsnResult().getSImageData());
                            }
                            deferredContactImageEvents.fireDeferredEvent(Action.CHANGED, changedContacts);
                        }
                    });
                }
            });
        });

    }

    /* AsnRequestLargeProfileImageOperation */
    public void requestLargeImage(
            @Nonnull final ContactWrapper contact,
            @Nullable final String knownImageHash,
            @Nonnull final RequestListener<AsnRequestLargeProfileImageOperation> listener
    ) {
        // Also needs a SIP URI, because the large-image request identifies the contact by SIP
        // address rather than by contact id.
        if (contact.getSipUri() == null || contact.getContactId() == null) {
            LOG.warn("Requesting image for contact {} without imageHash", contact);
            AsnRequestLargeProfileImageOperation operation = new AsnRequestLargeProfileImageOperation();
            listener.requestFinished(operation, new Exception("Requesting image for contact without imageHash"));
            return;
        }
        final String identifier = contact.getContactId().toString();
        execute(() -> {
            if (!canRequestImageFromServer(contact))
                return;
            if (largeImageRequests.contains(identifier))
                return;

            largeImageRequests.add(identifier);
            addContactsIfNotExist(Collections.singletonList(contact));

            AsnRequestLargeProfileImageOperation operation = new AsnRequestLargeProfileImageOperation();
            AsnRequestLargeProfileImageArgument argument = new AsnRequestLargeProfileImageArgument();
            argument.setU8sKnownHash(StringUtils.isNullOrEmpty(knownImageHash) ? " " : knownImageHash);
            argument.setU8sContactID(contact.getSipUri());
            operation.setAsnArgument(argument);

            // Sent directly with executeInParallel, not through QueuedRequest; the completion is
            // moved back onto the command queue with execute.
            webServiceConnector.executeInParallel(operation, (operation1, given) -> execute(() -> {
                // Cleared before anything else, so even a null operation lets the next request for
                // this contact go out.
                largeImageRequests.remove(identifier);

                if (operation1 != null) {
                    checkResponse(operation1, given, true, result -> {
                        listener.requestFinished(operation1, given);
                        // Only the large-image hash is stored on the wrappers, not the image data.
                        // Each wrapper gets its own immediate CHANGED event and group update
                        // instead of a deferred one.
                        if (result != null && result.getAsnResult().getSImageData() != null) {
                            for (ContactWrapper c : _getContactByContactId(contact.getContactId())) {
                                Mutable(c).setLargeImageHash(result.getAsnResult().getU8sImageHash());
                                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(c)));
                                applyChangesToGroups(Collections.singletonList(c));
                            }
                        }
                    });
                } else {
                    LOG.error("ContactManager.requestLargeImage: operation is null.");
                }
            }));
        });
    }

    /* Observable registration */

    public static class ChallengeCount {
        /**
         * Set from challenges.size() by the challenge event handler and reset to 0 by
         * clearPersistedData.
         */
        private int count = 0;

        public int getCount() {
            return count;
        }

        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        @Override
        public boolean equals(Object object) {
            // Equality and hashCode both depend only on count, so two separate instances with the
            // same count compare equal.
            return object == this || (object instanceof ChallengeCount && ((ChallengeCount) object).count == count);
        }

        @Override
        public int hashCode() {
            return count;
        }
    }

    /**
     * The lambda passed to addSubscriber gives the listener one ADDED list made of all persisted
     * contacts followed by all temporary contacts, as clones.
     */
    @Nonnull
    public UUID addContactSubscriber(
            @Nonnull EventListener<ContactWrapper> eventListener) {
        return super.addSubscriber(eventListener, () -> {
            List<ContactWrapper> contactList = new ArrayList<>();
            if (!persistedContacts.getContacts().isEmpty()) {
                contactList.addAll(persistedContacts.getContacts());
            }
            if (!temporaryContacts.getContacts().isEmpty()) {
                contactList.addAll(temporaryContacts.getContacts());
            }

            eventListener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(contactList));
        });
    }

    /**
     * The groups are only sent to the listener when the cache is non-empty.
     */
    @Nonnull
    public UUID addContactGroupSubscriber(
            @Nonnull EventListener<ContactGroup> eventListener) {
        return super.addSubscriber(eventListener, () -> {
            if (!groupCache.isEmpty()) {
                eventListener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(groupCache));
            }
        });
    }


    /**
     * Only contacts whose id matches no own, persisted or temporary wrapper are wrapped and added.
     * They always go into temporaryContacts, and a single ADDED event carries them.
     */
    public void addContactsIfNotExist(@Nonnull List<ContactWrapper> contacts) {
        execute(() -> {
            List<ContactWrapper> contactToBeAdded = new ArrayList<>();
            for (ContactWrapper contact : contacts) {
                if (_getContactByContactId(contact.getContactId()).isEmpty()) {
                    contactToBeAdded.add(new ContactWrapperMutable(contact));
                }
            }
            if (contactToBeAdded.size() > 0) {
                temporaryContacts.addContactsToLookup(contactToBeAdded);
                fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(contactToBeAdded));
            }
        });
    }

    /**
     * Subscribes to one contact. If the contact is not known yet, it is added to temporaryContacts
     * so that later updates have an object to act on.
     */
    @Nonnull
    public UUID addContactSubscriber(
            @Nonnull ContactWrapper contact,
            @Nonnull EventListener<ContactWrapper> eventListener) {
        // Without a contact id nothing is registered, and the random UUID returned cannot match
        // any subscription.
        if (contact.getContactId() == null) return UUID.randomUUID();
        return super.addSubscriber(contact, eventListener, () -> {
            List<ContactWrapper> contactList = _getContactByContactId(contact.getContactId());
            if (contactList.isEmpty()) {
                ContactWrapperMutable wrapperContact = new ContactWrapperMutable(contact);
                contactList.add(wrapperContact);
                temporaryContacts.addContactToLookup(wrapperContact);
            }
            eventListener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(contactList));
        });
    }

    /**
     * Registered with ownContact as the key object; because that object is final and changed in
     * place, the key stays the same after login or reset.
     */
    @Nonnull
    public UUID addOwnContactSubscriber(@Nonnull EventListener<ContactWrapper> eventListener) {
        return super.addSubscriber(ownContact, eventListener, () -> {
            eventListener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(ownContact)));
        });
    }

    /**
     * No initial event is sent while groupCluster is still null.
     */
    @Nonnull
    public UUID addGroupSubscriber(@Nonnull final EventListener<AsnClientContentGroupCluster> eventListener) {
        return super.addSubscriber(eventListener, () -> {
            if (groupCluster != null) {
                eventListener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(groupCluster));
            }
        });
    }

    /**
     * No initial event is sent until the first challenge event has created challenges.
     */
    @Nonnull
    public UUID addChallengeSubscriber(@Nonnull final EventListener<Challenge> eventListener) {
        return super.addSubscriber(eventListener, () -> {
            if (challenges != null) {
                eventListener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(challenges)));
            }
        });
    }

    /**
     * An initial event is always sent, even while count is 0.
     */
    @Nonnull
    public UUID addChallengeCountSubscriber(@Nonnull final EventListener<ChallengeCount> eventListener) {
        return super.addSubscriber(eventListener, () -> {
            eventListener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(challengeCount)));
        });
    }


    /* Own Contact */

    @Nullable
    public ContactWrapper getOwnContact() {
        // Null when tryLock() does not succeed. Otherwise a clone is returned, which may be the
        // "Me" placeholder if no real own contact has been set yet.
        ContactWrapper ret = null;
        if (tryLock()) {
            ret = CloneUtil.INSTANCE.clone(ownContact);
            unlock();
        }
        return ret;
    }

    /**
     * Returns "" rather than null, both when the own contact is the placeholder and when it has no
     * SIP URI.
     */
    @Nonnull
    private String getOwnSipAddressInternal() {
        return (isOwnContactValid() && ownContact.getSipUri() != null) ? ownContact.getSipUri() : "";
    }

    /**
     * Also returns "" when tryLock() does not succeed.
     */
    @Nonnull
    public String getOwnSipAddress() {
        String ret = "";
        if (tryLock()) {
            ret = getOwnSipAddressInternal();
            unlock();
        }
        return ret;
    }

    /* Contacts */

    public void addContactSipToFavourites(
            @Nonnull final String sip,
            @Nonnull final Callback<ContactWrapper> callback) {
        // Asks the server for the SIP address with permission requests enabled
        // (dontRequestPermissions false). If the address is already in contactRequests, nothing is
        // sent and this callback chain does not run.
        execute(() -> _requestContactsFromServerBySip(Collections.singletonList(sip), false,
                (operation, ex) -> {

                    // The first subscribed presence's remote contact is used only when the request
                    // succeeded and returned one; every other outcome falls through to a locally
                    // built contact.
                    AsnNetDatabaseContact contact = null;
                    if (ex == null && operation != null && operation.getAsnResult() != null && !operation.getAsnResult().getSeqSubscribedPresence().isEmpty() && operation.getAsnResult().getSeqSubscribedPresence().get(0).getAsnRemoteContact() != null) {
                        LOG.debug("Processing Presence Update. Count: " + operation.getAsnResult().getSeqSubscribedPresence().size() + " - addContactSipToFavourites");
                        contact = operation.getAsnResult().getSeqSubscribedPresence().get(0).getAsnRemoteContact();
                    } else {
                        // The domain is taken from the part after the first "@". For "user@host",
                        // split gives ["user", "host"], so store and database name become "host".
                        // For an address without "@", the store is "" and the database name is
                        // "Federation".
                        String[] split = sip.split("@");
                        contact = ContactWrapper.newUniqueFakeDatabaseContact();
                        contact.setU8sDisplayName(ContactWrapper.formatSipAddressForUser(sip));
                        contact.setU8sSIPAddress(sip);
                        contact.setU8sEntryIDDB(AsnDatabaseID.FEDERATION.getValue());
                        contact.setU8sEntryIDStore(split.length > 1 ? split[1] : "");
                        contact.setU8sEntryID(sip);
                        contact.setU8sDatabaseName(split.length > 1 ? split[1] : "Federation");
                    }
                    if (contact != null) {
                        ContactWrapper wrapperContact = new ContactWrapperMutable(contact);

                        // Goes through addContactToFavorites, so the contact is placed at the
                        // front of the first user favorites group and removed from the other
                        // groups of that cluster.
                        addContactToFavorites(wrapperContact, (operation1, ex1) -> {
                            // Raw Callback: on success the caller receives the new wrapper; when
                            // checkResponse returns false it receives null instead.
                            Callback resultCallback = (Callback<AsnChangeClientContentOperation>) asnChangeClientContentOperation -> callback.call(wrapperContact);
                            if (operation1 != null) {
                                if (!checkResponse(operation1, ex1, false, resultCallback)) {
                                    callback.call(null);
                                }
                            } else {
                                // If the change operation is null, the caller's callback is never
                                // called.
                                LOG.error("ContactManager.addContactSipToFavourites: operation1 is null.");
                            }
                        });
                    } else {
                        LOG.error("ContactManager.addContactSipToFavourites: contact is null.");
                    }
                })
        );
    }

    /**
     * Sent directly in parallel. The caller's listener gets the raw result and the contact stores
     * are not touched.
     */
    public void requestContactByEntryIdFromServer(
            @Nonnull final ContactId contactId,
            @Nonnull final RequestListener<AsnGetContactByEntryIDOperation> listener
    ) {
        execute(() -> {
            AsnGetContactByEntryIDOperation operation = new AsnGetContactByEntryIDOperation();
            AsnGetContactByEntryIDArgument argument = new AsnGetContactByEntryIDArgument();
            argument.setU8sEntryIDDB(contactId.getU8sEntryIDDB());
            argument.setU8sEntryID(contactId.getU8sEntryID());
            argument.setU8sEntryIDStore(contactId.getU8sEntryIDStore());
            operation.setAsnArgument(argument);
            webServiceConnector.executeInParallel(operation, listener);
        });
    }

    /**
     * Requests are sent without asking for permissions. ContactsBySipListener handles the result.
     */
    public void requestContactsFromServerBySip(
            @Nonnull final List<String> reqContactList
    ) {
        execute(() -> _requestContactsFromServerBySip(reqContactList, true, new ContactsBySipListener(this, reqContactList, null)));
    }

    /**
     * Filters out empty addresses and those already pending, marks the rest as pending, and sends
     * one queued GetAndSubscribePresence for them all. Presence in the result is merged only into
     * contacts that are already known; no new wrappers are created here.
     */
    private void _requestContactsFromServerBySip(
            @Nonnull final List<String> reqContactList,
            final boolean dontRequestPermissions,
            @Nullable final RequestListener<AsnGetAndSubscribePresenceOperation> listener) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        // For example, with ["a", "", "b"] and "b" already in contactRequests, only "a" is sent.
        // If the filtered list is empty, nothing is sent and the listener is never called.
        List<String> sips = new ArrayList<>();
        for (String contact : reqContactList) {
            if (!StringUtils.isNullOrEmpty(contact) && !contactRequests.contains(contact)) {
                sips.add(contact);
            }
        }
        if (sips.size() > 0) {
            LOG.debug("requestContactsFromServerBySip for " + sips.size() + " contacts");
            contactRequests.addAll(sips);
            AsnGetAndSubscribePresenceOperation operation = new AsnGetAndSubscribePresenceOperation();
            AsnGetAndSubscribePresenceArgument argument = new AsnGetAndSubscribePresenceArgument();

            UTF8StringList list = new UTF8StringList();
            list.addAll(sips);
            argument.setSeqContactIDs(list);
            // This value is used only as the contact-details return filter; no event flags are set
            // on this argument. EPRESENCESUBSCRIPTIONDATA is always included here, while
            // sendSubscribeToPresenceChangesRequest adds it only on request.
            int subscriptionFlags = AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPRESENCE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONCONFIGURATION.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONABSENTSTATE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONNOTE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONAPPOINTMENT.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONELINES.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONECALLS.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONEFORWARDS.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONMYCHALLENGEUPDATES.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICRIGHTSUPDATE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICGLOBALRIGHTSUPDATE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICGROUPRIGHTSUPDATE.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONCONTACTCAPABILITIES.getValue() |
                    AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDATA.getValue();


            argument.setIContactDetailsReturnFilter(subscriptionFlags);

            // The flag is set only when true, so a false value leaves the argument's default in
            // place.
            if (dontRequestPermissions) argument.setBDontRequestPermissions(true);
            operation.setAsnArgument(argument);

            new QueuedRequest(operation, new RequestListener<AbstractAsnOperation<?, ?, ?>>() {
                @Override
                public void requestFinished(AbstractAsnOperation<?, ?, ?> operation, Exception ex) {
                    // Runs before checkResponse, so the addresses are free for new requests
                    // whether the response succeeded or not.
                    contactRequests.removeAll(sips);
                    if (!checkResponse((AsnGetAndSubscribePresenceOperation) operation, ex, true,
                            (Callback<AsnGetAndSubscribePresenceOperation>) operation1 -> execute(() -> {
                                LOG.debug("Processing Presence Update. Count: " + operation1.getAsnResult().getSeqSubscribedPresence().size() + " - requestContactsFromServerBySip");
                                AsnPresenceList presenceList = operation1.getAsnResult().getSeqSubscribedPresence();
                                StringBuilder builder = new StringBuilder();

                                List<ContactWrapper> contacts = new ArrayList<>();
                                for (AsnPresence presence : presenceList) {
                                    // sipOnly is true, so the own contact is matched only by SIP
                                    // address and never by phone number.
                                    for (ContactWrapper contactWrapper : _findContactByPhoneNumberOrSip(presence.getU8sContactId(), true)) {
                                        if (contactWrapper.getPresence() != null)
                                            Mutable(contactWrapper).mergePresence(presence);
                                        else
                                            Mutable(contactWrapper).setPresence(presence);
                                        builder.append("Setting presence for:").append(contactWrapper).append(" with ")
                                                .append(contactWrapper.getPresenceState())
                                                .append("(int:").append(presence.getIPresenceState())
                                                .append(") - ");
                                        contacts.add(contactWrapper);
                                    }
                                }
                                if (builder.toString().length() > 0) {
                                    LOG.info(builder.toString());
                                }

                                // Clones are fired, while the live wrappers are passed on to the
                                // group update below.
                                if (!contacts.isEmpty()) {
                                    List<ContactWrapper> contactClone = CloneUtil.INSTANCE.clone(contacts);
                                    fireEvent(Action.CHANGED, contactClone);
                                }
                                // Each modified group fires its own CHANGED event here. Unlike
                                // applyChangesToGroups, the modified state is not cleared
                                // afterwards.
                                for (ContactGroup group : groupCache) {
                                    group.setChanged(contacts);
                                    if (group.modified()) {
                                        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(group)));
                                    }
                                }

                                // Challenge contacts are separate wrapper objects, so presence is
                                // merged into them separately and applyChangesToGroups refreshes
                                // the challenge group.
                                if (challenges != null) {
                                    List<ContactWrapper> challengeContacts = new ArrayList<>();
                                    for (AsnPresence presence : presenceList) {
                                        for (ContactWrapper contactWrapper : findChallenge(presence.getU8sContactId())) {
                                            if (contactWrapper.getPresence() != null) {
                                                Mutable(contactWrapper).mergePresence(presence);
                                            } else {
                                                Mutable(contactWrapper).setPresence(presence);
                                            }
                                            challengeContacts.add(contactWrapper);
                                        }
                                    }
                                    if (!challengeContacts.isEmpty()) {
                                        List<ContactWrapper> contactClone = CloneUtil.INSTANCE.clone(challengeContacts);
                                        fireEvent(Action.CHANGED, contactClone);
                                        applyChangesToGroups(challengeContacts);
                                    }
                                } else {
                                    LOG.warn("ContactManager: challenges == null");
                                }

                                // On success, the listener is called from inside the queued work,
                                // after all events above have been fired.
                                if (listener != null) {
                                    listener.requestFinished(operation1, ex);
                                }
                            }))) {
                        // Reached when checkResponse returns false; the listener then gets the raw
                        // operation and the exception.
                        if (listener != null) {
                            listener.requestFinished((AsnGetAndSubscribePresenceOperation) operation, ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up one contact by name or number and, if one is found, subscribes to it by SIP
     * address. Queries with no result are recorded in contactRequestsResultedWithNotFound. An
     * empty query sends nothing and never calls the listener.
     */
    private void _requestContactsFromServerByQuery(
            @Nonnull final String query,
            @Nullable final RequestListener<AsnFindContactsOperation> listener) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (query.length() > 0) {
            contactRequests.add(query);

            // EMANUALSEARCH is always set; below, either EPHONEBOOKS or EMULTIFIELDNAME is added.
            int optionFlags = AsnNetDatabaseFindOptionIFlags.EMANUALSEARCH.getValue();

            AsnFindContactsOperation operation = new AsnFindContactsOperation();
            AsnFindContactsArgument findContactsArgument = new AsnFindContactsArgument();
            AsnNetDatabaseFindOptions findOptions = new AsnNetDatabaseFindOptions();

            // Matches text made only of digits and non-word characters that contains at least two
            // adjacent digits. "+49 89" matches; "1-2" does not, since no two digits are adjacent;
            // "Smith" does not, since letters are word characters.
            Pattern onlyNumbers = Pattern.compile("^[\\W\\d]*\\d{2}[\\W\\d]*$");
            Matcher matcher = onlyNumbers.matcher(query);
            boolean phoneNumberSearch = matcher.matches();
            if (phoneNumberSearch) {
                optionFlags |= AsnNetDatabaseFindOptionIFlags.EPHONEBOOKS.getValue();
                // A wildcard is put in front unless the number already starts with "+" or "*", so
                // "0891234" becomes "*0891234". Names get a trailing "*" instead, so "Mül" becomes
                // "Mül*".
                findOptions.setU8sPhoneNo(query.startsWith("+") || query.startsWith("*") ? query : "*" + query);
            } else {
                optionFlags |= AsnNetDatabaseFindOptionIFlags.EMULTIFIELDNAME.getValue();
                findOptions.setU8sLastName(query.endsWith("*") ? query : query + "*");
            }

            // Only one entry is asked for, because the result serves only to resolve a single
            // contact.
            findOptions.setIMaxNumEntries(1);
            findOptions.setOptionalParams(new AsnOptionalParameters());
            findOptions.setIFlags(optionFlags);

            findContactsArgument.setFindOptions(findOptions);
            operation.setAsnArgument(findContactsArgument);

            // Queued like the SIP requests, so it runs in order with them.
            new QueuedRequest(operation, new RequestListener<AbstractAsnOperation<?, ?, ?>>() {
                @Override
                public void requestFinished(AbstractAsnOperation<?, ?, ?> operation, Exception ex) {
                    // Removed before the result is checked, so a failed query can be sent again.
                    contactRequests.remove(query);
                    if (!checkResponse((AsnFindContactsOperation) operation, ex, true,
                            (Callback<AsnFindContactsOperation>) operation1 ->
                                    execute(() -> {
                                        // An empty result records the query, and
                                        // findContactsBySipOnServer later skips that string.
                                        if (operation1.getAsnResult().getListFoundRemoteContacts().isEmpty()) {
                                            LOG.info("Contact for query \"" + query + "\" could not be found on server.");
                                            contactRequestsResultedWithNotFound.add(query);
                                        } else {
                                            LOG.info("Found contact for query: \"" + query + "\" on server. ");
                                            for (AsnNetDatabaseContact contact : operation1.getAsnResult().getListFoundRemoteContacts()) {
                                                // Each found contact is requested separately by SIP
                                                // with no listener; its presence is then merged only
                                                // into contacts already known.
                                                _requestContactsFromServerBySip(Collections.singletonList(contact.getU8sSIPAddress()), true, null);
                                            }
                                        }
                                        if (listener != null) {
                                            listener.requestFinished(operation1, ex);
                                        }
                                    }))) {
                        if (listener != null) {
                            listener.requestFinished((AsnFindContactsOperation) operation, ex);
                        }
                    }
                }
            });
        }
    }

    /**
     * On success a negative revision is raised to 0; the content itself arrives as events.
     */
    private void requestInitialClientContactsFromServer() {
        // Content and structure changes are subscribed from the current runtime revision.
        // SubscribeClientContentListener handles the response.
        execute(() -> {
            AsnSubscribeClientContentOperation operation = new AsnSubscribeClientContentOperation();
            AsnSubscribeClientContentArgument argument = new AsnSubscribeClientContentArgument();
            argument.setIRevision(getRevisionOfRuntimeData());
            argument.setIEventFlagsToSubscribe(AsnSubscribeClientContentFlags.ECONTACTS.getValue() |
                    AsnSubscribeClientContentFlags.ESTRUCTURE.getValue());
            operation.setAsnArgument(argument);
            webServiceConnector.executeInParallel(operation, new SubscribeClientContentListener(this));
        });
    }


    /**
     * Uses requestEffectiveFlags false, so EPRESENCESUBSCRIPTIONDATA is not asked for.
     */
    private void subscribeToPresenceChanges(@Nonnull final String... contacts) {
        subscribeToPresenceChanges(false, contacts);
    }

    /**
     * Splits the addresses into those with a persisted contact, whose request asks for
     * permissions, and all others, which are sent with dontRequestPermissions. At most two
     * requests result.
     */
    private void subscribeToPresenceChanges(final boolean requestEffectiveFlags, @Nonnull final String... contacts) {
        UTF8StringList sendList = new UTF8StringList();
        UTF8StringList dontRequestPermissionsList = new UTF8StringList();
        // Duplicates are dropped within each list. For example, ["a", "b", "a"] with only "a"
        // persisted gives a send list of ["a"] and a no-permissions list of ["b"].
        for (String contact : contacts) {
            List<ContactWrapper> findContacts = persistedContacts.findContactsBySip(contact);
            if (!findContacts.isEmpty()) {
                if (!sendList.contains(contact)) {
                    sendList.add(contact);
                }
            } else {
                if (!dontRequestPermissionsList.contains(contact)) {
                    dontRequestPermissionsList.add(contact);
                }
            }
        }

        // Each list goes out as its own direct request, without a listener.
        if (sendList.size() > 0) {
            sendSubscribeToPresenceChangesRequest(requestEffectiveFlags, false, sendList, null);
        }

        if (dontRequestPermissionsList.size() > 0) {
            sendSubscribeToPresenceChangesRequest(requestEffectiveFlags, true, dontRequestPermissionsList, null);
        }
    }

    /**
     * Sends one GetAndSubscribePresence in parallel, not through QueuedRequest, and merges the
     * returned presence into the known contacts and challenge contacts on the command queue.
     */
    private void sendSubscribeToPresenceChangesRequest(
            final boolean requestEffectiveFlags,
            final boolean dontRequestPermissions,
            @Nonnull final UTF8StringList contacts,
            @Nullable final RequestListener<AsnGetAndSubscribePresenceOperation> subscribeListener
    ) {
        AsnGetAndSubscribePresenceOperation operation = new AsnGetAndSubscribePresenceOperation();
        AsnGetAndSubscribePresenceArgument argument = new AsnGetAndSubscribePresenceArgument();

        argument.setSeqContactIDs(contacts);
        // Used both as the events to subscribe and as the contact-details filter.
        int eventFlags = (AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPRESENCE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONCONFIGURATION.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONABSENTSTATE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONNOTE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONAPPOINTMENT.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONELINES.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONECALLS.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONPHONEFORWARDS.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONMYCHALLENGEUPDATES.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICRIGHTSUPDATE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICGLOBALRIGHTSUPDATE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDYNAMICGROUPRIGHTSUPDATE.getValue() |
                AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONCONTACTCAPABILITIES.getValue()
        );
        // Only the administrative-monitor path and federated contacts pass true here.
        if (requestEffectiveFlags)
            eventFlags |= AsnPresenceSubscriptionFlags.EPRESENCESUBSCRIPTIONDATA.getValue();

        argument.setIEventFlagsToSubscribe(eventFlags);
        argument.setIContactDetailsReturnFilter(eventFlags);

        if (dontRequestPermissions)
            argument.setBDontRequestPermissions(true);
        operation.setAsnArgument(argument);

        // The optional subscribeListener is called only from inside checkResponse's callback.
        webServiceConnector.executeInParallel(operation, new RequestListener<AsnGetAndSubscribePresenceOperation>() {
            @Override
            public void requestFinished(AsnGetAndSubscribePresenceOperation operation, Exception ex) {
                checkResponse(operation, ex, true,
                        (Callback<AsnGetAndSubscribePresenceOperation>) operation1 ->
                                execute(() -> {
                                    LOG.debug("Processing Presence Update. Count: " + operation1.getAsnResult().getSeqSubscribedPresence().size() + " - subscribeToPresenceChanges");
                                    List<ContactWrapper> changedContacts = new ArrayList<>();
                                    AsnPresenceList result = operation1.getAsnResult().getSeqSubscribedPresence();

                                    StringBuilder builder = new StringBuilder();
                                    // sipOnly lookup, so contacts that match only by phone number
                                    // are not updated.
                                    for (AsnPresence presence : result) {
                                        List<ContactWrapper> foundContacts = _findContactByPhoneNumberOrSip(presence.getU8sContactId(), true);
                                        for (ContactWrapper contact : foundContacts) {
                                            if (contact.getPresence() != null)
                                                Mutable(contact).mergePresence(presence);
                                            else
                                                Mutable(contact).setPresence(presence);
                                            builder.append("Setting presence for:").append(contact).append(" with ").append(contact.getPresenceState())
                                                    .append("(int:").append(presence.getIPresenceState()).append(") - ");
                                            changedContacts.add(contact);
                                        }
                                    }
                                    if (builder.toString().length() > 0) {
                                        LOG.info(builder.toString());
                                    }
                                    if (!changedContacts.isEmpty())
                                        fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedContacts));

                                    // Each modified group fires its own CHANGED event without its
                                    // modified state being cleared.
                                    for (ContactGroup group : groupCache) {
                                        group.setChanged(changedContacts);
                                        if (group.modified()) {
                                            fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(group)));
                                        }
                                    }

                                    // The same list object is reused after clear(); the earlier
                                    // events already carry clones of its contents.
                                    if (challenges != null) {
                                        changedContacts.clear();
                                        for (AsnPresence presence : result) {
                                            List<ContactWrapper> foundContacts = findChallenge(presence.getU8sContactId());
                                            for (ContactWrapper contact : foundContacts) {
                                                if (contact.getPresence() != null) {
                                                    Mutable(contact).mergePresence(presence);
                                                } else {
                                                    Mutable(contact).setPresence(presence);
                                                }
                                                changedContacts.add(contact);
                                            }
                                        }
                                        if (!changedContacts.isEmpty()) {
                                            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedContacts));
                                            applyChangesToGroups(changedContacts);
                                        }
                                    } else {
                                        LOG.warn("ContactManager: challenges == null");
                                    }

                                    // Receives the outer operation and exception, after the events
                                    // above have been fired.
                                    if (subscribeListener != null) {
                                        subscribeListener.requestFinished(operation, ex);
                                    }
                                }));
            }
        });
    }

    /**
     * Fetches the full list of administrative monitor groups and subscribes to later changes. The
     * result replaces the local list instead of being merged into it.
     */
    private void sendSubscribeToAdministrativeMonitorGroupList() {
        AsnGetAndSubscribeAdministrativeMonitorContentOperation operation = new AsnGetAndSubscribeAdministrativeMonitorContentOperation();
        AsnGetAndSubscribeAdministrativeMonitorContentArgument argument = new AsnGetAndSubscribeAdministrativeMonitorContentArgument();
        // Only contact events are subscribed; group additions, changes and removals arrive through
        // the listeners registered in registerForAdministrativeMonitorContentGroupChanges.
        argument.setIEventFlagsToSubscribe(AsnSubscribeClientContentFlags.ECONTACTS.getValue());
        operation.setAsnArgument(argument);

        webServiceConnector.executeInParallel(operation, new RequestListener<AsnGetAndSubscribeAdministrativeMonitorContentOperation>() {
            @Override
            public void requestFinished(@Nonnull AsnGetAndSubscribeAdministrativeMonitorContentOperation operation, Exception ex) {
                checkResponse(operation, ex, true,
                        (Callback<AsnGetAndSubscribeAdministrativeMonitorContentOperation>) operation1 -> execute(() -> {
                            // Reset first, so updateAdministrativeMonitorGroups starts from a new
                            // empty list and the server list becomes the whole state. If the
                            // server returns no groups, changed stays false and groupCluster is
                            // not re-wrapped.
                            adminMonitorGroupList = null;
                            updateAdministrativeMonitorGroups(operation1.getAsnResult().getListAdministrativeMonitorGroups(), null);
                        }));
            }
        });
    }

    /**
     * Applies deletions first and then additions, both matched by group URI. A group named in both
     * lists therefore ends up present. Returns whether anything changed, and on change rebuilds
     * the groups and requests contacts that are still missing.
     */
    private boolean updateAdministrativeMonitorGroups(@Nullable List<AsnAdministrativeMonitorGroup> groupListAdded,
                                                      @Nullable List<AsnAdministrativeMonitorGroup> groupListDeleted) {
        // Created lazily, so a deletion-only call on an unset list still works and leaves an empty
        // list.
        if (adminMonitorGroupList == null)
            adminMonitorGroupList = new AsnAdministrativeMonitorGroupList();

        boolean changed = false;
        // Only the first entry with the same URI is removed for each deleted group. For example,
        // with [A, B] and B deleted, the list becomes [A].
        if (groupListDeleted != null && groupListDeleted.size() > 0) {
            for (AsnAdministrativeMonitorGroup grp : groupListDeleted) {
                for (int i = 0; i < adminMonitorGroupList.size(); ++i) {
                    AsnAdministrativeMonitorGroup exGroup = adminMonitorGroupList.get(i);
                    if (exGroup.getU8sGroupURI().equals(grp.getU8sGroupURI())) {
                        adminMonitorGroupList.remove(i);
                        changed = true;
                        break;
                    }
                }
            }
        }
        // An existing URI is replaced at its position and a new URI is appended. For example, with
        // [A] and additions [A', C], the result is [A', C].
        if (groupListAdded != null && groupListAdded.size() > 0) {
            for (AsnAdministrativeMonitorGroup grp : groupListAdded) {
                boolean found = false;
                for (int i = 0; i < adminMonitorGroupList.size() && !found; ++i) {
                    AsnAdministrativeMonitorGroup exGroup = adminMonitorGroupList.get(i);
                    if (exGroup.getU8sGroupURI().equals(grp.getU8sGroupURI())) {
                        adminMonitorGroupList.set(i, grp);
                        found = true;
                    }
                }
                if (!found) {
                    adminMonitorGroupList.add(grp);
                }
                // Set for every added group, even when it replaces an identical one, so any
                // addition triggers a rebuild.
                changed = true;
            }
        }
        // wrapGroups re-inserts the admin cluster into the current cluster list, or into an empty
        // one if none exists. fillGroups then refreshes the cache before missing contacts are
        // requested.
        if (changed) {
            AsnClientContentGroupClusterList list = groupCluster;
            if (list == null)
                list = new AsnClientContentGroupClusterList();
            wrapGroups(list);
            fillGroups();
            requestMissingContactsInAdministrativeMonitorGroupList();
        }
        return changed;
    }

    /**
     * Collects every contact URI in the administrative groups and subscribes to those without a
     * persisted contact, with effective flags and without permission requests. The result turns
     * them into persisted contacts so that admin items can be linked to contact ids.
     */
    private void requestMissingContactsInAdministrativeMonitorGroupList() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (adminMonitorGroupList == null || adminMonitorGroupList.size() == 0)
            return;

        // A set, so a URI that appears in several groups is requested once.
        HashSet<String> allAdminContacts = new HashSet<String>();
        LOG.debug("AdministrativeMonitor - groups size:" + adminMonitorGroupList.size());
        for (AsnAdministrativeMonitorGroup grp : adminMonitorGroupList) {
            LOG.debug("AdministrativeMonitor group name:" + grp.getU8sGroupName() + " uri:" + grp.getU8sGroupURI() + " list(" + grp.getListContactIDs().size() + "):" + Arrays.toString(grp.getListContactIDs().toArray()));
            allAdminContacts.addAll(grp.getListContactIDs());
        }

        // Only persistedContacts is searched; a contact held only in temporaryContacts is still
        // requested.
        UTF8StringList missingContacts = new UTF8StringList();
        for (String uri : allAdminContacts) {
            List<ContactWrapper> foundContacts = persistedContacts.findContactsBySip(uri);
            if (foundContacts.isEmpty()) {
                missingContacts.add(uri);
            }
        }
        LOG.debug("AdministrativeMonitor requesting new uris(" + missingContacts.size() + "): " + Arrays.toString(missingContacts.toArray()));

        // The listener runs on the command queue even if the request failed; the null checks below
        // then leave contacts empty.
        if (missingContacts.size() > 0) {
            sendSubscribeToPresenceChangesRequest(true, true, missingContacts, new RequestListener<AsnGetAndSubscribePresenceOperation>() {
                @Override
                public void requestFinished(@Nullable AsnGetAndSubscribePresenceOperation operation, Exception exception) {
                    execute(() -> {
                        List<ContactWrapper> contacts = new ArrayList<>();
                        // Checked directly instead of through checkResponse, so a partial result
                        // is still used.
                        if (operation != null && operation.getAsnResult() != null) {
                            for (AsnPresence presence : operation.getAsnResult().getSeqSubscribedPresence()) {
                                AsnNetDatabaseContact nwContact = presence.getAsnRemoteContact();
                                if (nwContact != null) {
                                    ContactId nwContactId = new ContactId(nwContact);
                                    // Remote contacts with an invalid id are skipped and never
                                    // stored.
                                    if (nwContactId.isValid()) {
                                        ContactWrapper curContact = persistedContacts.getContactById(nwContactId);
                                        // New contacts are collected for one ADDED event. Existing
                                        // persisted contacts only get the new presence set,
                                        // without an event.
                                        if (curContact == null) {
                                            ContactWrapper newContact = new ContactWrapperMutable(nwContact);
                                            Mutable(newContact).setPresence(presence);
                                            contacts.add(newContact);
                                        } else {
                                            Mutable(curContact).setPresence(presence);
                                        }
                                    }
                                }
                            }
                        }

                        LOG.debug("AdministrativeMonitor received new contacts(" + contacts.size() + "): " + Arrays.toString(contacts.toArray()));
                        // New contacts are added to persistedContacts and removed from
                        // temporaryContacts, so each lives in only one store.
                        if (contacts.size() > 0) {
                            persistedContacts.addContactsToLookup(contacts);
                            temporaryContacts.removeContactsFromLookup(contacts);
                            List<ContactWrapper> contactClone = CloneUtil.INSTANCE.clone(contacts);
                            fireEvent(Action.ADDED, contactClone);

                            // Wrapped again because addAdminGroupsIntoCluster looks up each admin
                            // URI in persistedContacts; only now can those items carry a selected
                            // contact id.
                            wrapGroups(groupCluster != null ? groupCluster : new AsnClientContentGroupClusterList());
                            fillGroups();
                        }
                    });
                }
            });
        }
    }

    /**
     * Tells the challenge group and every cached group which contacts changed. Each one that
     * reports itself modified is fired and then reset with clearModifiedState, so the next call
     * starts clean.
     */
    private void applyChangesToGroups(@Nonnull List<ContactWrapper> contacts) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        LOG.debug("Apply Change for :" + contacts);
        // Challenges get their own single-item event before the groups are processed.
        if (challenges != null) {
            challenges.setChanged(contacts);
            if (challenges.modified()) {
                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(challenges)));
                challenges.clearModifiedState();
            }
        }

        // All modified groups are collected into one CHANGED event rather than one event per
        // group.
        List<ContactGroup> changedGroups = new ArrayList<>();
        for (ContactGroup group : groupCache) {
            group.setChanged(contacts);
            if (group.modified()) {
                LOG.debug("Will fire Change for :" + group);
                changedGroups.add(group);
                group.clearModifiedState();
            }
        }
        if (changedGroups.size() > 0) {
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedGroups));
        }
    }

    /**
     * Lists the favorites groups, admin groups included, that contain an item whose selected id
     * equals the contact's id. The returned groups are the objects held in groupCluster, not
     * clones. The list is empty when tryLock() fails or the contact has no id.
     */
    @Nonnull
    public List<AsnClientContentGroup> getFavoritesGroups(@Nonnull ContactWrapper contact) {
        List<AsnClientContentGroup> ret = new ArrayList<>();
        if (tryLock()) {
            if (groupCluster != null) {
                ContactId contactId = contact.getContactId();
                for (AsnClientContentGroupCluster cluster : groupCluster) {
                    if (!isFavoritesCluster(cluster))
                        continue;
                    for (AsnClientContentGroup group : cluster.getListGroups())
                        for (AsnClientContentItem item : group.getListItems())
                            if (contactId != null && contactId.equals(item.getSelectedNetDatabaseContactID())) {
                                ret.add(group);
                                // Stops at the first matching item, so each group appears once
                                // even if it holds the contact several times.
                                break;
                            }
                }
            }
            unlock();
        }
        return ret;
    }

    /**
     * Counts matching items, not groups. A contact listed twice in one group, or once in each of
     * two groups, gives 2.
     */
    public int getCountInFavorites(@Nonnull ContactWrapper contact) {
        int ret = 0;
        if (tryLock()) {
            if (groupCluster != null) {
                ContactId contactId = contact.getContactId();
                for (AsnClientContentGroupCluster cluster : groupCluster) {
                    if (!isFavoritesCluster(cluster)) continue;

                    for (AsnClientContentGroup group : cluster.getListGroups())
                        for (AsnClientContentItem item : group.getListItems())
                            if (contactId != null && contactId.equals(item.getSelectedNetDatabaseContactID()))
                                ++ret;
                }
            }
            unlock();
        }
        return ret;
    }

    /**
     * All groups of the favorites clusters, including the admin cluster's groups, as the live
     * objects held in groupCluster.
     */
    @Nonnull
    public List<AsnClientContentGroup> getFavoriteGroups() {
        List<AsnClientContentGroup> ret = new ArrayList<>();
        if (tryLock()) {
            if (groupCluster != null) {
                for (AsnClientContentGroupCluster cluster : groupCluster) {
                    if (!isFavoritesCluster(cluster)) continue;

                    ret.addAll(cluster.getListGroups());
                }
            }
            unlock();
        }
        return ret;
    }

    /**
     * Finds or creates the user favorites cluster and makes sure it holds at least one group, then
     * returns a clone. These structural additions change groupCluster directly and fire no event.
     * Returns null when tryLock() fails.
     */
    @Nullable
    private AsnClientContentGroupCluster getUserCluster() {
        AsnClientContentGroupCluster ret = null;
        if (tryLock()) {
            // A missing cluster list is created here, so later add or remove calls find a non-null
            // groupCluster.
            if (groupCluster == null) {
                groupCluster = new AsnClientContentGroupClusterList();
            }

            // Does not stop at the first match, so if several clusters have USER_ID, the last one
            // wins.
            for (AsnClientContentGroupCluster cluster : groupCluster) {
                if (cluster.getU8sID().equals(USER_ID)) {
                    ret = cluster;
                }
            }

            // The new cluster is added to the list first and its fields are set afterwards; this
            // works because the list holds the object itself.
            if (ret == null) {
                LOG.debug("Creating favorites cluster since its not present");
                ret = new AsnClientContentGroupCluster();
                groupCluster.add(ret);
                ret.setU8sID(USER_ID);
                ret.setU8sName("Favorites");
                ret.setIIsEditable(1);
            }

            // A default editable group is added to an empty cluster, which guarantees that
            // addContactToFavorites can use getListGroups().get(0).
            if (ret.getListGroups().size() == 0) {
                AsnClientContentGroup group = new AsnClientContentGroup();
                group.setU8sName("Contacts");
                group.setU8sID("g:G779");
                group.setIIsEditable(1);
                ret.getListGroups().add(group);
            }

            // Only the clone is handed out, so callers cannot change groupCluster through it.
            ret = CloneUtil.INSTANCE.clone(ret);
            unlock();
        }
        return ret;
    }

    /**
     * Builds a ChangeClientContent request from a copy of the current structure, with the
     * contact's item put first in the target group. The local groupCluster is left unchanged; only
     * the request carries the new structure. On success the contact is also made known locally.
     */
    public void add(
            @Nonnull final ContactWrapper contact,
            @Nonnull final AsnClientContentGroupCluster cluster,
            @Nonnull final AsnClientContentGroup group,
            boolean removeFromOthers,
            @Nonnull final RequestListener<AsnChangeClientContentOperation> listener) {
        // Without a contact id no item can reference the contact; the method returns without
        // calling the listener.
        if (contact.getContactId() == null) {
            LOG.warn("ContactManager: add: can not add contact when contactid == null");
            return;
        }
        execute(() -> {
            AsnChangeClientContentOperation operation = new AsnChangeClientContentOperation();
            AsnChangeClientContentArgument argument = new AsnChangeClientContentArgument();

            // The current runtime revision is sent together with the new structure.
            argument.setIRevision(getRevisionOfRuntimeData());
            Integer editable = Integer.valueOf(1);
            argument.setIIsEditable(editable);

            AsnNetDatabaseContactList addedContacts = new AsnNetDatabaseContactList();
            addedContacts.add(contact.getContact());
            argument.setAddedOrChangedContacts(addedContacts);

            // Returns without calling the listener when there is no structure to change yet.
            AsnClientContentGroupClusterList newGroupCluster = CloneUtil.INSTANCE.clone(groupCluster);
            if (groupCluster == null || newGroupCluster == null) {
                LOG.warn("ContactManager: could not add groupcluser == null || newGroupCluster == null");
                return;
            }
            // The admin cluster is built locally from adminMonitorGroupList, so it is removed from
            // the copy before the structure is sent.
            newGroupCluster = removeAdminGroupsFromCluster(newGroupCluster);
            for (AsnClientContentGroupCluster curCluster : newGroupCluster) {
                // Clusters and groups are matched by id, so the caller may pass clones such as
                // those that getUserCluster returns.
                if (curCluster.getU8sID().equals(cluster.getU8sID())) {
                    for (AsnClientContentGroup curGroup : curCluster.getListGroups()) {
                        if (curGroup.getU8sID().equals(group.getU8sID())) {
                            AsnNetDatabaseContactIDList contactList = new AsnNetDatabaseContactIDList();
                            contactList.add(contact.getContactId());
                            AsnClientContentItem item = new AsnClientContentItem();

                            item.setU8sPresenceID(contact.getSipUri() != null ? contact.getSipUri() : "");
                            item.setIIsEditable(editable);
                            item.setListNetDatabaseContactIDs(contactList);

                            item.setSelectedNetDatabaseContactID(contact.getContactId());
                            // Inserted at index 0, so a newly added favorite comes first in its
                            // group.
                            curGroup.getListItems().add(0, item);
                        } else if (removeFromOthers) {
                            for (AsnClientContentItem item : curGroup.getListItems()) {
                                if (contact.matches(item.getSelectedNetDatabaseContactID())) {
                                    curGroup.getListItems().remove(item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            argument.setListContentstructure(newGroupCluster);
            operation.setAsnArgument(argument);

            // Sent directly in parallel, not through QueuedRequest.
            webServiceConnector.executeInParallel(operation, new RequestListener<AsnChangeClientContentOperation>() {
                @Override
                public void requestFinished(AsnChangeClientContentOperation operation, Exception ex) {
                    // addContactsIfNotExist runs only through checkResponse's success path; the
                    // caller's listener below is called in every case.
                    checkResponse(operation, ex, false,
                            (Callback<AsnChangeClientContentOperation>) asnChangeClientContentOperation ->
                                    addContactsIfNotExist(Collections.singletonList(contact)));
                    listener.requestFinished(operation, ex);
                }
            });
        });
    }

    /**
     * Removes one item of the contact from the given group in a copy of the structure and sends
     * it. The listener is not called when there is no cluster list.
     */
    public void remove(@Nonnull final ContactWrapper contactWrapper, int position, @Nullable final AsnClientContentGroupCluster cluster, @Nullable final AsnClientContentGroup group, @Nonnull final RequestListener<AsnChangeClientContentOperation> listener) {
        execute(() -> {
            AsnChangeClientContentOperation operation = new AsnChangeClientContentOperation();
            AsnChangeClientContentArgument argument = new AsnChangeClientContentArgument();

            argument.setIRevision(getRevisionOfRuntimeData());
            argument.setIIsEditable(1);

            // The copy is edited; groupCluster itself changes only when the server's answer
            // arrives.
            AsnClientContentGroupClusterList newGroupCluster = CloneUtil.INSTANCE.clone(groupCluster);
            if (groupCluster == null || newGroupCluster == null) {
                LOG.warn("ContactManager: could not remove groupcluser == null || newGroupCluster == null");
                return;
            }
            newGroupCluster = removeAdminGroupsFromCluster(newGroupCluster);
            for (AsnClientContentGroupCluster curCluster : newGroupCluster) {
                if (cluster != null && curCluster.getU8sID().equals(cluster.getU8sID())) {
                    for (AsnClientContentGroup curGroup : curCluster.getListGroups()) {
                        if (group != null && curGroup.getU8sID().equals(group.getU8sID())) {
                            // Collects the index of every item whose contact-id list contains the
                            // contact, because the same contact may appear in a group more than
                            // once.
                            List<Integer> toRemove = new ArrayList<>();
                            for (int i = 0; i < curGroup.getListItems().size(); ++i) {
                                if (curGroup.getListItems().get(i).getListNetDatabaseContactIDs().contains(contactWrapper.getContactId())) {
                                    toRemove.add(i);
                                }
                            }

                            // Picks the match closest to position; 0x7fffffff is the largest int,
                            // so the first match always wins the first comparison. For example,
                            // position 3 with matches at 1 and 4 gives distances 2 and 1, so index
                            // 4 goes. On a tie the strict "<" keeps the earlier index: position 2
                            // with matches 1 and 3 removes 1.
                            if (!toRemove.isEmpty()) {
                                int currentDiff = 0x7fffffff;
                                int remIdx = -1;
                                for (Integer nbr : toRemove) {
                                    if (Math.abs(position - nbr) < currentDiff) {
                                        currentDiff = Math.abs(position - nbr);
                                        remIdx = nbr;
                                    }
                                }

                                // remIdx is an int, so this removes by index rather than by
                                // object.
                                curGroup.getListItems().remove(remIdx);
                            }
                        }
                    }
                }
            }
            argument.setListContentstructure(newGroupCluster);
            operation.setAsnArgument(argument);

            // If no item matched, the request still goes out with an unchanged structure.
            webServiceConnector.executeInParallel(operation, listener);
        });
    }

    /**
     * Always targets the first group of the user cluster, which getUserCluster guarantees to
     * exist, and removes the contact from the other groups there.
     */
    public void addContactToFavorites(@Nonnull ContactWrapper contact, @Nonnull RequestListener<AsnChangeClientContentOperation> listener) {
        AsnClientContentGroupCluster cluster = getUserCluster();
        if (cluster != null) addContactToFavoritesGroup(contact, cluster.getListGroups().get(0), true, listener);
        else LOG.error("ContactManager.addContactToFavorites: getFavoritesCluster() is null.");
    }

    public void addContactToFavoritesGroup(@Nonnull ContactWrapper contact,
                                           @Nonnull AsnClientContentGroup group,
                                           boolean removeFromOthers,
                                           @Nonnull RequestListener<AsnChangeClientContentOperation> listener) {
        // A null cluster, for example when tryLock() fails in getUserCluster, is reported to the
        // listener with an empty exception.
        AsnClientContentGroupCluster cluster = getUserCluster();
        if (cluster != null && !cluster.getListGroups().isEmpty())
            add(contact, cluster, group, removeFromOthers, listener);
        else listener.requestFinished(new AsnChangeClientContentOperation(), new Exception());
    }

    /**
     * Like addContactToFavoritesGroup, a missing user cluster is reported to the listener with an
     * empty exception.
     */
    public void removeContactFromFavoritesGroup(@Nonnull ContactWrapper contact, int position, @Nullable AsnClientContentGroup group, @Nonnull RequestListener<AsnChangeClientContentOperation> listener) {
        AsnClientContentGroupCluster cluster = getUserCluster();
        if (cluster != null &&
                !cluster.getListGroups().isEmpty())
            remove(contact, position, cluster, group, listener);
        else
            listener.requestFinished(new AsnChangeClientContentOperation(), new Exception());
    }

    /**
     * Sends only the removed contact id, without a new structure or a lookup of the current
     * groups.
     */
    public void removeContactFromFavorites(@Nonnull final ContactWrapper contact, @Nonnull final RequestListener<AsnChangeClientContentOperation> listener) {
        execute(() -> {
            AsnNetDatabaseContactIDList removedContacts = new AsnNetDatabaseContactIDList();
            removedContacts.add(contact.getContactId());

            AsnChangeClientContentOperation operation = new AsnChangeClientContentOperation();
            AsnChangeClientContentArgument argument = new AsnChangeClientContentArgument();

            argument.setIRevision(getRevisionOfRuntimeData());
            argument.setIIsEditable(1);
            argument.setRemovedContacts(removedContacts);

            operation.setAsnArgument(argument);
            webServiceConnector.executeInParallel(operation, listener);
        });
    }

    /* Contact Methods */

    public void setMyAbsentState(
            final int absentState,
            @Nonnull final RequestListener<AsnAbsentStateSetUserOperation> listener) {
        // Needs a valid own contact with a SIP address, because the absent state is set for that
        // address; otherwise the listener gets an exception instead.
        execute(() -> {
            AsnAbsentStateSetUserOperation operation = new AsnAbsentStateSetUserOperation();

            if (isOwnContactValid() &&
                    ownContact.getContact() != null &&
                    ownContact.getContact().getU8sSIPAddress() != null) {
                AsnAbsentState absentState1 = new AsnAbsentState();
                absentState1.setU8sContactId(ownContact.getContact().getU8sSIPAddress());
                absentState1.setIAbsentState(absentState);

                AsnAbsentStateSetUserArgument argument = new AsnAbsentStateSetUserArgument();
                argument.setAbsentstate(absentState1);
                operation.setAsnArgument(argument);

                webServiceConnector.executeInParallel(operation, listener);
            } else {
                listener.requestFinished(operation, new Exception("No own contact or sip address available!"));
            }
        });
    }

    /**
     * Applies a presence profile: a note, unless the profile says to keep it, then an absent state
     * with an optional end time and reachability.
     */
    public void setNoteAndAbsenceForThisCustomPresenceProfile(
            PresenceProfileWrapper currentPresenceProfileWrapper,
            @Nonnull final RequestListener<AsnAbsentStateSetUserOperation> listener) {
        execute(() -> {
            AsnAbsentStateSetUserOperation operation = new AsnAbsentStateSetUserOperation();

            if (isOwnContactValid() &&
                    ownContact.getContact() != null &&
                    ownContact.getContact().getU8sSIPAddress() != null &&
                    currentPresenceProfileWrapper != null) {

                // DONT_CHANGE_NOTE_FLAG keeps the current note. setMyNote turns CLEAR_NOTE_FLAG
                // into an empty note. The note is sent without a listener.
                if (!currentPresenceProfileWrapper.getNote().equals(DONT_CHANGE_NOTE_FLAG))
                    setMyNote(currentPresenceProfileWrapper.getNote(), null);

                // With EABSENTSTATENOTSET, no absent-state request is sent and the listener is not
                // called.
                if (currentPresenceProfileWrapper.getAbsentState() != AsnAbsentStateEnum.EABSENTSTATENOTSET) {
                    AsnAbsentState absentState = new AsnAbsentState();
                    absentState.setU8sContactId(ownContact.getContact().getU8sSIPAddress());
                    absentState.setIAbsentState(currentPresenceProfileWrapper.getAbsentState().getValue());
                    absentState.setU8sUsername(ownContact.getDisplayName());
                    // A positive runtime gives an end time that many seconds from now. For
                    // example, 3600 gives now plus one hour, formatted as an ISO 8601 timestamp. A
                    // runtime of zero or less sends no end time.
                    if (currentPresenceProfileWrapper.getRuntimeSec() > 0) {
                        Calendar startTime = Calendar.getInstance();
                        AsnDateUtil.getAsnSystemTime(startTime.getTime());
                        startTime.add(Calendar.SECOND, currentPresenceProfileWrapper.getRuntimeSec());
                        absentState.setStTimeTo(AsnDateUtil.getAsnSystemTimeAsTimeStampInIso8601(startTime.getTime()));
                    }

                    // When the profile has no reachability state, the choice is sent without
                    // integer data.
                    AsnOptionalParamChoice paramChoice = new AsnOptionalParamChoice();
                    if (currentPresenceProfileWrapper.getReachabilityState() != null) {
                        paramChoice.setIntegerdata(currentPresenceProfileWrapper.getReachabilityState().getValue());
                    }
                    // The iReachability entry is the only optional parameter attached to the
                    // absent state.
                    absentState.setOptionalParams(AsnOptionalParamUtil.setParamValue("iReachability", paramChoice, null));

                    AsnAbsentStateSetUserArgument argument = new AsnAbsentStateSetUserArgument();
                    argument.setAbsentstate(absentState);
                    operation.setAsnArgument(argument);

                    webServiceConnector.executeInParallel(operation, listener);
                }

            } else {
                listener.requestFinished(operation, new Exception("No own contact or sip address available!"));
            }
        });
    }

    /**
     * Resets the absent state of the own SIP address; without a valid own contact and SIP address
     * the listener gets an exception.
     */
    public void resetMyAbsentState(
            @Nonnull final RequestListener<AsnAbsentStateResetOperation> listener) {
        execute(() -> {
            final AsnAbsentStateResetOperation operation = new AsnAbsentStateResetOperation();

            if (isOwnContactValid() &&
                    ownContact.getContact() != null &&
                    ownContact.getContact().getU8sSIPAddress() != null) {
                AsnAbsentStateResetArgument argument = new AsnAbsentStateResetArgument();
                argument.setU8sContactId(ownContact.getContact().getU8sSIPAddress());
                operation.setAsnArgument(argument);

                webServiceConnector.executeInParallel(operation, listener);
            } else {
                listener.requestFinished(operation, new Exception("No own contact or sip address available!"));
            }
        });
    }

    /**
     * The listener is optional; when it is null, a missing own contact is not reported to anyone.
     */
    public void setMyNote(
            @Nonnull final String note,
            @Nullable final RequestListener<AsnCustomNoteSetOperation> listener) {
        execute(() -> {
            final AsnCustomNoteSetOperation operation = new AsnCustomNoteSetOperation();

            if (isOwnContactValid() &&
                    ownContact.getContact() != null &&
                    ownContact.getContact().getU8sSIPAddress() != null) {
                AsnCustomNote customNote = new AsnCustomNote();
                customNote.setU8sContactID(ownContact.getContact().getU8sSIPAddress());
                // CLEAR_NOTE_FLAG is replaced by an empty note, which clears it on the server.
                customNote.setU8sNote(note.equals(CLEAR_NOTE_FLAG) ? "" : note);

                AsnCustomNoteSetArgument asnCustomNoteSetArgument = new AsnCustomNoteSetArgument();
                asnCustomNoteSetArgument.setCustomnote(customNote);
                operation.setAsnArgument(asnCustomNoteSetArgument);

                webServiceConnector.executeInParallel(operation, listener);
            } else if (listener != null) {
                listener.requestFinished(operation, new Exception("No own contact or sip address available!"));
            }
        });
    }

    /**
     * Uses SEARCH_MAX_COUNT as the maximum number of entries.
     */
    public void searchContacts(@Nullable final String query, final int startPage, final int flags, @Nonnull final RequestListener<AsnFindContactsOperation> listener) {
        searchContacts(query, startPage, SEARCH_MAX_COUNT, flags, listener);
    }

    /**
     * For each "sip:" address not pending, not already reported as not found, and not known
     * locally, a separate query is sent. Nothing is sent while the runtime revision is negative.
     */
    public void findContactsBySipOnServer(final List<String> siplist) {
        execute(() -> {

            for (String sip : siplist) {
                // The local lookup uses sipOnly false here, so a contact matching by phone number
                // also counts as known.
                if (sip.startsWith("sip:")
                        && !contactRequests.contains(sip)
                        && !contactRequestsResultedWithNotFound.contains(sip)
                        && getRevisionOfRuntimeData() >= 0
                        && _findContactByPhoneNumberOrSip(sip, false).isEmpty()) {
                    List<String> sips = Collections.singletonList(sip);
                    _requestContactsFromServerBySip(sips, true, new ContactsBySipListener(this, sips, null));
                }
            }
        });
    }

    /**
     * Searches the server directory. The same regular expression as in
     * _requestContactsFromServerByQuery chooses between phone-number and last-name search, and
     * page size and offset go in as optional parameters.
     */
    public void searchContacts(@Nullable final String query, final int startPage, final int count, final int flags, @Nonnull final RequestListener<AsnFindContactsOperation> listener) {
        execute(() -> {

            // A null query gives only EMANUALSEARCH plus the caller's flags, without a name or
            // phone field. "0891234" matches the pattern and adds EPHONEBOOKS; "Mül" adds
            // EMULTIFIELDNAME.
            final int optionFlags = AsnNetDatabaseFindOptionIFlags.EMANUALSEARCH.getValue() |
                    (query != null ?
                            Pattern.compile("^[\\W\\d]*\\d{2}[\\W\\d]*$").matcher(query).matches() ?
                                    AsnNetDatabaseFindOptionIFlags.EPHONEBOOKS.getValue() :
                                    AsnNetDatabaseFindOptionIFlags.EMULTIFIELDNAME.getValue() :
                            0);

            AsnFindContactsOperation operation = new AsnFindContactsOperation();
            AsnFindContactsArgument findContactsArgument = new AsnFindContactsArgument();
            AsnNetDatabaseFindOptions findOptions = new AsnNetDatabaseFindOptions();

            // The pattern is evaluated again here to choose the field; it gives the same answer as
            // for the flags above.
            if (query != null) {
                if (Pattern.compile("^[\\W\\d]*\\d{2}[\\W\\d]*$").matcher(query).matches())
                    findOptions.setU8sPhoneNo(query.startsWith("+") || query.startsWith("*") ? query : "*" + query);
                else findOptions.setU8sLastName(query.endsWith("*") ? query : query + "*");
            }
            // count sets the maximum number of entries, while the page size below is always 10.
            findOptions.setIMaxNumEntries(count);

            // iPageSize is always 10 and iPageOffset is the caller's startPage.
            AsnOptionalParameters optionalParameters = new AsnOptionalParameters();
            AsnOptionalParam param = new AsnOptionalParam();
            param.setKey("iPageSize");
            AsnOptionalParamChoice paramChoice = new AsnOptionalParamChoice();
            paramChoice.setIntegerdata(10);
            param.setValue(paramChoice);
            optionalParameters.add(param);

            param = new AsnOptionalParam();
            param.setKey("iPageOffset");
            paramChoice = new AsnOptionalParamChoice();
            paramChoice.setIntegerdata(startPage);

            param.setValue(paramChoice);
            optionalParameters.add(param);

            findOptions.setOptionalParams(optionalParameters);
            // The caller's flags are ORed in, so they can add to the search mode chosen above but
            // cannot remove it.
            findOptions.setIFlags(optionFlags | flags);
            findContactsArgument.setFindOptions(findOptions);

            operation.setAsnArgument(findContactsArgument);

            webServiceConnector.executeInParallel(operation, listener);

        });
    }

    /* change permission of specific user */

    public void setPresenceRightsForUser(@Nonnull ContactWrapper contact,
                                         int presenceRight,
                                         @Nonnull final RequestListener<AsnSetDynamicRightsOperation> listener) {
        // Without a SIP URI the rights cannot be addressed; the method returns without calling the
        // listener.
        execute(() -> {
            if (contact.getSipUri() == null) {
                LOG.warn("ContactManager: setPresenceRightsForUser: sipuri of contact = null");
                return;
            }
            final AsnUserDynamicRights rights = new AsnUserDynamicRights();
            rights.setIPresenceRights(presenceRight);

            // When the contact has an open challenge and is not being blocked, it is first made a
            // favorite through FavoriteThenRightsListener, unless it is one already. Blocking, or
            // a contact without an open challenge, goes straight to the server.
            if (contactHasUnansweredRightChallenges(contact) && !rights.getIPresenceRights().equals(AsnPresenceCommonRights.EBLOCKED.getValue())) {
                if (!isContactInFavourites(contact.getContactId())) {
                    addContactToFavorites(contact, new FavoriteThenRightsListener(this, contact, rights, listener));
                } else {
                    setPresenceRightsForUserOnServer(contact, rights, listener);
                }
            } else {
                setPresenceRightsForUserOnServer(contact, rights, listener);
            }
        });
    }


    /**
     * Must run on the command queue. Returns without calling the listener if the own contact is
     * the placeholder or either side has no SIP URI.
     */
    final void setPresenceRightsForUserOnServer(
            @Nonnull final ContactWrapper contact,
            @Nonnull final AsnUserDynamicRights rights,
            @Nullable final RequestListener<AsnSetDynamicRightsOperation> listener) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (!isOwnContactValid()) {
            LOG.warn("ContactManager: setPresenceRightsForUserOnServer: ownContact is not valid");
            return;
        }
        if (ownContact.getSipUri() == null || contact.getSipUri() == null) {
            LOG.warn("ContactManager: setPresenceRightsForUserOnServer: ownContact sipuri == null|| remoteContact.getSipUri() == null");
            return;
        }
        // The owner is the own SIP URI and the remote side is the contact's SIP URI.
        AsnSetDynamicRightsArgument argument = new AsnSetDynamicRightsArgument();
        argument.setU8sOwnerContactID(ownContact.getSipUri());
        argument.setU8sRemoteContactID(contact.getSipUri());
        // only the flags covered by EPATTERNFLAGSMASK are sent
        argument.setIDynamicRights(rights.getIPresenceRights() & AsnPresenceRightsMasks.EPATTERNFLAGSMASK.getValue());

        AsnSetDynamicRightsOperation operation = new AsnSetDynamicRightsOperation();
        operation.setAsnArgument(argument);

        webServiceConnector.executeInParallel(operation, listener);
    }

    /**
     * Stores the server's actual dynamic rights on every known wrapper with the contact's id and
     * returns a clone of the first one. An unknown contact gets a new wrapper that is returned but
     * not stored.
     */
    public ContactWrapper updateActualDynamicRights(@Nonnull ContactWrapper contact, @Nonnull Integer actualDynamicRightsOnServer) {
        if (tryLock()) {
            List<ContactWrapper> contactList = _getContactByContactId(contact.getContactId());
            // A null contact id also lands here, because _getContactByContactId returns an empty
            // list for it.
            if (contactList.isEmpty()) {
                ContactWrapperMutable contactWrapper = new ContactWrapperMutable(contact);
                Mutable(contactWrapper).setActualDynamicRights(actualDynamicRightsOnServer);
                contact = contactWrapper;
            } else {
                for (ContactWrapper c : contactList) {
                    Mutable(c).setActualDynamicRights(actualDynamicRightsOnServer);
                }
                contact = CloneUtil.INSTANCE.clone(contactList.get(0));
            }
            unlock();
        }
        // If tryLock() fails, the contact passed in is returned unchanged.
        return contact;
    }

    /* interpret on static rights */

    private int getOwnStaticRights() {
        // Checking and loading happen in one synchronized block, so the sentinel -1 is replaced at
        // most once between resets.
        synchronized (ownStaticRights) {
            if (ownStaticRights.get() == -1)
                ownStaticRights.set(persistence.readStaticRights());
            return ownStaticRights.get();
        }
    }

    /**
     * Also replaces the -1 sentinel, so a later getOwnStaticRights does not read persistence
     * again.
     */
    private void setOwnStaticRights(int rights) {
        synchronized (ownStaticRights) {
            ownStaticRights.set(rights);
        }
    }


    /**
     * Resolves the current rights mask, loading it if needed, and tests one bit.
     */
    public boolean hasStaticRight(@Nonnull AsnUserStaticRights right) {
        return hasStaticRight(getOwnStaticRights(), right);
    }

    public boolean hasTextChatRight() {
        return hasStaticRight(getOwnStaticRights(), AsnUserStaticRights.EUSERRIGHTSSENDUSERUSER);
    }

    /**
     * Reaches the same bit test through the instance overload.
     */
    public boolean hasAudioChatRight() {
        return hasStaticRight(AsnUserStaticRights.EUSERRIGHTSAVAUDIO);
    }

    public boolean hasVideoChatRight() {
        return hasStaticRight(getOwnStaticRights(), AsnUserStaticRights.EUSERRIGHTSAVVIDEO);
    }

    /**
     * True when the challenge group holds an item whose selected id equals the contact's id. False
     * when there are no challenges, the contact has no id, or tryLock() fails.
     */
    public boolean contactHasUnansweredRightChallenges(@Nonnull ContactWrapper contact) {
        boolean ret = false;
        if (tryLock()) {
            if (challenges != null && challenges.getAsnClientContentGroup() != null) {
                for (AsnClientContentItem item : challenges.getAsnClientContentGroup().getListItems()) {
                    ContactId contactId = contact.getContactId();
                    if (contactId != null && contactId.equals(item.getSelectedNetDatabaseContactID())) {
                        ret = true;
                        break;
                    }
                }
            }
            unlock();
        }
        return ret;
    }

    /* Manager flow */

    @Override
    protected void loggedIn(
            @Nonnull AsnContact loginContact,
            @Nullable AsnConfigSTUNandTURNList turnSettings,
            boolean isNewSession) {
        // For a new session, rebuilds the own contact from the login data, saves it, requests the
        // client content, subscribes presence for every stored contact and loads the
        // administrative groups. For a session that is resumed, it only restores the presence
        // hidden by fireUnknownPresence.
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        LOG.debug("LoggedIn with {} and sessionChanged {}", loginContact, isNewSession);
        // The own presence is built from the login contact's presence state and absent state,
        // because the remote contact alone does not carry them.
        if (isNewSession) {
            ContactWrapperMutable ownContactWrapper = new ContactWrapperMutable(loginContact.getAsnRemoteContact());
            AsnPresence presence = new AsnPresence();
            presence.setIPresenceState(loginContact.getIPresenceState());
            presence.setAsnAbsentState(loginContact.getAsnAbsentState());
            Mutable(ownContactWrapper).setPresence(presence);
            setOwnStaticRights(loginContact.getIStaticRights());

            // Replaced in place, so subscribers keyed on ownContact keep the same object.
            Mutable(ownContact).set(ownContactWrapper);
            fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(ownContact)));
            // Saved without presence, like in persistData; the completion is ignored.
            ContactWrapper savedOwnContact = CloneUtil.INSTANCE.clone(ownContact);
            Mutable(savedOwnContact).setPresence(null);
            persistence.saveOwnContact(savedOwnContact, completed -> {
            });

            // Only queued here; the content arrives later as client content events.
            requestInitialClientContactsFromServer();
            List<String> notFederatedContacts = new ArrayList<>();
            List<String> federatedContacts = new ArrayList<>();
            // The login contact id goes first. Unless it matches a persisted contact,
            // subscribeToPresenceChanges sends it with dontRequestPermissions.
            notFederatedContacts.add(loginContact.getU8sContactId());
            for (ContactWrapper contact : persistedContacts.getContacts()) {
                if (contact.getContact() == null || contact.getContact().getU8sSIPAddress() == null || contact.getContactId() == null) {
                    continue;
                }

                if (contact.getContactId().getU8sEntryIDDB().equals(CONTACT_DB_ID_FEDERATION)) {
                    federatedContacts.add(contact.getContact().getU8sSIPAddress());
                } else {
                    notFederatedContacts.add(contact.getContact().getU8sSIPAddress());
                }
            }
            for (ContactWrapper contact : temporaryContacts.getContacts()) {
                if (contact.getContact() == null || contact.getContact().getU8sSIPAddress() == null || contact.getContactId() == null) {
                    continue;
                }

                if (contact.getContactId().getU8sEntryIDDB().equals(CONTACT_DB_ID_FEDERATION)) {
                    federatedContacts.add(contact.getContact().getU8sSIPAddress());
                } else {
                    notFederatedContacts.add(contact.getContact().getU8sSIPAddress());
                }
            }
            // Non-federated contacts are subscribed without effective flags, federated ones with
            // them.
            if (!notFederatedContacts.isEmpty()) {
                subscribeToPresenceChanges(false, notFederatedContacts.toArray(new String[0]));
            }
            if (!federatedContacts.isEmpty()) {
                subscribeToPresenceChanges(true, federatedContacts.toArray(new String[0]));
            }

            // Sent last, after the contact subscriptions.
            sendSubscribeToAdministrativeMonitorGroupList();
        } else {
            // The same session continues, so the presence state saved before the connection loss
            // is put back.
            fireRestorePresence();
        }
    }

    /**
     * The unknown presence is queued before the base class handles the loss.
     */
    @Override
    public void connectionLost() {
        execute(this::fireUnknownPresence);
        super.connectionLost();
    }

    /**
     * Runs directly, not through execute, and asserts that it is already on the command queue.
     */
    @Override
    public void loggedOut() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        fireUnknownPresence();
    }

    /**
     * Sets every contact's presence to unknown and reports only those whose state actually
     * changed. The own contact gets its own event and is not passed to the group update.
     */
    private void fireUnknownPresence() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        final List<ContactWrapper> changedContacts = new ArrayList<>();
        // The placeholder is skipped so that a manager that was never logged in fires no
        // own-contact change.
        if (isOwnContactValid()) {
            ContactWrapper.PresenceState presenceStateBefore = ownContact.getPresenceState();
            Mutable(ownContact).setUnknownPresence();
            if (presenceStateBefore != ownContact.getPresenceState()) {
                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ownContact)));
            }
        }
        // Persisted and temporary contacts are collected into one CHANGED list.
        for (ContactWrapper contact : persistedContacts.getContacts()) {
            ContactWrapper.PresenceState presenceStateBefore = contact.getPresenceState();
            Mutable(contact).setUnknownPresence();
            if (presenceStateBefore != contact.getPresenceState()) {
                changedContacts.add(contact);
            }
        }
        for (ContactWrapper contact : temporaryContacts.getContacts()) {
            ContactWrapper.PresenceState presenceStateBefore = contact.getPresenceState();
            Mutable(contact).setUnknownPresence();
            if (presenceStateBefore != contact.getPresenceState()) {
                changedContacts.add(contact);
            }
        }
        // One log line lists every affected SIP URI, for example "Presences of a, b are all set as
        // unknown !!!".
        if (changedContacts.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (ContactWrapper contact : changedContacts) {
                builder.append(builder.length() == 0 ? "Presences of " : ", ");
                builder.append(contact.getSipUri());
            }
            builder.append(" are all set as unknown !!!");
            LOG.info(builder.toString());
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedContacts));
            applyChangesToGroups(changedContacts);
        }
    }

    /**
     * Mirror of fireUnknownPresence: restorePresence brings back the state hidden by
     * setUnknownPresence, and only contacts whose state changes are reported.
     */
    private void fireRestorePresence() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        final List<ContactWrapper> changedContacts = new ArrayList<>();
        if (isOwnContactValid()) {
            ContactWrapper.PresenceState presenceStateBefore = ownContact.getPresenceState();
            Mutable(ownContact).restorePresence();
            if (presenceStateBefore != ownContact.getPresenceState()) {
                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(ownContact)));
            }
        }
        for (ContactWrapper contact : persistedContacts.getContacts()) {
            ContactWrapper.PresenceState presenceStateBefore = contact.getPresenceState();
            Mutable(contact).restorePresence();
            if (presenceStateBefore != contact.getPresenceState()) {
                changedContacts.add(contact);
            }
        }
        for (ContactWrapper contact : temporaryContacts.getContacts()) {
            ContactWrapper.PresenceState presenceStateBefore = contact.getPresenceState();
            Mutable(contact).restorePresence();
            if (presenceStateBefore != contact.getPresenceState()) {
                changedContacts.add(contact);
            }
        }
        if (changedContacts.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (ContactWrapper contact : changedContacts) {
                builder.append(builder.length() == 0 ? "Presences of " : ", ");
                builder.append(contact.getSipUri());
            }
            builder.append(" are all restored from unknown !!!");
            LOG.info(builder.toString());
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedContacts));
            applyChangesToGroups(changedContacts);
        }
    }

    /**
     * Compares with the own contact only while it is not the placeholder.
     */
    private boolean isMySelf(@Nullable AsnNetDatabaseContactID contactId) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        return isOwnContactValid() && ownContact.matches(contactId);
    }

    /**
     * For callers outside the command queue; the assertion requires that it is not called from
     * queued work. Returns clones, and an empty list when tryLock() fails. Phone numbers are
     * matched too.
     */
    @Nullable
    public List<ContactWrapper> findContactByPhoneNumberOrSip(@Nullable String phoneOrSip) {
        UniversalAssert.check(!checkIfRunningSyncWithCommandQueue());
        List<ContactWrapper> ret = Collections.emptyList();
        if (tryLock()) {
            ret = CloneUtil.INSTANCE.clone(_findContactByPhoneNumberOrSip(phoneOrSip, false));
            unlock();
        }
        return ret;
    }

    /**
     * Looks in order at the own contact, persisted contacts and temporary contacts, so the same
     * person can appear up to three times. An empty or null input gives an empty list.
     */
    @Nonnull
    private List<ContactWrapper> _findContactByPhoneNumberOrSip(@Nullable String phoneOrSip, boolean sipOnly) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (StringUtils.isNullOrEmpty(phoneOrSip)) return Collections.emptyList();
        ArrayList<ContactWrapper> ret = new ArrayList<>();
        // The own contact matches when the input ends with the own SIP address. With sipOnly false
        // it also matches on phone number. For example, "sip:user@host" matches an own address
        // "sip:user@host".
        ContactWrapper ownContact = isOwnContactValid() && (phoneOrSip.endsWith(getOwnSipAddressInternal()) || !sipOnly && this.ownContact.matchesPhone(phoneOrSip))
                ? this.ownContact : null;
        if (ownContact != null) {
            ret.add(ownContact);
        }
        ret.addAll(persistedContacts.findContactsByPhoneNumberOrSip(phoneOrSip));
        ret.addAll(temporaryContacts.findContactsByPhoneNumberOrSip(phoneOrSip));
        return ret;
    }

    /**
     * Returns a clone of the first match in the order own, persisted, temporary, or null. Must not
     * be called from the command queue.
     */
    @Nullable
    public ContactWrapper getContactByContactId(@Nullable ContactId contactId) {
        UniversalAssert.check(!checkIfRunningSyncWithCommandQueue());
        List<ContactWrapper> ret = Collections.emptyList();
        if (tryLock()) {
            ret = CloneUtil.INSTANCE.clone(_getContactByContactId(contactId));
            unlock();
        }
        // An empty result, including a failed tryLock(), gives null.
        return ret.size() > 0 ? ret.get(0) : null;
    }

    /**
     * Returns the live wrappers, so command-queue code that changes them changes the stored
     * objects. Up to three entries are possible, one from each source.
     */
    @Nonnull
    final List<ContactWrapper> _getContactByContactId(@Nullable ContactId contactId) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (contactId == null) return Collections.emptyList();
        ArrayList<ContactWrapper> ret = new ArrayList<>();
        // The own contact is matched by exact id, unlike the suffix match on SIP address used by
        // _findContactByPhoneNumberOrSip.
        ContactWrapper ownContact = isOwnContactValid() && this.ownContact.getContactId() != null && this.ownContact.getContactId().equals(contactId) ?
                this.ownContact : null;
        if (ownContact != null) {
            ret.add(ownContact);
        }
        ContactWrapper contact = persistedContacts.getContactById(contactId);
        if (contact != null) {
            ret.add(contact);
        }
        contact = temporaryContacts.getContactById(contactId);
        if (contact != null) {
            ret.add(contact);
        }
        return ret;
    }

    /**
     * True only when a favorites-cluster item selects the id and the contact is also in
     * persistedContacts; a contact held only in temporaryContacts does not count.
     */
    public boolean isContactInFavourites(@Nullable final ContactId contactId) {
        if (contactId == null) return false;
        if (tryLock()) {
            if (groupCluster != null) {
                for (AsnClientContentGroupCluster cluster : groupCluster) {
                    if (!isFavoritesCluster(cluster))
                        continue;
                    // Admin clusters count as favorites here as well, because isFavoritesCluster
                    // matches ADMIN_ID.
                    for (AsnClientContentGroup group : cluster.getListGroups())
                        for (AsnClientContentItem item : group.getListItems())
                            if (contactId.equals(item.getSelectedNetDatabaseContactID())
                                    && persistedContacts.getContactById(contactId) != null) {
                                // Unlocks before the early return, because the unlock at the end
                                // is not reached on this path.
                                unlock();
                                return true;
                            }
                }
            }
            unlock();
        }
        return false;
    }

    /**
     * Exact SIP comparison against the challenge contacts; challenge entries without a SIP address
     * are skipped.
     */
    @Nonnull
    private List<ContactWrapper> findChallenge(@Nonnull String sip) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (StringUtils.isNullOrEmpty(sip)) return Collections.emptyList();
        ArrayList<ContactWrapper> ret = new ArrayList<>();
        if (challenges == null) return ret;
        for (ContactWrapper challenge : challenges) {
            if (challenge.getContact() != null) {
                if (StringUtils.isNullOrEmpty(challenge.getContact().getU8sSIPAddress())) continue;
                if (challenge.getContact().getU8sSIPAddress().equals(sip))
                    ret.add(challenge);
            } else {
                LOG.error("ContactManager.findChallenge: challenge.getContact() is null.");
            }
        }
        return ret;
    }

    /**
     * Removes every ADMIN_ID cluster in place and returns the same list.
     */
    @Nonnull
    private static AsnClientContentGroupClusterList removeAdminGroupsFromCluster(@Nonnull AsnClientContentGroupClusterList clusters) {
        // Stepping i back after a removal re-checks the item that moved into that slot. For
        // example, [Admin, Admin, User] becomes [User].
        for (int i = 0; i < clusters.size(); ++i) {
            if (clusters.get(i).getU8sID().equals(ADMIN_ID)) {
                clusters.remove(i);
                --i;
            }
        }
        return clusters;
    }

    /**
     * Builds a non-editable ADMIN_ID cluster from the administrative groups and puts it at index 0
     * of the list passed in, replacing any earlier admin cluster. The list passed in is changed
     * and returned.
     */
    @Nonnull
    private AsnClientContentGroupClusterList addAdminGroupsIntoCluster(@Nonnull AsnClientContentGroupClusterList clusters, @Nullable AsnAdministrativeMonitorGroupList adminMonitorGroupList) {
        // Without administrative groups the list is returned as it is; any earlier admin cluster
        // in it stays.
        if (adminMonitorGroupList == null)
            return clusters;

        // The same string serves as both id and name, and nothing in the cluster is editable.
        AsnClientContentGroupCluster cluster = new AsnClientContentGroupCluster();
        cluster.setU8sID(ADMIN_ID);
        cluster.setU8sName(ADMIN_ID);
        cluster.setIIsEditable(0);
        cluster.setListGroups(new AsnClientContentGroupList());

        for (AsnAdministrativeMonitorGroup adminMonitorGroup : adminMonitorGroupList) {
            AsnClientContentGroup nwGroup = new AsnClientContentGroup();
            nwGroup.setU8sID(adminMonitorGroup.getU8sGroupURI());
            nwGroup.setU8sName(adminMonitorGroup.getU8sGroupName());
            nwGroup.setIIsEditable(0);
            nwGroup.setListItems(new AsnClientContentItemList());

            for (String uri : adminMonitorGroup.getListContactIDs()) {
                AsnClientContentItem nwItem = new AsnClientContentItem();
                nwItem.setU8sID(uri);
                nwItem.setU8sPresenceID(uri);
                nwItem.setIIsEditable(0);

                // Only persisted contacts are linked. An unresolved URI still gets an item with
                // its URI but no selected id, until
                // requestMissingContactsInAdministrativeMonitorGroupList resolves it and the
                // groups are wrapped again.
                ContactWrapper c = persistedContacts.findFirstContactBySip(uri);
                if (c != null && c.getContactId() != null) {
                    nwItem.setSelectedNetDatabaseContactID(c.getContactId());

                    nwItem.setListNetDatabaseContactIDs(new AsnNetDatabaseContactIDList());
                    nwItem.getListNetDatabaseContactIDs().add(c.getContactId());
                } else {
                    LOG.debug("AdministrativeMonitor - Contact not found for uri:{}", uri);
                }
                nwGroup.getListItems().add(nwItem);
            }
            cluster.getListGroups().add(nwGroup);
        }
        // Old admin clusters are removed first, so repeated calls never stack them.
        removeAdminGroupsFromCluster(clusters).add(0, cluster);
        return clusters;
    }

    /**
     * Takes a new cluster list as groupCluster and brings groupCache in line with its favorites
     * groups. A leading run of matching groups keeps its objects, and the rest is removed and
     * re-added.
     */
    private void wrapGroups(@Nonnull final AsnClientContentGroupClusterList clusters) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        // The first structure is reported as ADDED, each later one as CHANGED.
        Action action = groupCluster == null ? Action.ADDED : Action.CHANGED;
        // The admin cluster is merged in before the list is stored and fired, so subscribers
        // always see it.
        groupCluster = addAdminGroupsIntoCluster(clusters, adminMonitorGroupList);
        fireEvent(action, CloneUtil.INSTANCE.clone(groupCluster));

        List<ContactGroup> list = new ArrayList<>();
        // Only favorites clusters, user and admin, become ContactGroups; other clusters appear
        // only in groupCluster.
        for (AsnClientContentGroupCluster cluster : groupCluster) {
            if (isFavoritesCluster(cluster))
                for (AsnClientContentGroup group : cluster.getListGroups()) {
                    list.add(new ContactGroup(cluster, group));
                }
        }
        // groups matching the cached ones in the same order are kept, the rest is replaced
        List<ContactGroup> existList = new ArrayList<ContactGroup>();
        List<ContactGroup> removeList = new ArrayList<ContactGroup>();
        List<ContactGroup> addList = new ArrayList<ContactGroup>();

        int index = 0;
        // Stops at the first position where the groups differ. For example, cache [A, B, C] and
        // new [A, B', D] with B' matching B keep A and B, remove C and add D. If only the second
        // position differs, everything from there on is replaced, even groups that appear again
        // later.
        while ((index < list.size()) && (index < groupCache.size()) && (list.get(index).matches(groupCache.get(index)))) {
            existList.add(list.get(index));
            groupCache.get(index++).setAsnClientContentGroupGroup(list.get(index - 1).getAsnClientContentGroup());
        }

        // Since existList is the leading run, its size is the split point for both lists.
        removeList.addAll(groupCache.subList(existList.size(), groupCache.size()));
        addList.addAll(list.subList(existList.size(), list.size()));

        // update kept ContactGroups in groupCache with the new content
        for (int i = 0; i < existList.size(); i++) {
            groupCache.get(i).setAsnClientContentGroupGroup(list.get(i).getAsnClientContentGroup());
        }

        // remove removeList and add addList in groupCache
        groupCache.removeAll(removeList);
        groupCache.addAll(addList);

        // fire removeList and addList if size > 0
        if (removeList.size() > 0) {
            fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(removeList));
        }
        if (addList.size() > 0) {
            fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(addList));
        }
    }

    /**
     * Applies the persisted contacts to every cached group, fires the modified ones as clones
     * taken before their modified state is cleared, and then moves contacts used by no group into
     * temporaryContacts.
     */
    private void fillGroups() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        List<ContactWrapper> contactList = persistedContacts.getContactList();
        List<ContactGroup> changedGroups = new ArrayList<>();
        for (ContactGroup group : groupCache) {
            // Takes the whole persisted list, so each group picks its own members from it.
            group.apply(contactList);
            if (group.modified()) {
                // Cloned before clearModifiedState, so the event keeps the group as it was when it
                // changed.
                ContactGroup groupClone = CloneUtil.INSTANCE.clone(group);
                changedGroups.add(groupClone);
                group.clearModifiedState();
            }
        }
        if (!changedGroups.isEmpty()) {
            fireEvent(Action.CHANGED, changedGroups);
        }
        // Has to come after apply, because group membership decides what counts as unused.
        removeUnusedContactsFromPersistedContacts();
    }

    /**
     * Moves persisted contacts that belong to no cached group into temporaryContacts and fires
     * REMOVED for them. Returns the moved contacts.
     */
    private List<ContactWrapper> removeUnusedContactsFromPersistedContacts() {
        List<ContactWrapper> contactsWithNoGroup = new ArrayList<>();
        // While no structure is known, nothing is moved, so persisted contacts loaded before the
        // groups arrive are not dropped.
        if (groupCluster == null || groupCluster.size() == 0) {
            return contactsWithNoGroup;
        }

        // ContactGroup is used as a collection of contacts here; set membership depends on equals
        // and hashCode.
        Set<ContactWrapper> contactsWithGroup = new HashSet<>();
        for (ContactGroup contactGroup : groupCache) {
            contactsWithGroup.addAll(contactGroup);
        }

        List<ContactWrapper> persistedAllContactList = persistedContacts.getContactList();
        for (ContactWrapper contactWrapper : persistedAllContactList) {
            if (!contactsWithGroup.contains(contactWrapper)) {
                contactsWithNoGroup.add(contactWrapper);
            }
        }

        LOG.debug("Clearing unusued contacts from persistedContacts:" + contactsWithNoGroup.size());
        // Moved contacts are still known through temporaryContacts; REMOVED applies only to the
        // persisted store.
        if (contactsWithNoGroup.size() > 0) {
            persistedContacts.removeContactsFromLookup(contactsWithNoGroup);
            temporaryContacts.addContactsToLookup(contactsWithNoGroup);

            fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(contactsWithNoGroup));
            persistedAllContactList = persistedContacts.getContactList();
            LOG.debug("Clearing unusued contacts from persistedContacts REMOVED: " + Arrays.toString(contactsWithNoGroup.toArray()) + " LEFT: " + Arrays.toString(persistedAllContactList.toArray()));
        }
        return contactsWithNoGroup;
    }

    /* Presence update event */

    final void processAsnUpdatePresence(@Nonnull List<AsnUpdatePresenceOperation> operations) {
        // Merges each presence update into every contact with that SIP address, applies the
        // changes to the groups, and fires one CHANGED list with one clone per contact.
        LOG.debug("Processing AsnUpdatePresence for " + operations.size() + " objects.");
        StringBuilder builder = new StringBuilder();
        List<ContactWrapper> changedContacts = new ArrayList<>();
        for (AsnUpdatePresenceOperation operation : operations) {
            AsnPresence presence = operation.getAsnArgument().getPresence();

            // sipOnly true: presence updates are keyed by SIP address, so phone matching is not
            // used.
            List<ContactWrapper> contacts = _findContactByPhoneNumberOrSip(presence.getU8sContactId(), true);

            if (contacts.isEmpty()) {
                builder.append("No contact found for presence:").append(presence.getU8sContactId()).append(" - ");
            }
            for (final ContactWrapper contact : contacts) {
                if (contact.getPresence() != null) {
                    builder.append("Setting presence merge for:").append(contact).append(" with ")
                            .append(contact.getPresenceState()).append(" - ");
                    Mutable(contact).mergePresence(presence);
                    builder.append("Setting presence after merge for:").append(contact).append(" with ")
                            .append(contact.getPresenceState()).append(" - ");
                } else {
                    Mutable(contact).setPresence(presence);
                    builder.append("Setting presence update for:").append(contact).append(" with ")
                            .append(contact.getPresenceState()).append(" - ");
                }
                // The earlier clone is removed by equals, so a contact updated twice in one batch
                // appears once, holding its last state.
                changedContacts.remove(contact);
                changedContacts.add(CloneUtil.INSTANCE.clone(contact));
            }
        }
        if (builder.toString().length() > 0)
            LOG.debug(builder.toString());
        // The clones are passed to the group update, not the live wrappers.
        applyChangesToGroups(changedContacts);

        // Fired even when the list is empty.
        fireEvent(Action.CHANGED, changedContacts);
    }

    /**
     * Subscribes five listeners: presence updates, client content changes, challenges, dynamic
     * rights and administrative group changes.
     */
    @Override
    protected void registerForWebserviceEvents() {
        registerForUpdatePresence();
        registerForClientContentChange();
        registerForMyPresenceRightsChallenge();
        registerForSettingsDynamicRightsChanged();
        registerForAdministrativeMonitorContentGroupChanges();
    }

    /**
     * UpdatePresenceListener receives this manager and the operation class it listens for.
     */
    private void registerForUpdatePresence() {
        webServiceConnector.addSubscriber(new UpdatePresenceListener(this, AsnUpdatePresenceOperation.class));
    }

    /**
     * Client content events carry new structure, added or changed contacts, removed contacts and a
     * revision. Each is applied on the command queue, then events are fired, groups are refilled
     * and new contacts are subscribed.
     */
    private void registerForClientContentChange() {
        webServiceConnector.addSubscriber(new EventListener<AsnClientContentChangedOperation>(AsnClientContentChangedOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnClientContentChangedOperation> operations) {
                execute(() -> {
                    // saves added, changed and removed contacts
                    List<ContactWrapper> addedContacts = new ArrayList<>();
                    List<ContactWrapper> changedContacts = new ArrayList<>();
                    List<ContactWrapper> removedContacts = new ArrayList<>();

                    // A content event means the runtime data is live, so a negative revision is
                    // raised to 0 before the event's own revision is applied.
                    if (revision.getRevisionNumber() < 0)
                        setRevisionOfRuntimeData(0);

                    for (AsnClientContentChangedOperation operation : operations) {
                        if (operation.getAsnArgument().getListContentstructure() != null) {
                            // Structure is wrapped before contacts are handled, so group
                            // membership is current when fillGroups runs at the end.
                            wrapGroups(operation.getAsnArgument().getListContentstructure());
                        }
                        if (operation.getAsnArgument().getAddedOrChangedContacts() != null) {
                            for (AsnNetDatabaseContact contact : operation.getAsnArgument().getAddedOrChangedContacts()) {
                                // A new wrapper is built for every incoming contact; known
                                // contacts then take its fields through MergeUtil.
                                ContactId contactId = new ContactId(contact);
                                LOG.info("Contact(" + contactId + ") is going to be added/updated in favourites");
                                ContactWrapper contactWrapper = new ContactWrapperMutable(contact);

                                // merge presence of known contacts with the same sip
                                List<ContactWrapper> contacts = _findContactByPhoneNumberOrSip(contactWrapper.getSipUri(), true);
                                for (ContactWrapper c : contacts) {
                                    Mutable(contactWrapper).mergePresence(c.getPresence());
                                }

                                // A new id goes straight to persistedContacts. A known id is
                                // merged into every existing wrapper, which moves from
                                // temporaryContacts to persistedContacts, because the server now
                                // lists it as content.
                                List<ContactWrapper> knownContacts = _getContactByContactId(contactId);
                                if (knownContacts.isEmpty()) {
                                    persistedContacts.addContactToLookup(contactWrapper);
                                    addedContacts.add(contactWrapper);
                                } else {
                                    // Merged into each match, own contact included, so all copies
                                    // for this id agree.
                                    for (ContactWrapper knownContact : knownContacts) {
                                        MergeUtil.INSTANCE.merge(knownContact, contactWrapper);
                                        if (temporaryContacts.contains(knownContact))
                                            temporaryContacts.removeContactFromLookup(knownContact);
                                        if (!persistedContacts.contains(knownContact))
                                            persistedContacts.addContactToLookup(knownContact);
                                    }
                                    // Only the first wrapper is reported, to avoid several events
                                    // for one id.
                                    changedContacts.add(knownContacts.get(0));
                                }
                            }
                        }
                        if (operation.getAsnArgument().getRemovedContacts() != null) {
                            // Removed contacts are not dropped; they go to temporaryContacts so
                            // that lookups and subscriptions still find them.
                            for (AsnNetDatabaseContactID contact : operation.getAsnArgument().getRemovedContacts()) {
                                ContactId contactId = new ContactId(contact);
                                LOG.info("Contact(" + contactId + ") is going to be removed from favourites");
                                List<ContactWrapper> contactList = _getContactByContactId(contactId);
                                if (!contactList.isEmpty()) {
                                    // lets check if contact is still in favourites
                                    if (isContactInFavourites(contactId)) {
                                        LOG.warn("Contact(" + contactId + ") is still in favourites. " +
                                                "Probably (I had seen such cases) remove request left from previous login.");
                                        continue;
                                    }
                                    // Every wrapper with the id is moved, and only the first is
                                    // reported as removed.
                                    for (ContactWrapper contactWrapper : contactList) {
                                        if (persistedContacts.contains(contactWrapper)) {
                                            persistedContacts.removeContactFromLookup(contactWrapper);
                                        }
                                        if (!temporaryContacts.contains(contactWrapper))
                                            temporaryContacts.addContactToLookup(contactWrapper);
                                    }
                                    removedContacts.add(contactList.get(0));
                                }
                            }
                        }

                        // Applied after each operation, so the last operation's revision is what
                        // remains.
                        setRevisionOfRuntimeData(operation.getAsnArgument().getIRevision());
                    }

                    // SIP addresses to subscribe are split by the FEDERATION database id:
                    // federation contacts are subscribed with effective flags, the others without.
                    List<String> siplistRequestPersistedContact =
                            new ArrayList<>();
                    List<String> siplistRequestFederationContact =
                            new ArrayList<>();
                    if (!addedContacts.isEmpty()) {
                        for (ContactWrapper contact : addedContacts) {
                            if (contact.getContact() == null || contact.getContact().getU8sSIPAddress() == null) {
                                continue;
                            }

                            // A contact without an id goes into the non-federation list.
                            if (contact.getContactId() != null &&
                                    contact.getContactId().getU8sEntryIDDB().equals(AsnDatabaseID.FEDERATION.getValue())) {
                                siplistRequestFederationContact.add(contact.getContact().getU8sSIPAddress());
                            } else {
                                siplistRequestPersistedContact.add(contact.getContact().getU8sSIPAddress());
                            }
                        }
                        List<ContactWrapper> addedContactsClone = CloneUtil.INSTANCE.clone(addedContacts);
                        fireEvent(Action.ADDED, addedContactsClone);
                    }

                    // Changed contacts are subscribed only when they have no presence yet.
                    if (!changedContacts.isEmpty()) {
                        for (ContactWrapper contact : changedContacts) {
                            if (contact.getContact() == null || contact.getContact().getU8sSIPAddress() == null) {
                                continue;
                            }

                            // presence is already known for this contact
                            if (contact.getPresence() != null) {
                                continue;
                            }

                            if (contact.getContactId() != null &&
                                    contact.getContactId().getU8sEntryIDDB().equals(AsnDatabaseID.FEDERATION.getValue())) {
                                siplistRequestFederationContact.add(contact.getContact().getU8sSIPAddress());
                            } else {
                                siplistRequestPersistedContact.add(contact.getContact().getU8sSIPAddress());
                            }
                        }
                        List<ContactWrapper> changedContactsClone = CloneUtil.INSTANCE.clone(changedContacts);
                        fireEvent(Action.CHANGED, changedContactsClone);
                    }

                    if (!removedContacts.isEmpty()) {
                        List<ContactWrapper> removedContactsClone = CloneUtil.INSTANCE.clone(removedContacts);
                        fireEvent(Action.REMOVED, removedContactsClone);
                    }
                    // Runs after the events, and may then move contacts that no group uses back
                    // into temporaryContacts with a REMOVED event.
                    fillGroups();

                    // Subscriptions go out last, after the local state and events are done.
                    if (!siplistRequestPersistedContact.isEmpty())
                        subscribeToPresenceChanges(siplistRequestPersistedContact.toArray(new String[0]));

                    if (!siplistRequestFederationContact.isEmpty())
                        subscribeToPresenceChanges(true, siplistRequestFederationContact.toArray(new String[0]));
                });
            }
        });
    }

    /**
     * Handles the list of contacts waiting for a presence-rights answer: the challenge group is
     * created or updated, those contacts are subscribed, and the challenge and its count are
     * fired.
     */
    private void registerForMyPresenceRightsChallenge() {
        webServiceConnector.addSubscriber(new EventListener<AsnMyPresenceRightsChallengeOperation>(AsnMyPresenceRightsChallengeOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnMyPresenceRightsChallengeOperation> operations) {
                execute(() -> {
                    // Only the first operation of a batch is used.
                    AsnMyPresenceRightsChallengeOperation operation = operations.get(0);
                    Action usedAction = Action.CHANGED;
                    // The first challenge event creates the Challenge object and is reported as
                    // ADDED; later ones are reported as CHANGED.
                    if (challenges == null) {
                        usedAction = Action.ADDED;
                        challenges = new Challenge();
                    }
                    List<String> contactsToSubscribe = new ArrayList<String>();
                    // The group content is set from the challenging contacts before new wrappers
                    // for them are applied.
                    challenges.setAsnClientContentGroupGroupOf(operation.getAsnArgument().getContactsChallenging());

                    List<ContactWrapper> challengeContacts = new ArrayList<>();
                    for (AsnNetDatabaseContact c : operation.getAsnArgument().getContactsChallenging()) {
                        if (c.getU8sSIPAddress() != null)
                            contactsToSubscribe.add(c.getU8sSIPAddress());
                        challengeContacts.add(new ContactWrapperMutable(c));
                    }
                    // Contacts without a SIP address get a wrapper but no subscription.
                    if(!contactsToSubscribe.isEmpty()) {
                        subscribeToPresenceChanges(contactsToSubscribe.toArray(new String[0]));
                    }
                    // New wrappers are applied on each event, so any presence the old challenge
                    // wrappers held is not carried over here.
                    challenges.apply(challengeContacts);

                    fireEvent(usedAction, Collections.singletonList(CloneUtil.INSTANCE.clone(challenges)));
                    // The count follows the challenge size after apply.
                    challengeCount.count = challenges.size();
                    // A copy of challengeCount is passed here, not the live instance.
                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(challengeCount)));
                });
            }
        });
    }

    /**
     * Stores the current dynamic rights from the event on the presence of every contact with that
     * SIP address, creating an empty presence where none exists yet.
     */
    private void registerForSettingsDynamicRightsChanged() {
        webServiceConnector.addSubscriber(new EventListener<AsnSettingsDynamicRightsChangedOperation>(AsnSettingsDynamicRightsChangedOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnSettingsDynamicRightsChangedOperation> operations) {
                execute(() -> {
                    // An empty batch is ignored; otherwise only the first operation is read.
                    if (operations.size() == 0) return;

                    // One CHANGED event is fired per rights entry that matched a contact.
                    for (final AsnUserDynamicRights r : operations.get(0).getAsnArgument().getSeqDynamicRightsList()) {
                        List<ContactWrapper> contacts =
                                _findContactByPhoneNumberOrSip(r.getU8sObjectID(), true);
                        if (contacts.isEmpty()) {
                            LOG.debug("No contact found for rights:{}", r.getU8sObjectID());
                            continue;
                        }
                        for (final ContactWrapper contact : contacts) {
                            // A new presence with empty actual rights is created, so the rights
                            // below always have somewhere to go.
                            if (contact.getPresence() == null) {
                                AsnPresence presence = new AsnPresence();
                                presence.setAsnCurrentUserDynamicRights(new AsnActualUserDynamicRights());
                                Mutable(contact).setPresence(presence);
                            }

                            // For a presence that exists but has no current-rights object, nothing
                            // is set.
                            if (contact.getPresence() != null && contact.getPresence().getAsnCurrentUserDynamicRights() != null) {
                                contact.getPresence().getAsnCurrentUserDynamicRights().setAsnCurrentRights(r);
                            }
                        }
                        // The same contact may appear in several events when several entries match
                        // it.
                        List<ContactWrapper> contactClone =
                                CloneUtil.INSTANCE.clone(contacts);
                        fireEvent(Action.CHANGED, contactClone);
                    }
                });
            }
        });
    }

    /**
     * Three listeners feed updateAdministrativeMonitorGroups: additions and changes are both
     * passed as added groups, which means add-or-replace by URI, and removals are passed as
     * deleted groups.
     */
    private void registerForAdministrativeMonitorContentGroupChanges() {
        // Operations without an argument are skipped; an empty list still calls
        // updateAdministrativeMonitorGroups, which then changes nothing.
        webServiceConnector.addSubscriber(new EventListener<AsnAdministrativeMonitorContentGroupAddedOperation>(AsnAdministrativeMonitorContentGroupAddedOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnAdministrativeMonitorContentGroupAddedOperation> operations) {
                execute(() -> {
                    List<AsnAdministrativeMonitorGroup> adminGroups = new ArrayList<>();
                    for (final AsnAdministrativeMonitorContentGroupAddedOperation operation : operations) {
                        AsnAdministrativeMonitorContentGroupAddedArgument arg = operation.getAsnArgument();
                        if (arg != null) {
                            AsnAdministrativeMonitorGroup group = arg.getAdminMonitorGroupAdded();
                            LOG.debug("AdministrativeMonitor groupAdded name:" + group.getU8sGroupName() + " uri:" + group.getU8sGroupURI() + " list:" + Arrays.toString(group.getListContactIDs().toArray()));
                            adminGroups.add(group);
                        }
                    }
                    updateAdministrativeMonitorGroups(adminGroups, null);
                });
            }
        });

        // Changed groups replace the stored group with the same URI, or are appended when the URI
        // is new.
        webServiceConnector.addSubscriber(new EventListener<AsnAdministrativeMonitorContentGroupChangedOperation>(AsnAdministrativeMonitorContentGroupChangedOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnAdministrativeMonitorContentGroupChangedOperation> operations) {
                execute(() -> {
                    List<AsnAdministrativeMonitorGroup> adminGroups = new ArrayList<>();
                    for (final AsnAdministrativeMonitorContentGroupChangedOperation operation : operations) {
                        AsnAdministrativeMonitorContentGroupChangedArgument arg = operation.getAsnArgument();
                        if (arg != null) {
                            AsnAdministrativeMonitorGroup group = arg.getAdminMonitorGroupChanged();
                            LOG.debug("AdministrativeMonitor groupChanged name:" + group.getU8sGroupName() + " uri:" + group.getU8sGroupURI() + " list:" + Arrays.toString(group.getListContactIDs().toArray()));
                            adminGroups.add(group);
                        }
                    }
                    updateAdministrativeMonitorGroups(adminGroups, null);
                });
            }
        });

        // Removals match by URI only; the other fields of the removed group are used just for
        // logging.
        webServiceConnector.addSubscriber(new EventListener<AsnAdministrativeMonitorContentGroupRemovedOperation>(AsnAdministrativeMonitorContentGroupRemovedOperation.class) {
            @Override
            public void onEvent(final Action action, final List<AsnAdministrativeMonitorContentGroupRemovedOperation> operations) {
                execute(() -> {
                    List<AsnAdministrativeMonitorGroup> adminGroups = new ArrayList<>();
                    for (final AsnAdministrativeMonitorContentGroupRemovedOperation operation : operations) {
                        AsnAdministrativeMonitorContentGroupRemovedArgument arg = operation.getAsnArgument();
                        if (arg != null) {
                            AsnAdministrativeMonitorGroup group = arg.getAdminMonitorGroupRemoved();
                            LOG.debug("AdministrativeMonitor groupRemoved name:" + group.getU8sGroupName() + " uri:" + group.getU8sGroupURI() + " list:" + Arrays.toString(group.getListContactIDs().toArray()));
                            adminGroups.add(group);
                        }
                    }
                    // Passed as the deletion list with no additions.
                    updateAdministrativeMonitorGroups(null, adminGroups);
                });
            }
        });
    }

    /* misc */

    private static String clusterToString(@Nullable AsnClientContentGroupClusterList clusters) {
        // Used only for log text. For example, it gives "Cluster(name: Favorites id:100)
        // [(Contacts e:1 s:3)] ", listing each group's name, editable flag and item count.
        if (clusters == null) return "null";
        StringBuilder ret = new StringBuilder();
        for (AsnClientContentGroupCluster cluster : clusters) {
            ret.append("Cluster(name: ").append(cluster.getU8sName()).append(" id:").append(cluster.getU8sID()).append(") [");
            for (AsnClientContentGroup group : cluster.getListGroups()) {
                ret.append("(").append(group.getU8sName()).append(" e:").append(group.getIIsEditable()).append(" s:").append(group.getListItems().size()).append(")");
            }
            ret.append("] ");
        }
        return ret.toString();
    }

    /**
     * Id and name of the locally built administrative cluster; removeAdminGroupsFromCluster looks
     * it up by this id.
     */
    @Nonnull
    static private final String ADMIN_ID = "AdminGroupCluster";
    /**
     * Id that getUserCluster searches for and gives to a cluster it creates.
     */
    static private final String USER_ID = "100";
    /**
     * Sentinel note that setMyNote sends as an empty note.
     */
    static private final String CLEAR_NOTE_FLAG = "<PRESENCE_PROFILE_SPECIAL_CLEARNOTICE>";
    /**
     * Sentinel note that tells setNoteAndAbsenceForThisCustomPresenceProfile to leave the note
     * alone.
     */
    static private final String DONT_CHANGE_NOTE_FLAG = "<PRESENCE_PROFILE_SPECIAL_DONTCHANGE>";
    /**
     * Key of the Revision used by persistData and returned by getRevisionKey.
     */
    public static final String REVISION_KEY = "contactRevision";

    @Override
    protected String getRevisionKey() {
        return REVISION_KEY;
    }

    /**
     * Collects ADDED and CHANGED contacts and fires each kind as one event once the delay has
     * passed after the first pending entry. Contacts no longer known by id at that moment are
     * dropped.
     */
    class FireDeferredEvent {
        /**
         * Both lists are changed only on the command queue, by the fire methods and by the queued
         * flush.
         */
        private final ArrayList<ContactWrapper> addedContactWrapperList = new ArrayList<>();
        private final ArrayList<ContactWrapper> changedContactWrapperList = new ArrayList<>();
        /**
         * Null while nothing is scheduled. It is set when the first entry arrives and cleared
         * after the flush, so at most one timer is pending.
         */
        private Timer timer = null;
        /**
         * 3000 for deferredContactImageEvents.
         */
        private final long deferTimeOutInMilliSeconds;

        public FireDeferredEvent(int deferTimeOutInMilliSeconds) {
            this.deferTimeOutInMilliSeconds = deferTimeOutInMilliSeconds;
        }

        /**
         * A contact already pending is removed and added again, so each contact appears once and
         * moves to the end.
         */
        public void fireDeferredEvent(Action action, ContactWrapper contact) {
            UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
            // Actions other than ADDED and CHANGED are ignored, but rescheduling still runs.
            if (action == Action.ADDED) {
                addedContactWrapperList.remove(contact);
                addedContactWrapperList.add(contact);
            }
            if (action == Action.CHANGED) {
                changedContactWrapperList.remove(contact);
                changedContactWrapperList.add(contact);
            }
            rescheduleIfNeeded();
        }

        /**
         * removeAll then addAll deduplicates by equals. For example, pending [A, B] plus [B, C]
         * gives [A, B, C].
         */
        public void fireDeferredEvent(Action action, @Nonnull List<ContactWrapper> contacts) {
            UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
            if (action == Action.ADDED) {
                addedContactWrapperList.removeAll(contacts);
                addedContactWrapperList.addAll(contacts);
            }
            if (action == Action.CHANGED) {
                changedContactWrapperList.removeAll(contacts);
                changedContactWrapperList.addAll(contacts);
            }
            rescheduleIfNeeded();
        }

        /**
         * Skips the timer, but still flushes through execute.
         */
        public void fireDeferredEventImmediately() {
            UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
            fireDeferredEvent();
        }

        /**
         * A timer is started only if none is pending; later entries join the batch already
         * scheduled and do not push the delay back.
         */
        private void rescheduleIfNeeded() {
            UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
            // The log line below runs whenever no timer was pending, even if nothing was
            // scheduled.
            if (timer == null) {
                if (addedContactWrapperList.size() > 0 || changedContactWrapperList.size() > 0) {
                    try {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                fireDeferredEvent();
                            }
                        }, deferTimeOutInMilliSeconds);
                    } catch (InternalError e) {
                        LOG.error("Unable to schedule timer. Events are going to be fired immediately.", e);
                        fireDeferredEvent();
                    }
                }
                LOG.info("FireDeferredEvent rescheduling contact events added:" + addedContactWrapperList.size() + " changed:" + changedContactWrapperList.size());
            }
        }

        /**
         * The timer thread only queues the flush; the lists are read on the command queue.
         */
        private void fireDeferredEvent() {
            execute(() -> {
                long start = System.currentTimeMillis();
                List<ContactWrapper> addedContacts = new ArrayList<>();
                List<ContactWrapper> changedContacts = new ArrayList<>();
                // Each pending contact is checked again, so contacts removed since they were
                // queued are not fired.
                for (ContactWrapper cw : addedContactWrapperList) {
                    List<ContactWrapper> resultContact = _getContactByContactId(cw.getContactId());
                    if (!resultContact.isEmpty())
                        addedContacts.add(cw);
                }
                for (ContactWrapper cw : changedContactWrapperList) {
                    List<ContactWrapper> resultContact = _getContactByContactId(cw.getContactId());
                    if (!resultContact.isEmpty())
                        changedContacts.add(cw);
                }
                LOG.info("FireDeferredEvent running contact events added:" + addedContactWrapperList.size() + " changed:" + changedContactWrapperList.size());
                // Cleared before the events are fired, so entries added while firing start a new
                // batch.
                addedContactWrapperList.clear();
                changedContactWrapperList.clear();

                // ADDED contacts refill the groups before the event.
                if (addedContacts.size() > 0) {
                    fillGroups();
                    fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(addedContacts));
                }
                if (changedContacts.size() > 0) {
                    fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedContacts));
                    applyChangesToGroups(changedContacts);
                }
                LOG.info("FireDeferredEvent fired contact events added:" + addedContacts.size() + " changed:" + changedContacts.size());

                long end = System.currentTimeMillis();
                LOG.info("FireDeferredEvent firing contact events took " + (end - start) + "ms with " + ContactManager.this.persistedContacts.getContactList().size() + " - " + ContactManager.this.temporaryContacts.getContactList().size());

                // The timer is cancelled and cleared only after the flush, so the next
                // fireDeferredEvent call starts a new one.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            });
        }
    }

    private final long MAX_PRESENCE_UPDATE_REQUENCY_MS = 2000;
    /**
     * A java.util.Timer starts its background thread as soon as it is created, so this thread
     * exists for the whole life of the manager.
     */
    @Nonnull
    final Timer presenceUpdateTimer = new Timer();
    /**
     * Requests waiting to run in order. The first entry is the one in flight, and each completion
     * starts the next.
     */
    @Nonnull
    private final ArrayList<QueuedRequest> queuedRequests = new ArrayList<>();
    /**
     * Package-private, so classes in this package such as the listeners built with this manager
     * can read and set it.
     */
    @Nullable
    Date lastPresenceUpdateDate = null;
    @Nonnull
    List<AsnUpdatePresenceOperation> cachedPresenceUpdatesToBeProcessed = new ArrayList<>();
    boolean presenceUpdateTimerTriggered = false;

    /**
     * Runs queued requests one at a time: the constructor queues the request and starts it only if
     * the queue was empty, and each completion starts the next one.
     */
    private class QueuedRequest {
        @Nonnull
        private final AbstractAsnOperation request;
        @Nonnull
        private final RequestListener<AbstractAsnOperation<?, ?, ?>> listener;

        /**
         * Creating the object is what queues it; callers do not keep the reference.
         */
        public QueuedRequest(@Nonnull AbstractAsnOperation request, @Nonnull RequestListener<AbstractAsnOperation<?, ?, ?>> listener) {
            this.request = request;
            this.listener = listener;

            // Must run on the command queue, because queuedRequests is not synchronized.
            UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
            queuedRequests.add(this);
            // Size 1 means nothing else is in flight, so this request starts now; otherwise an
            // earlier completion starts it.
            if (queuedRequests.size() == 1) {
                queuedRequests.get(0).execute();
            }
        }

        /**
         * Sends in parallel, then moves the completion onto the command queue.
         */
        public void execute() {
            webServiceConnector.executeInParallel(request, new RequestListener<AbstractAsnOperation<?, ?, ?>>() {
                @Override
                public void requestFinished(AbstractAsnOperation<?, ?, ?> operation, Exception exception) {
                    // Uses the outer execute, not this class's own execute method.
                    ContactManager.this.execute(() -> {
                        // The finished request is removed and the next one started before this
                        // listener runs, so a slow listener does not hold up the queue.
                        queuedRequests.remove(QueuedRequest.this);
                        if (queuedRequests.size() > 0)
                            queuedRequests.get(0).execute();
                        // The listener runs after the next request has been sent; any
                        // QueuedRequest it creates goes to the end of the queue.
                        listener.requestFinished(operation, exception);
                    });
                }
            });
        }
    }
}
