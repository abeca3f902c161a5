/*
 * Runs a contact search across four sources and publishes the results through LiveData as a map
 * from group key to contact list. Construction registers an observer on a shared group list,
 * builds a search controller over that list, and inserts a local phone book group that a loader
 * fills. Whenever a group changes, the observer stores its contacts in one of four fields and
 * republishes. searchInRepository records the chosen source, passes new input to the loader and
 * controller, and republishes as well. onCleared tears down the controller, the observer and the
 * loader.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

import androidx.lifecycle.MutableLiveData
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.db.ContactSearchLoader
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asn.AsnClientContentGroup
import com.evvenex.asn.AsnClientContentGroupCluster
import com.evvenex.asnconnector.event.Callback
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup
import com.evvenex.asnconnector.manager.objectwrapper.ContactId
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.procallclient.controller.AbstractGroupContactController
import com.evvenex.procallclient.controller.SearchController
import com.evvenex.procallclient.util.ObservableList
import org.slf4j.LoggerFactory
import java.util.ArrayList
import java.util.Collections

class ContactSearchRepository {

    /**
     * This fixed value is compared with each new input and is never reassigned, so any non-null
     * input other than this string starts a new search.
     */
    private val currentSearchInput: String = "DEFAULT_START_INPUT"
    /**
     * Selects which cached lists updateLiveData publishes. Each call to searchInRepository sets
     * it.
     */
    private var searchInThisSource: SearchInThisSource = SearchInThisSource.ALL

    /**
     * The search controller is given this group list, and changes to its entries drive
     * objectChanged.
     */
    private val groupCache = ObservableList<ContactGroup>()
    private var groupContactController: AbstractGroupContactController? = null
    private val LOG = LoggerFactory.getLogger(ContactSearchRepository::class.java)
    private var contactSearchLoader: ContactSearchLoader? = null
    private var localGroup: ContactGroup? = null

    val searchResultLivedata: MutableLiveData<Map<Int, List<ContactWrapper>>> = MutableLiveData()

    /**
     * Latest contacts for each source. objectChanged replaces each list whole, and updateLiveData
     * reads them.
     */
    private var favoriteContacts: List<ContactWrapper> = emptyList()
    private var procallContacts: List<ContactWrapper> = emptyList()
    private var localPhoneContacts: List<ContactWrapper> = emptyList()
    private var metaContacts: List<ContactWrapper> = emptyList()

    init {
        enableSearchObserver()
    }

    /**
     * The observer is attached before the controller is created, so changes the controller makes
     * to groupCache from the start are seen. addLocalPhoneBook must run after the controller
     * exists, because its insert dereferences the controller with !!.
     */
    private fun enableSearchObserver() {
        groupCache.addObserver(object : ObservableList.ListObserverAdapter<ContactGroup>() {
            override fun objectAdded(index: Int, contactGroup: ContactGroup) {
            }

            override fun objectChanged(index: Int, contactGroup: ContactGroup) {
                // Search groups supply their fixed result list. Any other group is copied into a
                // new ArrayList, so later edits to the group do not alter the stored list.
                val newOpenLinesList = if (contactGroup is SearchController.SearchGroupContactList) contactGroup.fixedSearchGroupContactList() else ArrayList<ContactWrapper>(contactGroup)
                // The group order here differs from the published key order. Index 1 is the local
                // phone book and index 2 is ProCall, while the published map puts ProCall at key 1
                // and the local phone book at key 2. Indexes above 3 store nothing but still
                // republish.
                when (index) {
                    0 -> {
                        //Contact-Group: Favorites
                        favoriteContacts = newOpenLinesList
                    }
                    1 -> {
                        //Contact-Group: Local Phonebook
                        localPhoneContacts = newOpenLinesList
                    }
                    2 -> {
                        //Contact-Group: ProCall
                        procallContacts = newOpenLinesList
                    }
                    3 -> {
                        //Contact-Group: MetaDirectory
                        metaContacts = newOpenLinesList
                    }
                }

                updateLiveData()
            }

            override fun objectRemoved(index: Int, contactGroup: ContactGroup) {
            }
        })

        groupContactController = createController(groupCache)
        addLocalPhoneBook()
    }

    /**
     * postValue lets this run from any thread. If several maps are posted before the main thread
     * handles them, observers receive only the latest one.
     */
    private fun updateLiveData() {
        val result = mutableMapOf<Int, List<ContactWrapper>>()

        when (searchInThisSource) {
            SearchInThisSource.ALL -> {
                result[0] = favoriteContacts
                result[1] = procallContacts
                result[2] = localPhoneContacts
                result[3] = metaContacts
            }
            // With a single source, its list always goes under key 0, so the adapter treats it as
            // the first group.
            SearchInThisSource.FAVOURITES -> result[0] = favoriteContacts
            SearchInThisSource.LOCAL_PHONEBOOK -> result[0] = localPhoneContacts
            SearchInThisSource.METADIRECTORY -> result[0] = metaContacts
            SearchInThisSource.PROCALL -> result[0] = procallContacts
        }

        searchResultLivedata.postValue(result)
    }

    private fun mergeFavoritesAndProcallUsersAndRemoveDuplicates(): Collection<ContactWrapper> {
        val contacts = mutableMapOf<ContactId, ContactWrapper>()

        favoriteContacts.forEach {
            val contactId = it.contactId
            if (contactId != null) {
                // Replaces contact if exists already
                contacts[contactId] = it
            }
        }
        procallContacts.forEach {
            val contactId = it.contactId
            if (contactId != null) {
                // Replaces contact if exists already
                contacts[contactId] = it
            }
        }
        return contacts.values
    }

    /**
     * The CONTACTS_SEARCH filter limits the search to contacts, and the controller works on the
     * given group list.
     */
    fun createController(groupCache: ObservableList<ContactGroup>): AbstractGroupContactController {
        val controller = SearchController(ProcallApp.getInstance().contactManager, ProcallApp.getInstance().chatManager, groupCache, SearchController.SearchFilter.CONTACTS_SEARCH)
        return controller
    }

    fun searchInRepository(searchInput: String?, searchInThisSource: SearchInThisSource): MutableLiveData<Map<Int, List<ContactWrapper>>> {
        this.searchInThisSource = searchInThisSource
        // A null input keeps the current filter but still republishes with the newly chosen
        // source.
        if (searchInput != null && searchInput != currentSearchInput) {
            contactSearchLoader?.restart(searchInput)
            (groupContactController as? SearchController)?.setFilterString(searchInput)
        }
        updateLiveData()

        return searchResultLivedata
    }

    private fun addLocalPhoneBook() {
        val currentActivity: AbstractActivity? = ProcallApp.getInstance().currentActivity
        // The loader is created only when an activity is current. Without one, local contacts are
        // never loaded and the group keeps its loading entry.
        contactSearchLoader = if (currentActivity != null) ContactSearchLoader(currentActivity, Callback<MutableList<ContactWrapper>> { contacts: MutableList<ContactWrapper>? ->
            if (contacts == null) return@Callback

            // Sort case-insensitively by display name
            Collections.sort(contacts) { contactA: ContactWrapper?, contactB: ContactWrapper? -> (contactA?.displayName ?: "").compareTo((contactB?.displayName ?: ""), ignoreCase = true) }

            // Clearing first drops the loading entry and any earlier results. The filtered items
            // go into the underlying ASN group before the contacts are applied, and the group is
            // then written back to slot 1, where it was inserted.
            localGroup?.clear()
            val controller = groupContactController
            if (controller is SearchController) {
                localGroup?.asnClientContentGroup?.setListItems(controller.toFilteredListItems(contacts))
            }
            localGroup?.apply(contacts)
            groupContactController?.groupContactLists?.set(1, localGroup)
        })
            else null

        // The cluster and the group share one ID, and the anonymous subclass below wraps them
        // both.
        val cluster = AsnClientContentGroupCluster()
        val localPhonebook = AsnClientContentGroup()

        localPhonebook.setU8sName("IDS_LOCAL_PHONEBOOK")
        localPhonebook.setU8sID("IDS_LOCAL_PHONEBOOK")
        cluster.setU8sID("IDS_LOCAL_PHONEBOOK")

        localGroup = object : ContactGroup(cluster, localPhonebook) {
            // Keeps every available item, so the local group applies no filtering of its own here.
            override fun getCurrentItems(availableItems: MutableList<out ContactWrapper>): MutableList<ContactWrapper> {
                return availableItems as MutableList<ContactWrapper>
            }

            public override fun contains(element: ContactWrapper): Boolean {
                return super.contains(element)
            }

            public override fun indexOf(element: ContactWrapper): Int {
                return super.indexOf(element)
            }

            public override fun lastIndexOf(element: ContactWrapper): Int {
                return super.lastIndexOf(element)
            }

            public override fun remove(element: ContactWrapper): Boolean {
                return super.remove(element)
            }

            public override fun removeAt(index: Int): ContactWrapper {
                return super.removeAt(index)
            }
        }

        // Inserts at index 1 when more than one group exists, which matches the observer's local
        // phone book slot; otherwise it appends. The !! throws if the controller or its group list
        // is null.
        if ((groupContactController?.groupContactLists?.size)!! > 1) groupContactController?.groupContactLists?.add(1, localGroup!!) else groupContactController?.groupContactLists?.add(localGroup!!)
        // A single loading entry shows until the loader callback clears the group.
        localGroup?.add(ContactWrapper(Localization.localize(R.string.IDS_LOADING)))
    }

    /**
     * Stops the controller, removes all observers from groupCache and destroys the loader if one
     * was created.
     */
    fun onCleared() {
        groupContactController?.destroy()
        groupCache.clearObserver()
        contactSearchLoader?.destroy()
    }
}
