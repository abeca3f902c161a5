/*
 * Lets the user pick recent chats, group chats and searched contacts as targets for forwarding a
 * chat message or sharing text or files, then sends to every picked target. Recent chats arrive
 * through an observer on the chat group controller and collect in items, which backs one section
 * of a sectioned RecyclerView adapter. Typing in the search view feeds a SearchController whose
 * result groups become further sections, cached in mapOfSearchedObjects. Every section adapter
 * gets the same mapOfCLickedItems and reports selection changes back so the list and send button
 * refresh. forwardEvent must be set before the view is created; pressing the button forwards or
 * shares to each selected entry and finishes the activity.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.component.MainActivity
import com.evvenex.apps.android.procallmobileng.component.chat.SearchViewUtils
import com.evvenex.apps.android.procallmobileng.component.chat.fileTransfer.FilePreparatorAndSender
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asnconnector.event.Action
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.objectwrapper.ChatGroup
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.SerialExecutionQueue
import com.evvenex.asnconnector.util.StringUtils
import com.evvenex.procallclient.controller.SearchController
import com.evvenex.procallclient.util.ObservableList
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as the send button's click listener, as the selection callback of every section adapter and
 * as the search view's query listener, so all three inputs meet in the same fragment state.
 */
class ListToForwardChatMessage :
    AbstractFragment(),
    View.OnClickListener,
    AdapterForChatForwardingWithSections.OnItemClicked,
    SearchView.OnQueryTextListener {
    internal val LOG: Logger = LoggerFactory.getLogger(ListToForwardChatMessage::class.java)
    /**
     * Must be assigned before onViewCreated and before any chat group or search group arrives,
     * because those paths read it without a check. It decides between forward and share and
     * whether federation contacts are dropped.
     */
    lateinit var forwardEvent: ForwardEvent
    /**
     * The recent chats section is built on this very list, so appending here and notifying the
     * adapter is enough to show new contacts. The group chat search also filters this list.
     */
    private lateinit var items: ArrayList<ContactWrapper>
    /**
     * Null until onViewCreated, so any adapter call made through ?. before then does nothing.
     */
    private var forwardingAdapter: SectionedRecyclerViewAdapter? = null

    private var stringTest2 = ""

    /**
     * Section tag for recent chats; the title shown comes from IDS_RECENT_CHATS instead.
     */
    val tagRecentChats = "RECENT CHATS"

    /**
     * Rebuilt from scratch by updateFloatingActionBtn on every selection change.
     */
    var displayNamesOfContactsToForward = ""

    // Temporary store all clicked items from all sections to this map
    val mapOfCLickedItems = mutableMapOf<String, ContactWrapper>()
    /**
     * Kept so onDestroyView can unregister the same instance from the chat group controller.
     */
    internal var chatGroupListObserverAdapter: ObservableList.ListObserverAdapter<ChatGroup>? = null

    /**
     * Publishes its search result groups into contactSearchGroups, not directly into the adapter.
     */
    protected var contactChatSearchGroupController: SearchController? = null
    private var queryString = ""

    private val contactSearchGroups = ObservableList<ContactGroup>()
    internal var executionQueue = SerialExecutionQueue("Serial execution queue for chat search")
    /**
     * Makes enableContactSearch run once, so only one observer is attached to contactSearchGroups.
     */
    private var searchAlreadyEnabled = false

    /**
     * Last contact list per search group name, kept so the search sections can be rebuilt after
     * the recent chats view removed them.
     */
    val mapOfSearchedObjects = mutableMapOf<String, List<ContactWrapper>>()
    /**
     * Used both as the section tag and as the localization key for the group chats section title.
     */
    val TAG_GROUPCHATS = "IDS_TEAMCHAT_GROUP"
    /**
     * Localized title from onViewCreated, reused as the prefix of the selected destinations text.
     */
    private var titleString = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        LOG.debug("ListToForwardChatMessage onCreateView", "onCreateView")

        setHasOptionsMenu(true)

        // Results only reach the screen once enableContactSearch has put an observer on
        // contactSearchGroups, which happens on the first query change.
        contactChatSearchGroupController =
            SearchController(
                ProcallApp.getInstance().getContactManager(),
                ProcallApp.getInstance().getChatManager(),
                contactSearchGroups,
                SearchController.SearchFilter.ONE2ONE_CHAT_CONTACTS_SEARCH,
            )

        // Registered before onViewCreated creates the adapter; contacts from groups that arrive
        // earlier still land in items, but section and notify calls are skipped while the adapter
        // is null.
        observeChatEvents()

        val abstractActivity = getAbstractActivity()

        // Makes the toolbar title area not clickable while this picker is shown.
        abstractActivity?.findViewById<View>(R.id.toolbarTitleSubtitle)?.let { toolbarTitleSubtitle ->
            toolbarTitleSubtitle.isClickable = false
        }

        return inflater.inflate(R.layout.recycler_view, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        forwardingAdapter = SectionedRecyclerViewAdapter()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = forwardingAdapter

        val fab: FloatingActionButton = requireView().findViewById(R.id.fab)
        fab.setOnClickListener(this)

        // A share shows IDS_SEND_TO, any other event IDS_CALL_REDIRECT; the three dots are
        // appended for the activity title only.
        titleString =
            if (forwardEvent.isShareEvent()) {
                Localization.localize("IDS_SEND_TO")
            } else {
                Localization.localize("IDS_CALL_REDIRECT")
            }
        activity?.setTitle("$titleString...")
    }

    private fun observeChatEvents() {
        items = ArrayList()

        chatGroupListObserverAdapter =
            object : ObservableList.ListObserverAdapter<ChatGroup>() {
                override fun objectAdded(
                    i: Int,
                    chatGroup: ChatGroup?,
                ) {
                    UIThread.run {
                        // Groups that are null or have a zero time stamp contribute no contacts,
                        // but the section check and notify below still run.
                        if (chatGroup != null && chatGroup.timeStamp != 0L) {
                            for (contactWrapper in chatGroup) {
                                var chatContactIsAFileTransferOne = false
                                // When a file is forwarded, federation contacts are left out of
                                // the recent chats.
                                if (forwardEvent.itemToForwardIsFile) {
                                    if (contactWrapper.isFederationContact()) {
                                        chatContactIsAFileTransferOne = true
                                    }
                                }
                                if (chatContactIsAFileTransferOne) {
                                    continue
                                }
                                items.add(contactWrapper)
                            }
                        }

                        // The recent chats section is added only once. Later groups only append to
                        // items, and the adapter is notified after each group.
                        if (forwardingAdapter?.getSection(tagRecentChats) == null) {
                            forwardingAdapter?.let {
                                it.addSection(
                                    tagRecentChats,
                                    AdapterForChatForwardingWithSections(
                                        ForwardingSearchSections(Localization.localize("IDS_RECENT_CHATS"), items),
                                        getAbstractActivity(),
                                        forwardEvent,
                                        this@ListToForwardChatMessage,
                                        mapOfCLickedItems,
                                    ),
                                )
                            }
                        }
                        forwardingAdapter?.notifyDataSetChanged()
                    }
                }
            }

        // The observer stays registered until onDestroyView removes it.
        chatGroupListObserverAdapter?.let {
            ProcallApp.getInstance().getChatGroupController().addObserver(it)
        }
    }

    override fun onDestroyView() {
        // Unregistering stops later chat group callbacks from touching this fragment's adapter
        // after its view is gone.
        chatGroupListObserverAdapter?.let {
            ProcallApp.getInstance().getChatGroupController().removeObserver(it)
            chatGroupListObserverAdapter = null
        }

        // Clears the observers on the search result list, including the one enableContactSearch
        // added, before the controller that fills it is destroyed.
        this.contactSearchGroups.clearObserver()
        contactChatSearchGroupController?.destroy()

        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        // Get the SearchView and set the searchable configuration
        inflater.inflate(R.menu.search_menu, menu)

        // Without a SearchView the method returns early, so no query listener is set and search
        // never starts.
        val searchView = menu.findItem(R.id.search_input).actionView as? SearchView ?: return

        menu.findItem(R.id.search_input)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
        searchView.setSearchableInfo(searchManager?.getSearchableInfo(activity?.componentName))

        // The query listener is only attached when a context exists, so search stays off
        // otherwise.
        if (context != null) {
            context?.let {
                val searchViewUtils = SearchViewUtils(searchView)
                searchViewUtils.setHintWithDefaultColor(R.string.IDS_ENTER_SEARCH_TERM, it)
                searchViewUtils.changeCursorColor()
            }

            searchView.setOnQueryTextListener(this)
        }
    }

    /**
     * Sends to every entry in mapOfCLickedItems; with nothing selected the loop does nothing and
     * the activity still finishes.
     */
    override fun onClick(v: View?) {
        // Forward or share to every selected contact and chat group
        for (clickedItem in mapOfCLickedItems) {
            if (forwardEvent.isForwardEvent()) {
                Log.d("ListToForward", clickedItem.toString())
                ProcallApp.getInstance().getChatManager().forwardThisMessage(clickedItem.value, forwardEvent.sourceConversationId, forwardEvent.sourceMessageSequenceId)
            } else if (forwardEvent.isShareEvent()) {
                LOG.debug("ListToForwardChatMessage onClick", "forwardEvent.isShareEvent()")

                createChatWrapperFromContactWrapperAndShareToHim(clickedItem.value)
            }
        }

        // A share returns the user to MainActivity before the current activity is finished; a
        // forward just finishes.
        if (forwardEvent.isShareEvent()) {
            startActivity(Intent(getAbstractActivity(), MainActivity::class.java))
        }

        getActivity()?.finish()
    }

    /**
     * Picks the payload by typeOfShareEvent and then casts to the matching subtype; if that cast
     * fails the safe call skips sending. Text goes out as one chat message, a single file or each
     * file of a list goes through FilePreparatorAndSender.
     */
    internal fun shareFiles(
        chatWrapper: ChatWrapper?,
        localForwardEvent: ForwardEvent,
    ) {
        val filePreparatorAndSender = FilePreparatorAndSender()
        if ((localForwardEvent as? ForwardEvent.ForwardShareEvent)?.typeOfShareEvent == ForwardEvent.TypeOfShareEvent.TextShare) {
            (localForwardEvent as? ForwardEvent.TextShareEvent)?.shareText?.let {
                ProcallApp.getInstance().getChatManager().sendMessage(chatWrapper, it, -1)
            }
        } else if ((localForwardEvent as? ForwardEvent.ForwardShareEvent)?.typeOfShareEvent == ForwardEvent.TypeOfShareEvent.FileShare) {
            (localForwardEvent as? ForwardEvent.FileShareEvent)?.uri?.let {
                filePreparatorAndSender.prepareAndSendFile(it, chatWrapper)
            }
        } else if ((localForwardEvent as? ForwardEvent.ForwardShareEvent)?.typeOfShareEvent == ForwardEvent.TypeOfShareEvent.MultiFileShare) {
            (localForwardEvent as? ForwardEvent.MultipleFileShareEvent)?.uriList?.forEach { parcelable ->
                val item: Uri = Uri.parse(parcelable.toString())
                filePreparatorAndSender.prepareAndSendFile(item, chatWrapper)
            }
        }
    }

    /**
     * A target that already is a ChatWrapper is shared to directly. Any other contact is wrapped
     * in a new chat and the share happens in the subscription callback once the chat manager
     * reports a chat wrapper.
     */
    private fun createChatWrapperFromContactWrapperAndShareToHim(contactWrapper: ContactWrapper?) {
        val chatWrapper = contactWrapper as? ChatWrapper
        val localForwardEvent = forwardEvent

        if (chatWrapper == null) {
            LOG.debug("ListToForwardChatMessage createChatWrapperFromContactWrapperAndShareToHim", "chatWrapper == null")
            // The temporary chat uses the own SIP address, a random UUID and the target contact.
            val chatWrapperTemp = ChatWrapper(ProcallApp.getInstance().getContactManager().ownSipAddress, UUID.randomUUID().toString(), contactWrapper)

            val subscriptionId =
                ProcallApp.getInstance()
                    .getChatManager()
                    .addChatSubscriber(
                        chatWrapperTemp,
                        object : EventListener<ChatWrapper>(ChatWrapper::class.java) {
                            override fun onEvent(
                                action: Action,
                                objects: MutableList<ChatWrapper>,
                            ) {
                                // The share runs in a coroutine off the callback; it only proceeds
                                // when exactly one chat wrapper is reported, any other count is
                                // logged and ignored.
                                GlobalScope.launch {
                                    if (objects.size != 1) {
                                        LOG.error("ChatFragment: Received multiple objects for one chat subscription!!!")
                                        return@launch
                                    }
                                    shareFiles(objects.first(), localForwardEvent)
                                }
                            }
                        },
                    )

            ProcallApp.getInstance().getChatManager().removeSubscriber(subscriptionId)
        } else {
            shareFiles(chatWrapper, localForwardEvent)
        }
    }

    /**
     * Shows the send button and a list of selected names when anything is selected, otherwise
     * hides both.
     */
    private fun updateFloatingActionBtn() {
        if (mapOfCLickedItems.size > 0) {
            val fab: FloatingActionButton = requireView().findViewById(R.id.fab)
            fab.show()
            displayNamesOfContactsToForward = ""
            for (contactWrapper in mapOfCLickedItems.values) {
                // Each name is put in front of the text so far, so selecting Ann and then Bob (the
                // map keeps insertion order) yields "Bob, Ann".
                displayNamesOfContactsToForward = contactWrapper.displayName + (if (displayNamesOfContactsToForward.length == 0) "" else ", " + displayNamesOfContactsToForward)
            }

            val tvForwardingDestinationLayout: HorizontalScrollView = requireView().findViewById(R.id.forwardingDestinationLayout)
            tvForwardingDestinationLayout.visibility = View.VISIBLE

            val tvForwardingDestinations: TextView = requireView().findViewById(R.id.tvForwardingDestinations)
            tvForwardingDestinations.text = "$titleString: $displayNamesOfContactsToForward"
        } else {
            val fab: FloatingActionButton = requireView().findViewById(R.id.fab)
            fab.hide()

            val tvForwardingDestinationLayout: HorizontalScrollView = requireView().findViewById(R.id.forwardingDestinationLayout)
            tvForwardingDestinationLayout.visibility = View.GONE

            displayNamesOfContactsToForward = ""
        }
    }

    /**
     * Called by the section adapters after a selection toggles; the notify refreshes the check
     * state in every section, since they share mapOfCLickedItems.
     */
    override fun updateViewsAfterSelectingOrDeselectingContactsFromList() {
        forwardingAdapter?.notifyDataSetChanged()
        updateFloatingActionBtn()
    }

    /**
     * Returning true marks submit as handled, so SearchView does not fire its default search
     * action.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = true

    /**
     * An empty query brings back recent chats; any other query hides them, passes the text to the
     * search controller and filters group chats locally.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        // Check and enable contactSearch subscribe if not done so
        if (!searchAlreadyEnabled) {
            enableContactSearch()
        }

        // This work goes on the same queue as the search group callbacks, and its UI changes are
        // handed to UIThread.
        executionQueue.offer {
            if (StringUtils.isNullOrEmpty(newText)) {
                this@ListToForwardChatMessage.queryString = ""
                showRecentChats(true)
            } else {
                showRecentChats(false)
                this@ListToForwardChatMessage.queryString = newText!!

                contactChatSearchGroupController?.setFilterString(queryString)

                // filter in available groups and show them
                val filterString = queryString
                UIThread.run { filterAndShowSectionForGroupchats(filterString) }
            }
        }
        // Returning false leaves SearchView free to show suggestions as its default behaviour.
        return false
    }

    /**
     * Keeps group chats from items whose display name contains the filter, ignoring case; for
     * example filter "TEAM" keeps "Dev team" but not a one-to-one chat named "Teams".
     */
    private fun filterAndShowSectionForGroupchats(filterString: String) {
        val filteredListOfGroupChats =
            items.filter {
                it is ChatWrapper && it.isGroupChat()
            }.filter {
                it.getDisplayName().lowercase(Locale.getDefault()).contains(
                    filterString.lowercase(Locale.getDefault()),
                )
            }

        // Each call re-adds the group chats section under the same tag with the new filtered list;
        // an empty result removes it.
        if (filteredListOfGroupChats.isNotEmpty()) {
            // Add filtered group chats
            forwardingAdapter?.addSection(
                TAG_GROUPCHATS,
                AdapterForChatForwardingWithSections(
                    ForwardingSearchSections(Localization.localize(TAG_GROUPCHATS), filteredListOfGroupChats),
                    getAbstractActivity(),
                    forwardEvent,
                    this,
                    mapOfCLickedItems,
                ),
            )
        } else {
            // Remove from list as this section is empty
            forwardingAdapter?.removeSection(TAG_GROUPCHATS)
        }
        forwardingAdapter?.notifyDataSetChanged()
    }

    /**
     * True clears every section and shows only recent chats; false swaps recent chats out for the
     * cached search sections.
     */
    private fun showRecentChats(showRecentChats: Boolean) {
        UIThread.run {
            if (showRecentChats) {
                forwardingAdapter?.removeAllSections()

                // Index 0 keeps recent chats as the first section after the reset.
                forwardingAdapter?.addSection(
                    0,
                    tagRecentChats,
                    AdapterForChatForwardingWithSections(
                        ForwardingSearchSections(Localization.localize("IDS_RECENT_CHATS"), items),
                        getAbstractActivity(),
                        forwardEvent,
                        this@ListToForwardChatMessage,
                        mapOfCLickedItems,
                    ),
                )

                forwardingAdapter?.notifyDataSetChanged()
            } else {
                // Remove recent chats section
                forwardingAdapter?.removeSection(tagRecentChats)

                // re-add the known search sections

                for (searchSection in mapOfSearchedObjects) {
                    val sectionName = searchSection.key
                    val filteredListOfContacts = searchSection.value
                    forwardingAdapter?.addSection(
                        sectionName,
                        AdapterForChatForwardingWithSections(
                            ForwardingSearchSections(Localization.safelyLocalizeStringThatCouldContainFormatter(sectionName), filteredListOfContacts),
                            getAbstractActivity(),
                            forwardEvent,
                            this@ListToForwardChatMessage,
                            mapOfCLickedItems,
                        ),
                    )
                    // The adapter is notified after each restored section and once more at the
                    // end, so the view also refreshes when no section is cached.
                    forwardingAdapter?.notifyDataSetChanged()
                }

                forwardingAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun enableContactSearch() {
        // The flag is set first, so a later onQueryTextChange never adds a second observer.
        searchAlreadyEnabled = true
        // start observing the contact search group hirarchy
        contactSearchGroups.addObserver(
            object : ObservableList.ListObserverAdapter<ContactGroup>() {
                override fun objectAdded(
                    i: Int,
                    contactGroup: ContactGroup?,
                ) {
                    // List preparation runs on the execution queue; only the adapter changes run
                    // on the UI thread.
                    executionQueue.offer {
                        val id = contactGroup?.id
                        val staticTitle = contactGroup?.name
                        val contactWrapperList =
                            if (contactGroup is SearchController.SearchGroupContactList) {
                                contactGroup.fixedSearchGroupContactList()
                            } else {
                                contactGroup
                            }

                        val sectionTitle = Localization.localize(staticTitle)

                        // This line removes federation contacts if it is a file transfer and a federation contact is found in the list
                        removeFederationAccountsIfThisIsFileTransfer(contactWrapperList)

                        UIThread.run {
                            // Groups without an id or name are never shown or cached.
                            if (id != null && staticTitle != null) {
                                // add section if not already present
                                val contactGroupSection = forwardingAdapter?.getSection(staticTitle)
                                // An existing section with this name is left as it is here; later
                                // updates to it arrive through objectChanged.
                                if (contactGroupSection == null) {
                                    // create a searchSection
                                    contactWrapperList?.let { mapOfSearchedObjects.put(staticTitle, it) }

                                    forwardingAdapter?.let {
                                        it.addSection(
                                            staticTitle,
                                            AdapterForChatForwardingWithSections(
                                                ForwardingSearchSections(sectionTitle, contactWrapperList),
                                                getAbstractActivity(),
                                                forwardEvent,
                                                this@ListToForwardChatMessage,
                                                mapOfCLickedItems,
                                            ),
                                        )
                                    }

                                    forwardingAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }

                // Unlike objectAdded, this always re-adds the section under its name and
                // overwrites the cached list, so the shown contacts follow the latest search
                // result.
                override fun objectChanged(
                    i: Int,
                    contactGroup: ContactGroup?,
                ) {
                    executionQueue.offer {
                        val id = contactGroup?.id
                        val staticTitle = contactGroup?.name
                        val contactWrapperListUpdate =
                            if (contactGroup is SearchController.SearchGroupContactList) {
                                contactGroup.fixedSearchGroupContactList()
                            } else {
                                contactGroup
                            }

                        val sectionTitle = Localization.localize(staticTitle)

                        // This line removes federation contacts if it is a file transfer and a federation contact is found in the list
                        removeFederationAccountsIfThisIsFileTransfer(contactWrapperListUpdate)

                        UIThread.run {
                            if (id != null && staticTitle != null) {
                                val filteredListOfContacts = contactWrapperListUpdate

                                filteredListOfContacts?.let { mapOfSearchedObjects.put(staticTitle, it) }

                                // create a searchSection

                                forwardingAdapter?.let {
                                    it.addSection(
                                        staticTitle,
                                        AdapterForChatForwardingWithSections(
                                            ForwardingSearchSections(sectionTitle, filteredListOfContacts),
                                            getAbstractActivity(),
                                            forwardEvent,
                                            this@ListToForwardChatMessage,
                                            mapOfCLickedItems,
                                        ),
                                    )
                                }

                                forwardingAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Removes entries in place through the group's own iterator, and only while a file is being
     * forwarded; for a non-file forward, or a null group, nothing changes. For example a group of
     * three with one federation contact keeps two.
     */
    internal fun removeFederationAccountsIfThisIsFileTransfer(contactWrapperListUpdate: ContactGroup?) {
        contactWrapperListUpdate?.apply {
            val iterator = this.iterator()
            while (iterator.hasNext()) {
                val contactWrapper = iterator.next()

                contactWrapper?.let {
                    // Drop federation contacts when a file is forwarded
                    if (forwardEvent.itemToForwardIsFile && contactWrapper.isFederationContact()) {
                        iterator.remove()
                    }
                }
            }
        }
    }
}
