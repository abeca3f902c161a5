/*
 * Shows contacts in a sectioned recycler list in which each section mirrors one ContactGroup of
 * groupCache, optionally preceded by a horizontal strip of recent contacts. onCreateView builds
 * the adapter and the list, then subscribes to contact-manager data, group-cluster events,
 * groupCache changes and journal updates; onDestroyView drops these subscriptions. Subclasses fill
 * groupCache through the controller returned by createController, and an observer turns each add,
 * change or remove into a section update on the UI thread, with sectionOffset shifting group
 * indexes past the recent section. Depending on the search filter, a click opens contact details,
 * a permission screen, a chat pick or a text chat.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SimpleItemAdapter;
import com.evvenex.apps.android.procallmobileng.component.NamedTabFragment;
import com.evvenex.apps.android.procallmobileng.component.OnRefreshListener;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.component.journal.JournalContactDetailActivity;
import com.evvenex.apps.android.procallmobileng.model.DataObjectViewHolder;
import com.evvenex.apps.android.procallmobileng.utils.Calculation;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.procallclient.Action;
import com.evvenex.procallclient.controller.AbstractGroupContactController;
import com.evvenex.procallclient.controller.JournalContactController;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Fragment provides a SectionedListAdapter which contains sections of contacts, groups or search results.
 * <p>
 * Group contact lists and group controller are filled by subclasses.
 * These updates will then automatically be added to the SectionedListAdapter.
 * </p>
 * <p>
 * Subclasses must provide a controller of the contact groups (via createController) which fills the group cache.
 * </p>
 * <p>
 * It provides the possibility to show additionally a section with a list of recent contacts.
 * </p>
 */
public abstract class AbstractContactListFragment extends NamedTabFragment implements RecyclerViewAdapter.OnItemClickListener<ContactWrapper>,
        JournalContactController.SortedContactListListener, OnRefreshListener {
    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(AbstractContactListFragment.class);

    @Nullable
    protected RecyclerViewComponent listComponent;
    @Nullable
    protected SectionedListAdapter adapter;
    /**
     * Exists only when showRecentContacts() returns true; onDestroyView destroys and clears it,
     * and the change listener returns early when it is null.
     */
    @Nullable
    private RecentContactsComponent recentContactsComponent;

    /**
     * Starts as the loading text; updateNoDataText switches it to the no-contacts text after the
     * first group-cluster event.
     */
    @Nonnull
    private String noDataText = Localization.localize(R.string.IDS_FAVORITES_LOADING);

    /**
     * This list will contain the contact groups which are shown as sections.
     */
    @Nonnull
    private final ObservableList<ContactGroup> groupCache = new ObservableList<>();

    /**
     * Controller to control the groups itself
     */
    @Nullable
    protected AbstractGroupContactController groupContactController;
    /**
     * Identifies the registration as subscriber of the contact group cluster
     */
    @Nullable
    private UUID contactGroupSubscriberId = null;

    /**
     * Set to 1 when the recent-contacts strip occupies adapter section 0. It is added to a group's
     * index when its section is inserted and subtracted when a section is mapped back to a group.
     */
    protected int sectionOffset = 0;

    /**
     * Search Filter
     */
    @Nullable
    protected SearchController.SearchFilter filter;

    public AbstractContactListFragment() {
        super(R.string.IDS_CONTACTS);
    }

    /**
     * The view's tag must be a DataObjectViewHolder. The section index less sectionOffset indexes
     * groupCache, so with recent contacts section 2 maps to group 1 and section 0 yields null.
     */
    @Nullable
    protected ContactGroup getGroupForView(@Nonnull View view) {
        UniversalAssert.check(UIThread.isRunningInUIThread());
        if (adapter == null) return null;
        DataObjectViewHolder viewHolder = (DataObjectViewHolder) view.getTag();
        int adapterPosition = viewHolder.getAdapterPosition();
        int sectionIndex = adapter.getSectionIndexForItem(adapterPosition);
        sectionIndex -= sectionOffset;
        return sectionIndex >= 0 ? groupCache.get(sectionIndex) : null;
    }

    /**
     * Returns the item's position inside its own section rather than its adapter position, or -1
     * when no adapter exists yet. The view's tag must be a DataObjectViewHolder.
     */
    protected int getIndexInGroupForView(@Nonnull View view) {
        UniversalAssert.check(UIThread.isRunningInUIThread());
        if (adapter == null) return -1;
        DataObjectViewHolder viewHolder = (DataObjectViewHolder) view.getTag();
        int adapterPosition = viewHolder.getAdapterPosition();
        return adapter.translateToSectionIndex(adapterPosition);
    }

    @Override
    public void onResume() {
        if (listComponent != null) {
            // Asks the list to redraw its data each time the fragment resumes, before the
            // superclass handles the resume.
            listComponent.notifyDataSetChanged(true);
        } else {
            LOG.error("listComponent is null.");
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // These three calls undo the subscriptions made at the end of onCreateView, so listeners
        // registered for an earlier view stop firing.
        unsubscribeContactGroupCluster();
        unsubscribeRecentContactChanges();
        unsubscribeContactChanges();
        if (recentContactsComponent != null) {
            recentContactsComponent.destroy();
            recentContactsComponent = null;
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Without a host activity no list can be built, so no adapter is created and no
        // subscription is made.
        if (getFragmentActivity() == null) {
            return null;
        }

        // Defaults to CONTACTS_SEARCH only when there are no arguments at all. If arguments exist
        // without the "SEARCH_FILTER" key, filter is null and onItemClick then does nothing.
        filter = getArguments() == null ? SearchController.SearchFilter.CONTACTS_SEARCH :
                (SearchController.SearchFilter) getArguments().getSerializable("SEARCH_FILTER");

        // The override reads getNoDataText on each call, so the adapter shows the current
        // noDataText and picks up the change from the loading text to the no-contacts text.
        adapter = new SectionedListAdapter() {
            @Override
            @Nonnull
            public String getNoDataText() {
                return AbstractContactListFragment.this.getNoDataText();
            }
        };
        adapter.setShowEmptySection(showEmptySections());

        // When the strip is enabled it takes section 0, which is why sectionOffset becomes 1
        // before any group section is added.
        if (showRecentContacts()) {
            sectionOffset = 1;
            recentContactsComponent =
                    new RecentContactsComponent(getFragmentActivity());
            recentContactsComponent.setOrientation(LinearLayout.HORIZONTAL);
            recentContactsComponent.setBackgroundColor(Constants.WHITE.getDefaultColor());
            recentContactsComponent.setDividerColor(Constants.WHITE);
            recentContactsComponent.setDividerSize(Calculation.dpToPixels(6));
            LayoutHelper.setPadding(recentContactsComponent, 4);
            recentContactsComponent.setOnItemClickListener(new RecentContactsComponent.RecentContactsClickListener() {
                @Override
                public void onItemClick(View view, ContactWrapper contact) {
                    // Only a contact with a complete id opens the detail screen; a missing or
                    // incomplete id is ignored without feedback.
                    if (contact != null && contact.getContactId() != null && contact.getContactId().isComplete() && getFragmentActivity() != null) {
                        Intent intent = new Intent(getFragmentActivity(), ContactDetailActivity.class);
                        intent.putExtra("contact", contact);
                        getFragmentActivity().startActivity(intent);
                    }
                }

                @Override
                public void onItemLongClick(View view, ContactWrapper contact) {
                    // A long press looks up the recent contact's journal entry by SIP URI and
                    // opens its journal detail; nothing happens if no entry is found.
                    if (contact != null && contact.getSipUri() != null) {
                        AsnNetDatabaseJournal journal = recentContactsComponent.getJournal(contact.getSipUri());
                        if (journal != null && getFragmentActivity() != null) {
                            Intent intent = new Intent(getFragmentActivity(), JournalContactDetailActivity.class);
                            intent.putExtra("journalId", journal);
                            getFragmentActivity().startActivity(intent);
                        }
                    }
                }
            });
            boolean visible = recentContactsComponent.getCount() > 0;
            SimpleItemAdapter<RecentContactsComponent> itemAdapter = new SimpleItemAdapter<RecentContactsComponent>(
                    recentContactsComponent) {
                @Override
                public int getCount() {
                    // The single row counts as one item while the component is missing or
                    // non-empty, and as zero while it holds no contacts, so an empty strip adds no
                    // row.
                    return getItem() == null || getItem().getCount() != 0 ? 1 : 0;
                }

                @Override
                public View getView(ViewGroup parent, int viewType) {
                    return getItem();
                }

                @Override
                public int getItemViewType(int position) {
                    // A fixed view type that keeps the strip apart from the view types of the
                    // other rows.
                    return 99;
                }

                // The strip itself is the row view and fills itself from its own data source, so
                // there is nothing to bind.
                @Override
                public void setDataObject(View itemView, RecentContactsComponent component,
                                          RecentContactsComponent oldComponent) {
                    // nop
                }
            };
            // Added before any group section so it becomes section index 0; the change listener
            // relies on this when it calls getSectionByIndex(0).
            adapter.addSection(
                    Localization.localize(R.string.IDS_RECENT_CONTACTS),
                    true,
                    -2,
                    true,
                    itemAdapter).setVisibility(visible);
            if (visible) {
                adapter.notifyDataSetChanged();
                if (listComponent != null) {
                    listComponent.forceRedraw();
                }
            }
            // Toggles section 0 only when the strip's emptiness disagrees with the section's
            // visibility, then forces a redraw. For example, if the count goes from 0 to 3 while
            // the section is hidden, the section is shown; a change from 3 to 5 does nothing.
            recentContactsComponent.setOnChangeListener(() -> {
                if (recentContactsComponent == null) {
                    return;
                }
                int count = recentContactsComponent.getCount();
                SectionedListAdapter.Section section = adapter.getSectionByIndex(0);
                if (section != null && section.isVisible() != (count > 0)) {
                    LOG.debug("RecentContacts changes visibility " + (count > 0));
                    section.setVisibility(count > 0);
                    if (listComponent != null) {
                        listComponent.forceRedraw();
                    }
                }
            });
            // Seeds the strip from the journal controller's current sorted list; later updates
            // arrive through didChange.
            recentContactsComponent.setDataSource(
                    ProcallApp.getInstance().getJournalContactController().getSortedContactList(false),
                    true);
        }
        // Subscriptions are made only after listComponent is assigned, because their callbacks
        // notify it whenever it is non-null.
        listComponent = UIHelper.createReusableItemList(adapter, getFragmentActivity());
        listComponent.setOnItemClickListener(this);
        listComponent.addItemDecoration(adapter.getDividerDecoration(getFragmentActivity(), Constants.PADDING_L));
        subscribeContactManagerRevisionForOneTime();
        subscribeContactGroupClusterForOneTime();
        subscribeContactChanges();
        subscribeRecentContactChanges();
        return listComponent;
    }

    @Nonnull
    protected String getNoDataText() {
        return noDataText;
    }

    /**
     * Switches the empty-list text to the no-contacts text after a delay of 3000 ms. The check is
     * repeated inside the delayed task, so if the method is called several times before the task
     * runs, the text is changed and the list notified only once.
     */
    protected void updateNoDataText() {
        if (!noDataText.equals(Localization.localize(R.string.IDS_NO_CONTACTS))) {
            UIThread.runDelayed(() -> {
                if (!noDataText.equals(Localization.localize(R.string.IDS_NO_CONTACTS))) {
                    noDataText = Localization.localize(R.string.IDS_NO_CONTACTS);
                    if (listComponent != null) {
                        listComponent.notifyDataSetChanged(false);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onItemLongClick(View view, ContactWrapper contact) {
        // nop
    }

    @Override
    public void onItemClick(View view, ContactWrapper contact) {
        // The contact and the adapter are checked first because translating the position needs the
        // adapter.
        if (contact == null || contact.getContact() == null || adapter == null) {
            return;
        }
        DataObjectViewHolder viewHolder = (DataObjectViewHolder) view.getTag();
        int adapterPosition = viewHolder.getAdapterPosition();
        // sectionIndex is the contact's position within its own section; it is passed to the next
        // screen as "index".
        int sectionIndex = adapter.translateToSectionIndex(adapterPosition);

        if (filter == null) {
            return;
        }
        // Contact search and blind-transfer number search open the detail screen, unless the
        // contact has unanswered right challenges, in which case the permission screen opens
        // instead.
        if (filter.equals(SearchController.SearchFilter.CONTACTS_SEARCH)
                || filter.equals(SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER)) {
            if (getFragmentActivity() != null) {
                boolean execute =
                        !ProcallApp.getInstance().getContactManager().contactHasUnansweredRightChallenges(contact);
                //Show contact details
                if (execute) {
                    Intent intent = new Intent(getFragmentActivity(), ContactDetailActivity.class);
                    intent.putExtra("contact", contact);
                    intent.putExtra("index", sectionIndex);
                    if (filter.equals(SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER)) {
                        intent.putExtra("SHOW_PHONE_NUMERS_ONLY", true);
                        // Blind transfer shows phone numbers only and expects a result, which
                        // comes back through onActivityResult under request code 1002.
                        startActivityForResult(intent, 1002);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getFragmentActivity(), PermissionActivity.class);
                    intent.putExtra("index", sectionIndex);
                    intent.putExtra("contact", contact);
                    startActivity(intent);
                }
            } else {
                LOG.error(AbstractContactListFragment.class.getCanonicalName() +
                        ".updateViewsAfterSelectingOrDeselectingContactsFromList: getFragmentActivity() is null.");
            }
        } else if (filter.equals(SearchController.SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH) && getAbstractActivity() instanceof ContactSearchActivity) {
            // the contact joins the chat the search was opened for
            ((ContactSearchActivity) getAbstractActivity()).pick(contact);
        } else {
            // other search filters open the chat with the contact
            ProcallApp.getInstance().navigateBackToRootActivity();
            // The text chat is started through the hosting activity after the app has been asked
            // to navigate back to its root activity.
            if (getAbstractActivity() != null) {
                Communication.onAction(getAbstractActivity(), Action.TEXT_CHAT, contact, null);
            } else {
                LOG.error(AbstractContactListFragment.class.getCanonicalName() +
                        ".updateViewsAfterSelectingOrDeselectingContactsFromList: getAbstractActivity() is null.");
            }
        }
    }

    /**
     * Forwards the result of the blind-transfer detail screen to the hosting activity unchanged. A
     * resultCode of 1 also calls finishActivity(); other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (requestCode == 1002) {
            activity.setResult(resultCode, data);
            if (resultCode == 1) {
                finishActivity();
            }
        }
    }

    /**
     * Builds the item adapter for one group section. Subclasses can override it to change how rows
     * are rendered; dummyObject returns a new empty ContactWrapper on each call.
     */
    protected ContactViewItemAdapter<ContactWrapper> newContactViewItemAdapter(
            @Nonnull List<ContactWrapper> contacts) {
        return new ContactViewItemAdapter<ContactWrapper>(contacts) {
            @Override
            @Nonnull
            protected ContactWrapper dummyObject() {
                return new ContactWrapper();
            }
        };
    }

    // SortedContactListListener
    @Override
    public void didChange(@Nonnull List<ContactWrapper> contactList,
                          @Nonnull List<ContactWrapper> listExcludingDummies) {
        // Posted through UIThread.run so the strip is touched on the UI thread. It receives only
        // the list without dummies, and the null check drops the update once onDestroyView has
        // cleared the strip.
        UIThread.run(new Runnable() {
            @Override
            public void run() {
                if (recentContactsComponent != null) {
                    recentContactsComponent.setDataSource(listExcludingDummies, true);
                }
            }
        });
    }

    /**
     * Returns <code>true</code> if empty sections should be shown, <code>false</code> otherwise.
     */
    protected boolean showEmptySections() {
        return false;
    }

    /**
     * Returns <code>true</code> if the component of recent contacts should be shown, <code>false</code>
     * otherwise.
     */
    protected boolean showRecentContacts() {
        return false;
    }

    @Override
    public void onRefresh() {
        if (listComponent != null) {
            listComponent.notifyDataSetChanged(true);
        } else {
            LOG.error("AbstractContactListFragment.onRefresh(): listComponent is null.");
        }
    }

    /**
     * <p>Subscribe once to the initial data of the contact manager.</p>
     * <p>
     *     If data has been received, the list shows its no-data indication.
     * </p>
     */
    private void subscribeContactManagerRevisionForOneTime() {
        ProcallApp.getInstance().getContactManager().addInitialDataOneShotSubscriber(
                new EventListener<AbstractManager.Revision>(AbstractManager.Revision.class) {
                    @Override
                    public void onEvent(com.evvenex.asnconnector.event.Action action, List<AbstractManager.Revision> revisions) {
                        UIThread.run(() -> {
                            if (listComponent != null && revisions.get(0).didReceiveData()) {
                                listComponent.noDataIndication();
                            }
                        });
                    }
                });
    }

    /**
     * Registered as an ordinary subscriber but used once: the first group-cluster event removes
     * the subscription on the UI thread and calls updateNoDataText. Any earlier subscription is
     * removed first, so at most one is held at a time.
     */
    private void subscribeContactGroupClusterForOneTime() {
        unsubscribeContactGroupCluster();
        contactGroupSubscriberId = ProcallApp.getInstance().getContactManager().addGroupSubscriber(
                new EventListener<AsnClientContentGroupCluster>(AsnClientContentGroupCluster.class) {
                    @Override
                    public void onEvent(com.evvenex.asnconnector.event.Action action, List<AsnClientContentGroupCluster> list) {
                        UIThread.run(() -> {
                            // Because of the id check, events posted after the removal find a null
                            // id and do nothing, so the text update runs once per subscription.
                            if (contactGroupSubscriberId != null) {
                                ProcallApp.getInstance().getContactManager().removeSubscriber(contactGroupSubscriberId);
                                contactGroupSubscriberId = null;
                                updateNoDataText();
                            }
                        });
                    }
                });
    }

    private void unsubscribeContactGroupCluster() {
        if (contactGroupSubscriberId != null) {
            ProcallApp.getInstance().getContactManager().removeSubscriber(contactGroupSubscriberId);
            contactGroupSubscriberId = null;
        }
    }

    /**
     * Clears the old observers and destroys any previous controller first. The new observer is
     * added before createController runs, so groups the controller adds during creation still
     * produce sections.
     */
    private void subscribeContactChanges() {
        unsubscribeContactChanges();
        groupCache.addObserver(new ObservableList.ListObserverAdapter<ContactGroup>() {
            @Override
            public void objectAdded(int groupIndex, ContactGroup group) {
                if (group == null) {
                    return;
                }

                final String groupId = group.getId();
                final String groupName = group.getName();
                // Search groups supply their own fixed contact list, while other groups are copied
                // with new ArrayList. Later changes to a group therefore reach its section only
                // through objectChanged.
                final List contactWrapperList = group instanceof SearchController.SearchGroupContactList
                        ? ((SearchController.SearchGroupContactList) group).fixedSearchGroupContactList()
                        : new ArrayList<>(group);
                UIThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // A group without an id or a name gets no section, so a later change or
                        // remove for it finds no section by id.
                        if (adapter != null && groupId != null && groupName != null) {
                            ContactViewItemAdapter<ContactWrapper> contactViewItemAdapter =
                                    newContactViewItemAdapter(contactWrapperList);
                            // The section is inserted at sectionOffset + groupIndex; for example,
                            // with recent contacts shown, the group at cache index 2 becomes
                            // section 3.
                            adapter.addSection(groupId, sectionOffset + groupIndex, groupName, contactViewItemAdapter,
                                    true);
                            if (listComponent != null) {
                                listComponent.notifyDataSetChanged(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void objectChanged(int groupIndex, ContactGroup group) {
                if (group == null) {
                    return;
                }

                final String groupId = group.getId();
                final String groupName = group.getName();
                final List contactWrapperList = group instanceof SearchController.SearchGroupContactList
                        ? ((SearchController.SearchGroupContactList) group).fixedSearchGroupContactList()
                        : new ArrayList<>(group);
                UIThread.run(() -> {
                    if (adapter == null) {
                        return;
                    }
                    // Sections are found by group id, so a renamed group keeps its section and a
                    // null name shows the unknown text. A change for a group that has no section
                    // only redraws the list.
                    SectionedListAdapter.Section section = adapter.getSectionById(groupId);
                    if (section != null) {
                        section.setTitle(groupName == null ? Localization.localize(R.string.IDS_UNKNOWN_ID) : groupName);
                        if (section.getAdapter() != null) {
                            section.getAdapter().setModel(contactWrapperList);
                        }
                    }
                    if (listComponent != null) {
                        listComponent.notifyDataSetChanged(true);
                    }
                });
            }

            @Override
            public void objectRemoved(int groupIndex, ContactGroup group) {
                if (group == null) {
                    return;
                }

                final String groupId = group.getId();
                UIThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null) {
                            return;
                        }
                        SectionedListAdapter.Section section = adapter.getSectionById(groupId);
                        if (section != null) {
                            adapter.removeSection(section);
                            // The list is notified only when the removed section had an item
                            // adapter.
                            if (listComponent != null && section.getAdapter() != null) {
                                listComponent.notifyDataSetChanged(true);
                            }
                        }
                    }
                });
            }
        });

        // The controller receives the observed cache and fills it; unsubscribeContactChanges
        // destroys it.
        groupContactController = createController(groupCache);
    }

    private void unsubscribeContactChanges() {
        // The observers are cleared before the controller is destroyed, so groupCache no longer
        // forwards changes to the adapter.
        groupCache.clearObserver();
        if (groupContactController != null) {
            groupContactController.destroy();
            groupContactController = null;
        }
    }

    /**
     * This fragment registers as a journal listener only when the strip is shown, while
     * unsubscribing always calls removeListener.
     */
    private void subscribeRecentContactChanges() {
        unsubscribeRecentContactChanges();
        if (showRecentContacts()) {
            ProcallApp.getInstance().getJournalContactController().addListener(this);
        }
    }

    private void unsubscribeRecentContactChanges() {
        ProcallApp.getInstance().getJournalContactController().removeListener(this);
    }

    /**
     * Maintain contact list of user for each group in the contact group cluster
     *
     * @param groupCache The group cache
     * @return The AbstractGroupContactController with contact list
     */
    @Nullable
    protected abstract AbstractGroupContactController createController(@Nonnull ObservableList<ContactGroup> groupCache);
}
