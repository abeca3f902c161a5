/*
 * Keeps a local copy of the profiles held in two server item stores, one for presence profiles and
 * one for forward profiles, and tells listeners about additions, changes and removals. After a
 * login whose session changed, it subscribes to both stores and then reads each one. Persistence
 * events are handled in work posted through execute; that work updates the two maps and fires one
 * event for each non-empty category. A new subscriber is first handed the whole current map of its
 * profile type as ADDED.
 */
package com.evvenex.asnconnector.manager

import com.evvenex.asn.AsnClientPersistenceEventOperation
import com.evvenex.asn.AsnClientPersistenceReadArgument
import com.evvenex.asn.AsnClientPersistenceReadOperation
import com.evvenex.asn.AsnClientPersistenceSubscribeArgument
import com.evvenex.asn.AsnClientPersistenceSubscribeOperation
import com.evvenex.asn.AsnConfigSTUNandTURNList
import com.evvenex.asn.AsnContact
import com.evvenex.asnconnector.connection.RequestListener
import com.evvenex.asnconnector.connection.WebServiceConnector
import com.evvenex.asnconnector.event.Action
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.objectwrapper.ForwardProfileWrapper
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper
import com.evvenex.asnconnector.util.UniversalAssert
import com.evvenex.asnconnector.util.reflection.CloneUtil

import java.util.HashMap
import java.util.UUID

class PersistenceManager constructor(webServiceConnector: WebServiceConnector) : AbstractManager(webServiceConnector) {

    /**
     * Store names compared with u8sItemStore on each incoming item; items from any other store are
     * ignored.
     */
    internal val u8sItemStorePresenceProfile = "client-presenceprofiles"
    internal val u8sItemStoreForwardProfile = "client-forwardprofiles"

    private val REVISION_KEY = "persistenceRevision"

    var presenceProfileWrapper: PresenceProfileWrapper? = null

    /**
     * Presence profiles are keyed by presenceProfileID and forward profiles by
     * asnClientPersistenceItemId. These keys decide whether an incoming item counts as added or as
     * changed.
     */
    internal var hashMapOfPresenceProfiles = HashMap<String,PresenceProfileWrapper>()
    var hashMapOfForwardProfiles = HashMap<String,ForwardProfileWrapper>()

    init {
        init()
    }

    /**
     * Nothing is restored locally; the maps are filled only by server persistence events.
     */
    override fun readPersistedData() {}

    /**
     * With an unchanged session no new subscription is made, and the maps are kept as they are.
     * The forward store is subscribed before the presence store.
     */
    override fun loggedIn(contact: AsnContact, stunTurnConfig: AsnConfigSTUNandTURNList?, sessionChanged: Boolean) {
        // Must run on the manager's command queue, because subscribeItemStore asserts the same
        // condition.
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue())
        if (sessionChanged) {
            subscribeItemStore(u8sItemStoreForwardProfile)
            subscribeItemStore(u8sItemStorePresenceProfile)
        }
    }

    /**
     * Logging out leaves both maps filled; entries leave a map only through deleted items from the
     * server.
     */
    override fun loggedOut() {}

    override fun registerForWebserviceEvents() {
        // The listener itself only queues work through execute, so map updates and fireEvent calls
        // happen in that queued work rather than in onEvent.
        webServiceConnector.addSubscriber(object : EventListener<AsnClientPersistenceEventOperation>(AsnClientPersistenceEventOperation::class.java) {
            override fun onEvent(action: Action, objects: List<AsnClientPersistenceEventOperation>?) {
                // A null or empty batch is ignored, and no work is queued for it.
                if (objects != null && !objects.isEmpty()) {
                    this@PersistenceManager.execute(Runnable {
                        // These lists collect results across the whole batch, so one batch leads
                        // to at most six fireEvent calls however many operations it holds.
                        val presenceProfileAdded = ArrayList<PresenceProfileWrapper>()
                        val presenceProfileChanged = ArrayList<PresenceProfileWrapper>()
                        val presenceProfileDeleted = ArrayList<PresenceProfileWrapper>()
                        val forwardProfilesAdded = ArrayList<ForwardProfileWrapper>()
                        val forwardProfilesChanged = ArrayList<ForwardProfileWrapper>()
                        val forwardProfilesDeleted = ArrayList<ForwardProfileWrapper>()
                        for (asnClientPersistenceEventOperation in objects) {
                            val asnArgument = asnClientPersistenceEventOperation.asnArgument
                            val asnDataContainerChangedArrayList = asnArgument.changedItems
                            if (asnDataContainerChangedArrayList != null) {
                                for (asnDataContainerChanged in asnDataContainerChangedArrayList) {
                                    if (asnDataContainerChanged.u8sItemStore == u8sItemStorePresenceProfile) {
                                        val presenceProfileWrapper = PresenceProfileWrapper(asnDataContainerChanged.data, asnDataContainerChanged.u8sItemStoreID
                                        )
                                        // If two changed items in one batch share an ID, the first
                                        // counts as added and the second as changed, because the
                                        // map is updated before the next item is checked.
                                        if (hashMapOfPresenceProfiles.containsKey(presenceProfileWrapper.presenceProfileID)) {
                                            presenceProfileChanged.add(presenceProfileWrapper)
                                        } else {
                                            presenceProfileAdded.add(presenceProfileWrapper)
                                        }
                                        // The stored entry is replaced by the newly built wrapper,
                                        // even when the item was already known.
                                        hashMapOfPresenceProfiles[presenceProfileWrapper.presenceProfileID] = presenceProfileWrapper
                                    } else if (asnDataContainerChanged.u8sItemStore == u8sItemStoreForwardProfile) {
                                        val forwardProfileWrapper = ForwardProfileWrapper(asnDataContainerChanged.data, asnDataContainerChanged.u8sItemStoreID
                                        )
                                        if (hashMapOfForwardProfiles.containsKey(forwardProfileWrapper.asnClientPersistenceItemId)) {
                                            forwardProfilesChanged.add(forwardProfileWrapper)
                                        } else {
                                            forwardProfilesAdded.add(forwardProfileWrapper)
                                        }
                                        hashMapOfForwardProfiles[forwardProfileWrapper.asnClientPersistenceItemId] = forwardProfileWrapper
                                    }
                                }
                            }
                            // Deletions are handled after the changed items of the same operation.
                            // An item that is both changed and deleted in one operation is
                            // therefore reported twice: first as ADDED or CHANGED, then as
                            // REMOVED.
                            val asnDataContainerDeletedArrayList = asnArgument.deletedItems
                            if (asnDataContainerDeletedArrayList != null) {
                                for (asnDataContainerDeleted in asnDataContainerDeletedArrayList) {
                                    if (asnDataContainerDeleted.u8sItemStore == u8sItemStorePresenceProfile) {
                                        val presenceProfileWrapper = PresenceProfileWrapper(asnDataContainerDeleted.data, asnDataContainerDeleted.u8sItemStoreID
                                        )
                                        // A deletion for an ID that is not in the map is dropped,
                                        // and no REMOVED event is fired for it. The wrapper
                                        // reported is the one built from the deletion data, not
                                        // the stored one.
                                        if (hashMapOfPresenceProfiles.containsKey(presenceProfileWrapper.presenceProfileID)) {
                                            hashMapOfPresenceProfiles.remove(presenceProfileWrapper.presenceProfileID)
                                            presenceProfileDeleted.add(presenceProfileWrapper)
                                        }
                                    } else if (asnDataContainerDeleted.u8sItemStore == u8sItemStoreForwardProfile) {
                                        val forwardProfileWrapper = ForwardProfileWrapper(asnDataContainerDeleted.data, asnDataContainerDeleted.u8sItemStoreID
                                        )
                                        if (hashMapOfForwardProfiles.containsKey(forwardProfileWrapper.asnClientPersistenceItemId)) {
                                            hashMapOfForwardProfiles.remove(forwardProfileWrapper.asnClientPersistenceItemId)
                                            forwardProfilesDeleted.add(forwardProfileWrapper)
                                        }
                                    }
                                }
                            }
                        }
                        // Presence events fire before forward events, and each type fires in the
                        // order added, changed, removed. Both profile types use the same Action
                        // values.
                        if (!presenceProfileAdded.isEmpty()) {
                            fireEvent(Action.ADDED, CloneUtil.clone(presenceProfileAdded))
                        }
                        if (!presenceProfileChanged.isEmpty()) {
                            fireEvent(Action.CHANGED, CloneUtil.clone(presenceProfileChanged))
                        }
                        if (!presenceProfileDeleted.isEmpty()) {
                            fireEvent(Action.REMOVED, CloneUtil.clone(presenceProfileDeleted))
                        }
                        if (!forwardProfilesAdded.isEmpty()) {
                            fireEvent(Action.ADDED, CloneUtil.clone(forwardProfilesAdded))
                        }
                        if (!forwardProfilesChanged.isEmpty()) {
                            fireEvent(Action.CHANGED, CloneUtil.clone(forwardProfilesChanged))
                        }
                        if (!forwardProfilesDeleted.isEmpty()) {
                            fireEvent(Action.REMOVED, CloneUtil.clone(forwardProfilesDeleted))
                        }
                    })
                }
            }
        })
    }

    override fun getRevisionKey(): String {
        return REVISION_KEY
    }

    /**
     * The Runnable hands this listener the current presence profiles as one ADDED event. The list
     * is empty if nothing has been stored yet.
     */
    fun addPresenceProfilesSubscriber(listener: EventListener<PresenceProfileWrapper>): UUID {
        return super.addSubscriber(listener, Runnable { listener.onEvent(Action.ADDED, CloneUtil.clone(hashMapOfPresenceProfiles.values.toList())) })
    }

    /**
     * Same as addPresenceProfilesSubscriber, but for the forward-profile map.
     */
    fun addForwardProfilesSubscriber(listener: EventListener<ForwardProfileWrapper>): UUID {
        return super.addSubscriber(listener, Runnable { listener.onEvent(Action.ADDED, CloneUtil.clone(hashMapOfForwardProfiles.values.toList())) })
    }

    // Subscribes to the item store and, once subscribed, reads its current content.
    fun subscribeItemStore(itemStore: String) {
        // Both the subscribe request and the read request are built and sent from the command
        // queue, and the follow-up work is posted back through execute.
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue())
        val asnClientPersistenceSubscribeOperation = AsnClientPersistenceSubscribeOperation()
        val asnClientPersistenceSubscribeArgument = AsnClientPersistenceSubscribeArgument()
        // Every request gets a freshly generated cross-reference ID; the read request below gets
        // its own.
        asnClientPersistenceSubscribeArgument.u8sCrossRefID = UUID.randomUUID().toString()
        asnClientPersistenceSubscribeArgument.iSubscribeType = 1
        asnClientPersistenceSubscribeArgument.u8sItemStore = itemStore
        asnClientPersistenceSubscribeOperation.asnArgument = asnClientPersistenceSubscribeArgument
        webServiceConnector.execute(asnClientPersistenceSubscribeOperation, object : RequestListener<AsnClientPersistenceSubscribeOperation> {
            override fun requestFinished(operation: AsnClientPersistenceSubscribeOperation?, e: Exception?) {
                // The read is sent only after a successful subscribe, meaning no exception, a
                // non-null operation and no asnError.
                this@PersistenceManager.execute(Runnable {
                    if (e == null && operation != null && operation.asnError == null) {
                        val asnClientPersistenceReadOperation = AsnClientPersistenceReadOperation()
                        val asnClientPersistenceReadArgument = AsnClientPersistenceReadArgument()
                        asnClientPersistenceReadArgument.u8sCrossRefID = UUID.randomUUID().toString()
                        asnClientPersistenceReadArgument.u8sItemStore = itemStore
                        asnClientPersistenceReadOperation.asnArgument = asnClientPersistenceReadArgument
                        // The read response is not parsed here; only success or failure is logged.
                        // The maps change only through the events handled in
                        // registerForWebserviceEvents.
                        webServiceConnector.execute(asnClientPersistenceReadOperation, object : RequestListener<AsnClientPersistenceReadOperation> {
                            override fun requestFinished(operation: AsnClientPersistenceReadOperation?, e: Exception?) {
                                this@PersistenceManager.execute(Runnable {
                                    if (e == null && operation != null && operation.asnError == null) {
                                        LOG.debug("AsnClientPersistenceReadOperation sucess")
                                    } else {
                                        LOG.error("AsnClientPersistenceReadOperation has failed")
                                    }
                                })
                            }
                        })
                    } else {
                        // A failed subscribe is logged and not retried here, and no read is sent
                        // for that store.
                        LOG.error("AsnClientPersistenceSubscribeOperation has failed")
                    }
                })
            }
        })
    }
}
