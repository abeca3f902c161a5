/*
 * Builds a map from date to journal entries, each paired with a contact, and publishes it through
 * LiveData, with newer dates and newer entries first. Date groups come from a
 * JournalDateController that fills an observable list, and contact updates come from the contact
 * manager. Both callbacks, and the unread filter toggle, only offer runnables to one serial queue.
 * On that queue the group dictionary is changed and the whole map is rebuilt by updateLiveData.
 * onCleared drops the subscriptions and the list observer.
 */
package com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.asn.AsnNetDatabaseContact
import com.evvenex.asn.AsnNetDatabaseJournal
import com.evvenex.asnconnector.event.Action
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.objectwrapper.ContactId
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup
import com.evvenex.asnconnector.util.AsnDateUtil
import com.evvenex.asnconnector.util.PhoneNumberToContactCache
import com.evvenex.asnconnector.util.SerialExecutionQueue
import com.evvenex.asnconnector.util.UniversalAssert
import com.evvenex.procallclient.controller.JournalDateController
import com.evvenex.procallclient.util.JournalUtil
import com.evvenex.procallclient.util.ObservableList

import java.util.Date
import java.util.SortedMap
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JournalRepository {

    private val LOG: Logger = LoggerFactory.getLogger(JournalRepository::class.java)

    private val dateList = ObservableList<JournalDateGroup>()
    /**
     * Holds the last map built by updateLiveData, which replaces it whole through postValue.
     */
    private val journalAndContactsLiveData = MutableLiveData<SortedMap<Date, List<JournalDatabaseAndContactWrapper>>>()

    /**
     * Every change to the dictionaries, the filter flag and the contact caches runs in a runnable
     * on this queue, so a rebuild sees one consistent state.
     */
    val queue = SerialExecutionQueue(500, "Queue for journalscreen")
    val contactDictionary = PhoneNumberToContactCache()
    /**
     * Holds fake contacts made for entries with no match. Real contacts are looked up first, so a
     * real contact wins once one with the same id or number arrives.
     */
    private val fakeContactDictionary = PhoneNumberToContactCache()

    /**
     * Keeps one group per date. A changed group replaces the old one under its date.
     */
    internal val journalDateGroupDictionary = mutableMapOf<Date, JournalDateGroup>()

    private val contactChangesSubscriptionId: UUID
    private val journalDateController: JournalDateController

    private var showOnlyUnreadItems = false

    //==============================================================================================
    init {
        // The date list observer is attached before the JournalDateController is built over that
        // list, so groups the controller adds reach the observer.
        contactChangesSubscriptionId = subscribeForContactChanges()
        journalDateController = subscribeForJournalDateGroupChanges()
    }

    //==============================================================================================
    fun onCleared() {
        ProcallApp.getInstance().contactManager.removeSubscriber(contactChangesSubscriptionId)
        journalDateController.destroy()
        dateList.clearObserver()
    }

    //==============================================================================================
    fun getjournalAndContactsLiveData() : LiveData<SortedMap<Date, List<JournalDatabaseAndContactWrapper>>> {
        return journalAndContactsLiveData
    }

    //==============================================================================================
    fun showOnlyChoosenEntries(showOnlyUnread: Boolean) {
        // The flag is set on the queue, so it cannot change in the middle of a rebuild.
        queue.offer(Runnable {
            showOnlyUnreadItems = showOnlyUnread
            updateLiveData()
        })
    }

    //==============================================================================================
    private fun subscribeForJournalDateGroupChanges(): JournalDateController {
        dateList.addObserver(object : ObservableList.ListObserverAdapter<JournalDateGroup>() {
            override fun objectAdded(index: Int, journalDateGroup: JournalDateGroup) {
                LOG.debug("objectAdded: " + journalDateGroup.toString())
                queue.offer(Runnable {
                    // Adding and changing both store the group under its date, so a group for a
                    // date already present replaces the old one.
                    journalDateGroupDictionary[journalDateGroup.date] = journalDateGroup
                    updateLiveData()
                })
            }

            override fun objectChanged(groupIndex: Int, journalDateGroup: JournalDateGroup) {
                LOG.debug("objectChanged: " + journalDateGroup.toString())
                queue.offer(Runnable {
                    journalDateGroupDictionary[journalDateGroup.date] = journalDateGroup
                    updateLiveData()
                })
            }

            override fun objectRemoved(index: Int, journalDateGroup: JournalDateGroup) {
                LOG.debug("objectRemoved: " + journalDateGroup.toString())
                queue.offer(Runnable {
                    // The group's date is removed, so that date drops out of the next rebuilt map.
                    journalDateGroupDictionary.remove(journalDateGroup.date)
                    updateLiveData()
                })
            }
        })
        return JournalDateController(ProcallApp.getInstance().journalManager, dateList)
    }

    //==============================================================================================
    private fun subscribeForContactChanges(): UUID {
        return ProcallApp.getInstance().contactManager.addContactSubscriber(object : EventListener<ContactWrapper>(ContactWrapper::class.java) {
            // The action is not checked. Every event's contacts are added to the lookup, so fake
            // contacts give way to real ones on the rebuild.
            override fun onEvent(action: Action, objects: MutableList<ContactWrapper>) {
                queue.offer(Runnable {
                    contactDictionary.addContactsToLookup(objects)
                    updateLiveData()
                })
            }
        })
    }

    //==============================================================================================
    private fun createFakeContactWrapper(journal: AsnNetDatabaseJournal): ContactWrapper {
        // The fake contact copies the journal's contact id, display name, SIP uri and phone
        // number. Later rebuilds then find it in fakeContactDictionary by id or number instead of
        // creating another.
        val fakeContact: AsnNetDatabaseContact = ContactWrapper.newUniqueFakeDatabaseContact()
        val contactId: ContactId = JournalUtil.getContactId(journal)

        fakeContact.setU8sEntryID(contactId.u8sEntryID)
        fakeContact.setU8sEntryIDDB(contactId.u8sEntryIDDB)
        fakeContact.setU8sEntryIDStore(contactId.u8sEntryIDStore)

        fakeContact.setU8sDisplayName(JournalUtil.getDisplayName(journal))
        fakeContact.setU8sSIPAddress(JournalUtil.getSipUri(journal))
        fakeContact.setU8sPhoneMobile(JournalUtil.getPhoneNumber(journal))

        val contactWrapperFake = ContactWrapper(fakeContact)
        LOG.debug("JournalRepository created a fake contact: $contactWrapperFake")
        fakeContactDictionary.addContactToLookup(contactWrapperFake)

        // A server lookup is requested only for a non-empty SIP uri. Any contact it brings back
        // would come through the contact subscriber and trigger a rebuild.
        if (contactWrapperFake.getSipUri() != null && contactWrapperFake.getSipUri().isNotEmpty()) {
            ProcallApp.getInstance().contactManager.requestContactsFromServerBySip(listOf(contactWrapperFake.getSipUri()))
            LOG.debug("JournalRepository requested contact for sip uri: " + contactWrapperFake.getSipUri())
        }

        return contactWrapperFake
    }

    //==============================================================================================
    @WorkerThread
    internal fun updateLiveData() {
        UniversalAssert.check(queue.checkIfRunningSync())

        // The reversed comparator puts a later date before an earlier one.
        val sortedList: SortedMap<Date, List<JournalDatabaseAndContactWrapper>> = sortedMapOf(kotlin.Comparator { o1, o2 ->
            o2.compareTo(o1)
        })
        for (entry in journalDateGroupDictionary.entries) {
            // With the filter on, the group's unreadGroup is used. If that is null, the date gets
            // no entries and is skipped below.
            val journalDateGroup = if (showOnlyUnreadItems) entry.value.unreadGroup else entry.value
            val journalList = ArrayList<JournalDatabaseAndContactWrapper>()

            if (journalDateGroup != null) {
                for (journalDatabaseJournal in journalDateGroup) {
                    // Lookup order: real contact by id, then real by phone number or SIP, then
                    // fake by id, then fake by number or SIP, and last a new fake. So a contact is
                    // always paired with the entry.
                    val contactId: ContactId = JournalUtil.getContactId(journalDatabaseJournal)
                    val phoneNumber: String = JournalUtil.getPhoneNumber(journalDatabaseJournal)

                    var contactWrapper: ContactWrapper? = null
                    contactWrapper = contactDictionary.getContactById(contactId)

                    if (contactWrapper == null) {
                        contactWrapper = contactDictionary.findFirstContactByPhoneNumberOrSip(phoneNumber)
                    }

                    // CASE: no matching contact found
                    // --> look into our own fake contacts cache if we already have an entry
                    if (contactWrapper == null) {
                        contactWrapper = fakeContactDictionary.getContactById(contactId)
                    }

                    if (contactWrapper == null) {
                        contactWrapper = fakeContactDictionary.findFirstContactByPhoneNumberOrSip(phoneNumber)
                    }

                    if (contactWrapper == null) {
                        contactWrapper = createFakeContactWrapper(journalDatabaseJournal)
                    }

                    journalList.add(JournalDatabaseAndContactWrapper(journalDatabaseJournal, contactWrapper))
                }
            }

            // Dates whose list ends up empty are left out of the published map.
            if (journalList.size > 0) {
                // Within a date, entries are ordered by start time with the newest first. A single
                // entry needs no sort.
                if (journalList.size > 1) {
                    // sort list by date, newest first
                    journalList.sortByDescending { AsnDateUtil.getDate(it.journalDatabaseJournal.getStStartTime()) }
                }

                sortedList[entry.key] = journalList
            }
        }

        // postValue is used because this runs on the queue's worker thread rather than the main
        // thread.
        journalAndContactsLiveData.postValue(sortedList)
    }

}
