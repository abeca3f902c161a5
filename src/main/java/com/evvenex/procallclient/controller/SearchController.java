/*
 * Keeps the result groups for one search text in a list owned by the caller. A favourites group is
 * filtered locally from the contact manager's groups, and paged groups for CTI server users, the
 * meta directory or chat messages are filled from server searches, with the groups chosen by the
 * SearchFilter. Contact group events and new search text are both handled as tasks on one serial
 * queue, which owns the filter string, the merged contact list and the request counters. Each
 * change of text refilters favourites, then chains the server searches through callbacks that end
 * in searchFinished. Server groups are sized to the reported total with null placeholders. Reading
 * an empty entry queues a search for its page, and a response fills the placeholders unless it is
 * stale.
 */
package com.evvenex.procallclient.controller;

import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatFindEventsOperation;
import com.evvenex.asn.AsnChatFindEventsResult;
import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentItem;
import com.evvenex.asn.AsnClientContentItemList;
import com.evvenex.asn.AsnFindContactsOperation;
import com.evvenex.asn.AsnFindContactsResult;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseFindOptionIFlags;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A central search service. Searches favourites, ProCall server users, the meta directory or chat messages,
 * depending on the given {@link SearchFilter}, and keeps the results in separate groups.
 */
public class SearchController extends AbstractGroupContactController
{
    /**
     * Indicates enabled filter settings.
     */
    public enum SearchFilter
    {
        /**
         * CONTACTS_SEARCH and PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER also get the meta directory
         * group and its search. CHAT_SEARCH gets only the message group. The other values get
         * favourites and server users, and GROUP_CHAT_CONTACTS_SEARCH and
         * ADD_PARTICIPANT_CONTACTS_SEARCH also leave out federation contacts.
         */
        CONTACTS_SEARCH,
        ONE2ONE_CHAT_CONTACTS_SEARCH,
        GROUP_CHAT_CONTACTS_SEARCH,
        ADD_PARTICIPANT_CONTACTS_SEARCH,
        CHAT_SEARCH,
        PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER
    }

    /**
     * Each constant is both the name and the id of its group. Groups are found by name and the
     * first match wins, so the values must stay distinct.
     */
    public static final String IDS_SEARCH_FAVOURITES = "IDS_SEARCH_FAVOURITES";
    public static final String IDS_PROCALL_USERS = "IDS_PROCALL_USERS";
    public static final String IDS_META_DIRECTORY = "IDS_OEM_PN_METADIRECTORY_SHORT";
    public static final String IDS_CHAT_SEARCH = "IDS_MESSAGE";
    /**
     * Conversation scope passed to every message search; it keeps this default unless the
     * constructor taking a conversation id replaces it.
     */
    private String conversationID = "SEARCH_MESSAGES_IN_ALL_CHATS";
    /** Constructor. */
    public SearchController(@Nonnull ContactManager contactManager, @Nonnull ChatManager chatManager,
                            @Nonnull List<ContactGroup> filteredGroupCache, @Nonnull SearchFilter filter)
    {
        // Passes a null filter string, so the groups are created but no search is sent until
        // setFilterString is called.
        this(null, 100, contactManager, chatManager, filteredGroupCache, filter);
    }

    /** Constructor restricting the message search to the given conversation. */
    public SearchController(@Nonnull ContactManager contactManager, @Nonnull ChatManager chatManager,
                            @Nonnull List<ContactGroup> filteredGroupCache, @Nonnull SearchFilter filter,
                            String conversationID)
    {
        // The delegated constructor gets a null filter string and starts no search, so the
        // conversation id assigned next is in place before any message search reads it.
        this(null, 100, contactManager, chatManager, filteredGroupCache, filter);
        this.conversationID = conversationID;
    }

    /**
     * Constructor.
     */
    public SearchController(@Nullable String filterString, final int pageSize,
                            @Nonnull final ContactManager contactManager, @Nonnull ChatManager chatManager,
                            @Nonnull List<ContactGroup> filteredGroupCache, @Nonnull SearchFilter filter)
    {
        // The same caller-owned list goes to the superclass and is kept here; the groups appended
        // below land in it, so the caller sees them.
        super(contactManager, filteredGroupCache);

        this.chatManager = chatManager;
        this.filteredGroupCache = filteredGroupCache;

        // Groups are appended in display order: the message group alone for CHAT_SEARCH, otherwise
        // favourites then server users, then the meta directory only for the two contact filters
        // named below.
        if (filter.equals(SearchFilter.CHAT_SEARCH))
        {
            this.filteredGroupCache.add(createMessage());
        }
        else
        {
            this.filteredGroupCache.add(createFavourites());
            this.filteredGroupCache.add(createCTI());

            if (filter.equals(SearchFilter.CONTACTS_SEARCH) || filter.equals(SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER))
            {
                this.filteredGroupCache.add(createMeta());
            }
        }

        // Assigned before setFilterString is called, because that queued task branches on filter
        // to pick which searches to run.
        this.filter = filter;

        if (filterString != null)
        {
            // Queues the first search; setFilterString describes the chain of requests it starts.
            setFilterString(filterString);
        }
        else
        {
            LOG.error("SearchController.SearchController: filterString is null.");
        }

        // The id returned here is what destroy uses to unregister. Each event updates the
        // per-group copy in dictionaryOfContactGroups, then rebuilds the merged list from every
        // group held.
        subscriptionId = contactManager.addContactGroupSubscriber(new EventListener<ContactGroup>(ContactGroup.class)
        {
            @Override
            public void onEvent(final Action action, final List<ContactGroup> list)
            {
                // Runs on mergingQueue, the same queue as filter changes, so group events and new
                // search text are applied one after the other.
                mergingQueue.run(() -> {
                    switch (action)
                    {
                        case ADDED:
                        {
                            for (ContactGroup cg : list)
                            {
                                // ADDED merges into any set already held for that group id, so
                                // repeated ADDED events add contacts without clearing the earlier
                                // ones.
                                if (!dictionaryOfContactGroups.containsKey(cg.getId()))
                                {
                                    dictionaryOfContactGroups.put(cg.getId(), new HashSet<ContactWrapper>());
                                }

                                dictionaryOfContactGroups.get(cg.getId()).addAll(cg);
                            }

                            break;
                        }
                        case CHANGED:
                        {
                            for (ContactGroup cg : list)
                            {
                                if (!dictionaryOfContactGroups.containsKey(cg.getId()))
                                {
                                    dictionaryOfContactGroups.put(cg.getId(), new HashSet<ContactWrapper>());
                                }
                                else
                                {
                                    // CHANGED replaces the group's contents, so contacts that left
                                    // the group drop out of the merged list.
                                    dictionaryOfContactGroups.get(cg.getId()).clear();
                                }

                                dictionaryOfContactGroups.get(cg.getId()).addAll(cg);
                            }

                            break;
                        }
                        case REMOVED:
                        {
                            for (ContactGroup cg : list)
                            {
                                // REMOVED forgets the whole group; a group id that is not held is
                                // skipped.
                                if (dictionaryOfContactGroups.containsKey(cg.getId()))
                                {
                                    dictionaryOfContactGroups.remove(cg.getId());
                                }
                            }

                            break;
                        }

                        default:
                            //ignore
                    }

                    // The set orders contacts by display name, ignoring case, then by contact id,
                    // so the same contact in several groups counts once.
                    Set<ContactWrapper> contactSet = new TreeSet<ContactWrapper>(new Comparator<ContactWrapper>()
                    {
                        @Override
                        public int compare(ContactWrapper contact1, ContactWrapper contact2)
                        {
                            // Example: "anna" and "Anna" tie on name, so the ids decide as
                            // strings, and id "12" sorts before "7". A null id compares as the
                            // text "null". Only an entry with an equal name and an equal id is a
                            // duplicate and is not added again.
                            int byName = contact1.getDisplayName().compareToIgnoreCase(contact2.getDisplayName());
                            return byName != 0 ? byName : String.valueOf(contact1.getContactId()).compareTo(String.valueOf(contact2.getContactId()));
                        }
                    });

                    for (Map.Entry<String, Set<ContactWrapper>> entry : dictionaryOfContactGroups.entrySet())
                    {
                        String groupId = entry.getKey();
                        Set<ContactWrapper> wrappers = entry.getValue();

                        for (ContactWrapper w : wrappers)
                        {
                            // Only the filter setting decides eligibility here. The search text is
                            // applied later, when list items are built, so the merged list holds
                            // every eligible contact.
                            if (contactEligible(w))
                            {
                                contactSet.add(w);
                            }
                        }
                    }

                    // The merged list is rebuilt from scratch on every event, in the TreeSet's
                    // order.
                    SearchController.this.sortedContactList.clear();
                    SearchController.this.sortedContactList.addAll(contactSet);

                    // Only the favourites group is fed from the contact groups; the server and
                    // message groups are filled by search responses.
                    ContactGroup g = findGroupWithName(IDS_SEARCH_FAVOURITES);

                    if ((g != null) && (g.getAsnClientContentGroup() != null))
                    {
                        AsnClientContentGroup ccg = g.getAsnClientContentGroup();
                        // List items carry just the ids of contacts that have an id and match the
                        // text, while apply receives the whole sorted list. changed is raised only
                        // if the group then reports a modification.
                        ccg.setListItems(toFilteredListItems(sortedContactList));
                        g.apply(sortedContactList);

                        if (g.modified())
                        {
                            changed(g);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void destroy()
    {
        // Unsubscribes first so no new group events are queued, then stops the queue, then lets
        // the superclass clean up.
        manager.removeSubscriber(subscriptionId);
        mergingQueue.destroy(true);
        super.destroy();
    }

    @Nullable
    private ContactGroup findGroupWithName(String name)
    {
        // Linear scan that returns the first group whose name equals the given one. Groups with a
        // null name are skipped, and null is returned when nothing matches.
        for (int i = 0; i < filteredGroupCache.size(); ++i)
        {
            ContactGroup g = filteredGroupCache.get(i);

            if ((g.getName() != null) && g.getName().equals(name))
            {
                return g;
            }
        }

        return null;
    }

    @Nonnull
    private ContactGroup createFavourites()
    {
        // Favourites is a plain ContactGroup without paging, filled from the contact manager's
        // groups rather than by a server search.
        AsnClientContentGroup ccg = new AsnClientContentGroup();
        ccg.setU8sName(IDS_SEARCH_FAVOURITES);
        ccg.setU8sID(IDS_SEARCH_FAVOURITES);
        // The shared cluster takes the favourites id; every search list built later is also
        // attached to this cluster.
        cluster.setU8sID(IDS_SEARCH_FAVOURITES);
        return new ContactGroup(cluster, ccg);
    }

    @Nonnull
    private ContactGroup createCTI()
    {
        AsnClientContentGroup ccg = new AsnClientContentGroup();
        ccg.setU8sName(IDS_PROCALL_USERS);
        ccg.setU8sID(IDS_PROCALL_USERS);
        // Starts with size 0. The wrapper copies the inner list and forwards page requests to it,
        // so the first server response sizes this group.
        return new FixedSearchGroupContactList(new CtiServerSearchGroupContactList(ccg, 0));
    }

    @Nonnull
    private ContactGroup createMeta()
    {
        AsnClientContentGroup ccg = new AsnClientContentGroup();
        ccg.setU8sName(IDS_META_DIRECTORY);
        ccg.setU8sID(IDS_META_DIRECTORY);
        // Same shape as the server-user group, but page requests on it go to metaSearch.
        return new FixedSearchGroupContactList(new MetaSearchGroupContactList(ccg, 0));
    }


    @Nonnull
    private ContactGroup createMessage()
    {
        AsnClientContentGroup ccg = new AsnClientContentGroup();
        ccg.setU8sName(IDS_CHAT_SEARCH);
        ccg.setU8sID(IDS_CHAT_SEARCH);
        // Same shape again, with page requests going to messageSearch.
        return new FixedSearchGroupContactList(new MessageSearchChatList(ccg, 0));
    }

    @Nonnull
    public AsnClientContentItemList toFilteredListItems(@Nonnull List<ContactWrapper> list)
    {
        AsnClientContentItemList items = new AsnClientContentItemList();

        for (ContactWrapper c : list)
        {
            // Contacts without an id are skipped, because an item refers to its contact only by
            // id. With a null or empty text, every contact that has an id is kept.
            if (c.getContactId() != null && matchesFilter(c))
            {
                AsnClientContentItem item = new AsnClientContentItem();
                item.setSelectedNetDatabaseContactID(c.getContactId());
                items.add(item);
            }
        }

        return items;
    }

    private boolean contactEligible(@Nonnull ContactWrapper w)
    {
        // Group-chat and add-participant searches leave out federation contacts; every other
        // filter accepts all contacts.
        if (filter.equals(SearchFilter.GROUP_CHAT_CONTACTS_SEARCH) || filter.equals(SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH))
        {
            return !w.isFederationContact();
        }
        else
        {
            return true;
        }
    }

    @Nonnull
    public String getFilterString()
    {
        // Callers get "" before the first setFilterString task has run.
        return filterString == null ? "" : filterString;
    }

    public void setFilterString(@Nonnull final String filterString)
    {
        // All work runs as one task on mergingQueue, so the new text, the favourites refresh and
        // the search requests are ordered against contact group events.
        mergingQueue.run(() -> {
            // On the first call the stored null becomes "" and the equality check is skipped, so
            // even an empty first text starts the searches. A later call with the same text
            // returns without searching again.
            if (SearchController.this.filterString == null)
            {
                SearchController.this.filterString = "";
            }
            else if (SearchController.this.filterString.equals(filterString))
            {
                return;
            }

            SearchController.this.filterString = filterString;

            // Favourites are refiltered locally at once, before any server answer arrives.
            ContactGroup g = findGroupWithName(IDS_SEARCH_FAVOURITES);

            if ((g != null) && (g.getAsnClientContentGroup() != null))
            {
                AsnClientContentGroup ccg = g.getAsnClientContentGroup();
                ccg.setListItems(toFilteredListItems(sortedContactList));
                g.apply(sortedContactList);

                if (g.modified())
                {
                    changed(g);
                }
            }

            // Searches are chained through callbacks, each from page 0: the message search alone,
            // or server users followed by the meta directory for the two contact filters.
            // searchFinished runs when the last search calls back.
            if (filter.equals(SearchFilter.CHAT_SEARCH))
            {
                // messageSearch calls back only after a response it applied, so a failed, empty or
                // stale request does not reach searchFinished.
                messageSearch(v -> searchFinished(), 0);
            }
            else
            {
                // ctiServerSearch calls back even after a failed request, so the meta search still
                // follows. It does not call back when it drops a response as stale.
                ctiServerSearch(v -> {
                    if (filter.equals(SearchFilter.CONTACTS_SEARCH) || filter.equals(SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER))
                    {
                        // metaSearch calls back only on an applied response, so searchFinished is
                        // skipped when that request fails or is stale.
                        metaSearch(v12 -> searchFinished(), 0);
                    }
                    else
                    {
                        searchFinished();
                    }
                }, 0);
            }
        });
    }

    /**
     * Called when the searches started by {@link #setFilterString(String)} have delivered their first page.
     * Override this method to react to the results. This is called on {@code mergingQueue}.
     */
    protected void searchFinished()
    {
        // Hook for overrides.
    }

    private boolean matchesFilter(@Nonnull ContactWrapper contact)
    {
        // contact.matches decides a match; a null or empty text matches every contact.
        return StringUtils.isNullOrEmpty(filterString) || contact.matches(filterString);
    }

    /**
     * Starts a search request for ProCall server users.
     * Must be executed on {@code mergingQueue}; the response is processed on {@code mergingQueue}.
     */
    private void ctiServerSearch(@Nullable final Callback<Void> callback, final int pageIndex)
    {
        // Asserts that it runs on mergingQueue, because the counters and filterString read next
        // are owned by that queue.
        UniversalAssert.check(mergingQueue.checkIfRunningSync());

        // The text and request number are captured now, so the response can be checked against
        // state that may have changed while the request was in flight.
        final String currentFilterString = StringUtils.getNonnull(filterString);
        // searchRequestIndex is one counter shared by all three search kinds; each kind keeps its
        // own completed index.
        final long currentSearchRequestIndex = ++searchRequestIndex;

        // The two option flags are OR-ed into one mask: CTI server users only, with photo hashes.
        manager.searchContacts(filterString, pageIndex, AsnNetDatabaseFindOptionIFlags.EONLYCTISERVERUSERS.getValue() | AsnNetDatabaseFindOptionIFlags.EJPEGPHOTOHASH.getValue(), new RequestListener<AsnFindContactsOperation>()
        {
            @Override
            public void requestFinished(AsnFindContactsOperation op, Exception e)
            {
                // On an error the response is not applied, but the callback still runs on
                // mergingQueue, so the meta search and searchFinished follow for that filter
                // string.
                if ((op.getAsnError() != null) || (e != null))
                {
                    if (callback != null)
                    {
                        mergingQueue.run(() -> callback.call(null));
                    }
                }
                else
                {
                    // The response is applied inside a queue task, so it is ordered with text
                    // changes and group events.
                    mergingQueue.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A response is dropped only when the text has changed since this
                            // request and a later request of this kind has already been applied.
                            // Example: request 3 is for "an" and request 4 for "ann". If 4 is
                            // applied first, the completed index becomes 4 and 3 is dropped. If 3
                            // arrives first, it is applied and 4 then overwrites it.
                            if (!currentFilterString.equals(filterString) && ctiSearchCompletedSearchRequestIndex > currentSearchRequestIndex)
                            {
                                LOG.debug("ctiServerSearch received a response for an older request, ignoring...");

                                return;
                            }

                            // Recorded before the result is applied, so an older response for
                            // another text that arrives later fails the check above.
                            ctiSearchCompletedSearchRequestIndex = currentSearchRequestIndex;

                            // Paging values stay 0 when the result or a parameter is missing, and
                            // a total of 0 leaves the group empty.
                            int iTotalResultCount = 0;
                            int iPageOffset = 0;
                            int iPageSize = 0;

                            if ((op.getAsnResult() != null) && (op.getAsnResult().getOptionalParams() != null))
                            {
                                AsnOptionalParamChoice param = AsnOptionalParamUtil.getParamValue("iTotalResultCount", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iTotalResultCount = param.getIntegerdata();
                                }

                                param = AsnOptionalParamUtil.getParamValue("iPageOffset", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iPageOffset = param.getIntegerdata();
                                }

                                param = AsnOptionalParamUtil.getParamValue("iPageSize", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iPageSize = param.getIntegerdata();
                                }
                            }

                            // The group is looked up by name. Anything that is not a
                            // SearchGroupContactList, including no group at all, is replaced by a
                            // new list sized to the total.
                            ContactGroup group = findGroupWithName(IDS_PROCALL_USERS);

                            SearchGroupContactList searchContactsGroupContactList = null;
                            ContactGroup removeContactGroup = null;

                            if (group instanceof SearchGroupContactList)
                            {
                                searchContactsGroupContactList = (SearchGroupContactList) group;
                            }
                            else
                            {
                                removeContactGroup = group;
                            }

                            if (searchContactsGroupContactList == null)
                            {
                                AsnClientContentGroup ccg = new AsnClientContentGroup();
                                ccg.setU8sName(IDS_PROCALL_USERS);
                                ccg.setU8sID(IDS_PROCALL_USERS);
                                searchContactsGroupContactList = new FixedSearchGroupContactList(new CtiServerSearchGroupContactList(ccg, iTotalResultCount));

                                if (removeContactGroup != null)
                                {
                                    // An existing group of another type is swapped at its index,
                                    // so the group order stays the same; with no group, the new
                                    // list is appended.
                                    filteredGroupCache.set(filteredGroupCache.indexOf(removeContactGroup), searchContactsGroupContactList);
                                    removeContactGroup = null;
                                }
                                else
                                {
                                    filteredGroupCache.add(searchContactsGroupContactList);
                                }
                            }
                            else
                            {
                                if (pageIndex == 0)
                                {
                                    // A first-page response drops the entries of the earlier
                                    // search, so later pages are fetched again on demand.
                                    searchContactsGroupContactList.setSize(0);
                                    searchContactsGroupContactList.fetchingPageIndex = 0;
                                }
                                // For later pages the loaded entries are kept, and the list only
                                // grows with placeholders or is cut at its end to the reported
                                // total.
                                searchContactsGroupContactList.setSize(iTotalResultCount);
                            }

                            // The server's page size decides which page a read of an empty slot
                            // requests; 0 turns on-demand fetching off.
                            searchContactsGroupContactList.setFetchingPageSize(iPageSize);

                            if (removeContactGroup != null)
                            {
                                filteredGroupCache.remove(removeContactGroup);
                            }

                            // contacts
                            AsnFindContactsResult result = op.getAsnResult();

                            // A found contact is replaced by the contact manager's own wrapper
                            // when the manager knows its id, so results share those instances;
                            // unknown contacts keep a new wrapper.
                            List<ContactWrapper> modifiedList = new ArrayList<ContactWrapper>(result.getContactList().size());

                            for (AsnNetDatabaseContact contact : result.getContactList())
                            {
                                ContactWrapper contactWrapper = new ContactWrapper(contact);

                                ContactWrapper myContactWrapper = manager.getContactByContactId(contactWrapper.getContactId());

                                if (myContactWrapper != null)
                                {
                                    modifiedList.add(myContactWrapper);
                                }
                                else
                                {
                                    modifiedList.add(contactWrapper);
                                }
                            }

                            // The page is written at the server's offset only if that offset lies
                            // inside the sized list. Example: with a total of 25, offset 20 writes
                            // the last page, while offset 30 writes nothing; changed and the
                            // callback still run.
                            if (iPageOffset < searchContactsGroupContactList.size())
                            {
                                searchContactsGroupContactList.set(iPageOffset, modifiedList);
                            }

                            changed(searchContactsGroupContactList);

                            // The callback runs inside this queue task, so a search it chains
                            // passes the queue assertion.
                            if (callback != null)
                            {
                                callback.call(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a search request in the meta directory.
     * Must be executed on {@code mergingQueue}; the response is processed on {@code mergingQueue}.
     */
    private void metaSearch(@Nullable final Callback<Void> callback, final int pageIndex)
    {
        // Same queue rule as ctiServerSearch.
        UniversalAssert.check(mergingQueue.checkIfRunningSync());

        final String currentFilterString = StringUtils.getNonnull(filterString);
        final long currentSearchRequestIndex = ++searchRequestIndex;

        // Only the meta directory flag is set, so photo hashes are not requested here.
        manager.searchContacts(filterString, pageIndex, AsnNetDatabaseFindOptionIFlags.EONLYMETADIRECTORY.getValue(), new RequestListener<AsnFindContactsOperation>()
        {
            @Override
            public void requestFinished(AsnFindContactsOperation op, Exception e)
            {
                // A failed request is dropped without running the callback, so the chain started
                // in setFilterString stops here and searchFinished is not called.
                if ((op.getAsnError() != null) || (e != null))
                {
                    // ignore
                }
                else
                {
                    mergingQueue.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Same staleness rule as the server-user search, judged against the
                            // meta directory's own completed index.
                            if (!currentFilterString.equals(filterString) && metaSearchCompletedSearchRequestIndex > currentSearchRequestIndex)
                            {
                                LOG.debug("metaServerSearch received a response for an older request, ignoring...");

                                return;
                            }

                            metaSearchCompletedSearchRequestIndex = currentSearchRequestIndex;

                            int iTotalResultCount = 0;
                            int iPageOffset = 0;
                            int iPageSize = 0;

                            if ((op.getAsnResult() != null) && (op.getAsnResult().getOptionalParams() != null))
                            {
                                AsnOptionalParamChoice param = AsnOptionalParamUtil.getParamValue("iTotalResultCount", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iTotalResultCount = param.getIntegerdata();
                                }

                                param = AsnOptionalParamUtil.getParamValue("iPageOffset", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iPageOffset = param.getIntegerdata();
                                }

                                param = AsnOptionalParamUtil.getParamValue("iPageSize", op.getAsnResult().getOptionalParams());

                                if ((param != null) && (param.getIntegerdata() != null))
                                {
                                    iPageSize = param.getIntegerdata();
                                }
                            }

                            ContactGroup group = findGroupWithName(IDS_META_DIRECTORY);

                            SearchGroupContactList searchContactsGroupContactList = null;
                            ContactGroup removeContactGroup = null;

                            if (group instanceof SearchGroupContactList)
                            {
                                searchContactsGroupContactList = (SearchGroupContactList) group;
                            }
                            else
                            {
                                removeContactGroup = group;
                            }

                            if (searchContactsGroupContactList == null)
                            {
                                AsnClientContentGroup ccg = new AsnClientContentGroup();
                                ccg.setU8sName(IDS_META_DIRECTORY);
                                ccg.setU8sID(IDS_META_DIRECTORY);
                                searchContactsGroupContactList = new FixedSearchGroupContactList(new MetaSearchGroupContactList(ccg, iTotalResultCount));

                                if (removeContactGroup != null)
                                {
                                    filteredGroupCache.set(filteredGroupCache.indexOf(removeContactGroup), searchContactsGroupContactList);
                                    removeContactGroup = null;
                                }
                                else
                                {
                                    filteredGroupCache.add(searchContactsGroupContactList);
                                }
                            }
                            else
                            {
                                // A page-0 response does not clear loaded entries here, unlike the
                                // server-user search; the list is only resized to the new total.
                                searchContactsGroupContactList.setSize(iTotalResultCount);
                            }

                            searchContactsGroupContactList.setFetchingPageSize(iPageSize);

                            if (removeContactGroup != null)
                            {
                                filteredGroupCache.remove(removeContactGroup);
                            }

                            // contacts
                            AsnFindContactsResult result = op.getAsnResult();

                            List<ContactWrapper> modifiedList = new ArrayList<ContactWrapper>(result.getContactList().size());

                            for (AsnNetDatabaseContact contact : result.getContactList())
                            {
                                ContactWrapper contactWrapper = new ContactWrapper(contact);

                                ContactWrapper myContactWrapper = manager.getContactByContactId(contactWrapper.getContactId());

                                if (myContactWrapper != null)
                                {
                                    modifiedList.add(myContactWrapper);
                                }
                                else
                                {
                                    modifiedList.add(contactWrapper);
                                }
                            }

                            // Written only when the offset lies inside the list, as in
                            // ctiServerSearch.
                            if (iPageOffset < searchContactsGroupContactList.size())
                            {
                                searchContactsGroupContactList.set(iPageOffset, modifiedList);
                            }

                            changed(searchContactsGroupContactList);

                            if (callback != null)
                            {
                                callback.call(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Tries to find ChatEvents where the chat message matches the filter string.
     * Must be executed on {@code mergingQueue}; the response is processed on {@code mergingQueue}.
     */
    private void messageSearch(@Nullable final Callback<Void> callback, final int pageIndex)
    {
        // Same queue rule as the other searches.
        UniversalAssert.check(mergingQueue.checkIfRunningSync());

        final String currentFilterString = StringUtils.getNonnull(filterString);
        final long currentSearchRequestIndex = ++searchRequestIndex;

        // A null text is sent as "", and the search is limited to conversationID, which holds a
        // shared default unless a conversation was given.
        chatManager.searchMessages(filterString != null ? filterString : "", pageIndex, conversationID, new RequestListener<AsnChatFindEventsOperation>()
        {
            @Override
            public void requestFinished(AsnChatFindEventsOperation op, Exception e)
            {
                // Failed requests and responses without a result are dropped without calling back.
                if ((op.getAsnError() != null) || (e != null))
                {
                    // ignore
                }
                else if (op.getAsnResult() != null)
                {
                    mergingQueue.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Same staleness rule, judged against the message search's own
                            // completed index.
                            if (!currentFilterString.equals(filterString) && chatSearchCompletedSearchRequestIndex > currentSearchRequestIndex)
                            {
                                LOG.debug("messageSearch received a response for an older request, ignoring...");

                                return;
                            }

                            chatSearchCompletedSearchRequestIndex = currentSearchRequestIndex;

                            // Only the total comes from the result. The offset is the requested
                            // pageIndex and the page size is fixed at 10. Example: reading entry
                            // 23 requests pageIndex 20, and the events returned fill entries from
                            // 20 on.
                            int iTotalResultCount = op.getAsnResult().getINumTotalResults();
                            int iPageOffset = pageIndex;
                            int iPageSize = 10;

                            ContactGroup group = findGroupWithName(IDS_CHAT_SEARCH);

                            SearchGroupContactList chatSearchGroupContactList = null;
                            ContactGroup removeContactGroup = null;

                            if (group instanceof SearchGroupContactList)
                            {
                                chatSearchGroupContactList = (SearchGroupContactList) group;
                            }
                            else
                            {
                                removeContactGroup = group;
                            }

                            if (chatSearchGroupContactList == null)
                            {
                                AsnClientContentGroup ccg = new AsnClientContentGroup();
                                ccg.setU8sName(IDS_CHAT_SEARCH);
                                ccg.setU8sID(IDS_CHAT_SEARCH);
                                chatSearchGroupContactList = new FixedSearchGroupContactList(new MessageSearchChatList(ccg, iTotalResultCount));

                                if (removeContactGroup != null)
                                {
                                    filteredGroupCache.set(filteredGroupCache.indexOf(removeContactGroup), chatSearchGroupContactList);
                                    removeContactGroup = null;
                                }
                                else
                                {
                                    filteredGroupCache.add(chatSearchGroupContactList);
                                }
                            }
                            else
                            {
                                // An existing list is only resized, as in metaSearch.
                                chatSearchGroupContactList.setSize(iTotalResultCount);
                            }

                            chatSearchGroupContactList.setFetchingPageSize(iPageSize);

                            if (removeContactGroup != null)
                            {
                                filteredGroupCache.remove(removeContactGroup);
                            }

                            AsnChatFindEventsResult result = op.getAsnResult();

                            List<ContactWrapper> modifiedList = new ArrayList<ContactWrapper>(result.getAsnChatEventList().size());

                            for (AsnChatEvent event : result.getAsnChatEventList())
                            {
                                // Optional parameters are created when absent, so the search
                                // marker below has somewhere to go.
                                if (event.getOptionalParams() == null)
                                {
                                    event.setOptionalParams(new AsnOptionalParameters());
                                }

                                // Marks the event as a search result.
                                AsnOptionalParamChoice param = new AsnOptionalParamChoice();
                                param.setIntegerdata(1);
                                AsnOptionalParamUtil.setParamValue("SEARCH_EVENT_BOOLEAN", param, event.getOptionalParams());

                                ChatWrapper newChatWrapper = new ChatWrapper(ChatManager.getSip(), event);

                                // When chatManager already knows the conversation, the result
                                // combines that chat with the found event; otherwise it is built
                                // from the event alone.
                                ChatWrapper myChatWrapper = chatManager.getChat(event.getU8sConversationID());

                                if (myChatWrapper != null)
                                {
                                    modifiedList.add(new ChatWrapper(myChatWrapper,event));
                                }
                                else
                                {
                                    modifiedList.add(newChatWrapper);
                                }
                            }

                            // Written only when pageIndex lies inside the list sized to the total.
                            if (iPageOffset < chatSearchGroupContactList.size())
                            {
                                chatSearchGroupContactList.set(iPageOffset, modifiedList);
                            }

                            changed(chatSearchGroupContactList);

                            if (callback != null)
                            {
                                callback.call(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A special ContactGroup with paging support for search results. The size can be set manually.
     */
    public class SearchGroupContactList extends ContactGroup
    {
        /**
         * Start index of the page last requested through get. Because it starts at 0, empty
         * entries on the first page never start a fetch themselves; that page comes from the
         * search started in setFilterString.
         */
        protected int fetchingPageIndex = 0;
        /**
         * Entries per page; it stays 0 until a response sets it, which keeps get from fetching.
         */
        protected int fetchingPageSize = 0;

        /** Constructor. */
        public SearchGroupContactList(@Nonnull AsnClientContentGroup ccg, int size)
        {
            // Every search list uses the controller's shared cluster; the initial size fills the
            // list with null placeholders.
            super(cluster, ccg);
            setSize(size);
        }

        /** Copy constructor. */
        protected SearchGroupContactList(@Nonnull SearchGroupContactList other)
        {
            super(cluster, other.getAsnClientContentGroup());
            // Copies the other list's entries and paging state and passes on its content group
            // object.
            addAll(other);
            fetchingPageIndex = other.fetchingPageIndex;
            fetchingPageSize = other.fetchingPageSize;
        }

        public void setSize(int size)
        {
            if (size() == size)
            {
                return;
            }

            if (size() < size)
            {
                // Growing appends null placeholders and records each new index in the inherited
                // added collection. Example: going from size 3 to 5 adds indices 3 and 4.
                for (int i = size(); i < size; ++i)
                {
                    add(null);
                    added.add(i);
                }
            }
            else
            {
                // Shrinking removes from the end and records indices in descending order. Example:
                // going from size 5 to 2 removes 4, 3, then 2.
                for (int i = size() - 1; i >= size; --i)
                {
                    remove(i);
                    removed.add(i);
                }
            }
        }

        @Override
        public ContactWrapper get(int index)
        {
            ContactWrapper result = super.get(index);

            if (fetchingPageSize > 0)
            {
                // Rounds the index down to the start of its page. Example: with page size 10,
                // index 23 gives 20.
                int localFetchingPageIndex = index - (index % fetchingPageSize);

                // A fetch starts only for an empty slot outside the page already requested, so
                // many reads of one page ask once. The page index is stored before the request, so
                // repeated reads don't request it again.
                if ((result == null) && (fetchingPageIndex != localFetchingPageIndex))
                {
                    fetchingPageIndex = localFetchingPageIndex;
                    groupSearch(null, localFetchingPageIndex);
                }
            }

            // Reads the slot again after the request is queued; it is usually still null until the
            // response fills the page.
            return super.get(index);
        }

        public void setFetchingPageSize(int size)
        {
            fetchingPageSize = size;
        }

        public SearchGroupContactList fixedSearchGroupContactList()
        {
            // Wraps this list in a new FixedSearchGroupContactList that copies it and forwards
            // page requests back here.
            return new FixedSearchGroupContactList(this);
        }

        /**
         * Override this method to execute a search for the page containing an entry that has not been fetched yet.
         */
        protected void groupSearch(@Nullable Callback<Void> callback, final int pageIndex)
        {
            // The base list has no source to search, so a page request that gets here fails the
            // assertion; each subclass routes to its own search.
            UniversalAssert.check(false);
        }
    }

    /**
     * A SearchGroupContactList for searching chat messages.
     */
    public class MessageSearchChatList extends SearchGroupContactList
    {
        public MessageSearchChatList(@Nonnull AsnClientContentGroup ccg, int size)
        {
            super(ccg, size);
        }

        public MessageSearchChatList(@Nonnull SearchGroupContactList searchContactGroupList)
        {
            super(searchContactGroupList);
        }

        @Override
        protected void groupSearch(@Nullable Callback<Void> callback, int pageIndex)
        {
            // Offered to mergingQueue because get may be called from any thread, while
            // messageSearch asserts that it runs on that queue.
            mergingQueue.offer(() -> messageSearch(callback, pageIndex));
        }
    }

    /**
     * A SearchGroupContactList for searching contacts in the meta directory. The size can be set manually.
     */
    public class MetaSearchGroupContactList extends SearchGroupContactList
    {
        /** Constructor. */
        public MetaSearchGroupContactList(@Nonnull AsnClientContentGroup ccg, int size)
        {
            super(ccg, size);
        }

        /** Copy constructor. */
        public MetaSearchGroupContactList(@Nonnull SearchGroupContactList other)
        {
            super(other);
        }

        @Override
        protected void groupSearch(@Nullable Callback<Void> callback, int pageIndex)
        {
            // Queued for the same reason as the message list, since metaSearch asserts that it
            // runs on the queue.
            mergingQueue.offer(() -> metaSearch(callback, pageIndex));
        }
    }

    /**
     * A SearchGroupContactList for searching contacts on the ProCall server. The size can be set manually.
     */
    public class CtiServerSearchGroupContactList extends SearchGroupContactList
    {
        /** Constructor. */
        public CtiServerSearchGroupContactList(@Nonnull AsnClientContentGroup ccg, int size)
        {
            super(ccg, size);
        }

        /** Copy constructor. */
        public CtiServerSearchGroupContactList(@Nonnull SearchGroupContactList other)
        {
            super(other);
        }

        @Override
        protected void groupSearch(@Nullable Callback<Void> callback, int pageIndex)
        {
            // Queued for the same reason, since ctiServerSearch asserts that it runs on the queue.
            mergingQueue.offer(() -> ctiServerSearch(callback, pageIndex));
        }
    }

    /**
     * A simple wrapper class for SearchGroupContactList.
     */
    public class FixedSearchGroupContactList extends SearchGroupContactList
    {
        @Nonnull
        SearchGroupContactList underlyingSearchGroupContactList;

        /** Copy constructor. */
        public FixedSearchGroupContactList(@Nonnull SearchGroupContactList other)
        {
            super(other);
            // The entries and paging state are copied at creation. Afterwards, responses fill this
            // wrapper, because it is the list held in filteredGroupCache.
            underlyingSearchGroupContactList = other;
        }

        @Override
        protected void groupSearch(@Nullable Callback<Void> callback, int pageIndex)
        {
            // Pushes the wrapper's paging state into the inner list before delegating, since get
            // updates only the wrapper; the inner list's type decides which search runs.
            underlyingSearchGroupContactList.fetchingPageIndex = fetchingPageIndex;
            underlyingSearchGroupContactList.fetchingPageSize = fetchingPageSize;
            underlyingSearchGroupContactList.groupSearch(callback, pageIndex);
        }
    }

    /** The result groups of this search. */
    @Nonnull
    protected List<ContactGroup> filteredGroupCache;
    /** Selects which result groups are searched. */
    @Nonnull
    private final SearchFilter filter;
    /**
     * Null until the first setFilterString task runs. It is written only inside mergingQueue
     * tasks, and each search captures it to recognise stale responses.
     */
    @Nullable
    private String filterString;
    /** Serializes events from the ContactManager and filter changes from the UI. */
    @Nonnull
    private final SerialExecutionQueue mergingQueue = new SerialExecutionQueue("SearchController queue to merge events from ContactManager and UI(setFilter)");
    /** Used to ignore responses to outdated search requests. */
    private long searchRequestIndex = 0;
    /** Used to ignore responses to outdated search requests. */
    private long ctiSearchCompletedSearchRequestIndex = 0;
    /** Used to ignore responses to outdated search requests. */
    private long metaSearchCompletedSearchRequestIndex = 0;
    /** Used to ignore responses to outdated search requests. */
    private long chatSearchCompletedSearchRequestIndex = 0;
    /** Eligible contacts of all contact groups, sorted by display name. */
    @Nonnull
    private List<ContactWrapper> sortedContactList = new ArrayList<ContactWrapper>();
    /** Private map of contact groups for internal use. */
    @Nonnull
    private HashMap<String, Set<ContactWrapper>> dictionaryOfContactGroups = new HashMap<String, Set<ContactWrapper>>();
    /** All AsnClientContentGroup objects of this search get assigned to this cluster. */
    @Nonnull
    private final AsnClientContentGroupCluster cluster = new AsnClientContentGroupCluster();
    /**
     * Used for message searches and to look up chats already known for a found event's
     * conversation.
     */
    @Nonnull
    private final ChatManager chatManager;
    /** Listener registration id. */
    @Nonnull
    private final UUID subscriptionId;
}
