/*
 * Lets the user pick contacts for a new group chat from the inherited contact search list. Each
 * tap on a row or on a participant avatar toggles that contact in a set used for quick membership
 * checks and in a list that keeps tap order. After every toggle, the participant strip, the
 * Continue menu item and the list are refreshed. The strip of selected participants sits either
 * above the list or as its first section, depending on a flag. Rows for the user's own SIP address
 * are hidden, selected rows get a tint, and Continue opens the participant screen with a chat
 * built from the ordered selection.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SimpleItemAdapter;
import com.evvenex.apps.android.procallmobileng.utils.Calculation;
import com.evvenex.apps.android.procallmobileng.utils.LayoutHelper;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ContactSearchFragmentGroupChat extends ContactSearchFragment {

    /**
     * Horizontal strip of the selected participants. It is created only when an activity is
     * attached and is destroyed and cleared in onDestroyView, so its change listeners check it for
     * null.
     */
    @Nullable
    private RecentContactsComponent recentContactsComponent;

    // true = display participants on top of list of contacts
    // false = display participants as section on list of contacts
    private boolean ALWAYS_SHOW_PARTICIPANTS = true;

    /**
     * Selection used for constant-time membership checks when rows are bound. It must hold the
     * same contacts as selectedContactListInOrder, and onItemClick keeps the two in step.
     */
    protected Set<ContactWrapper> selectedContactList = new HashSet<>();
    /**
     * The same contacts in the order they were tapped; this order drives both the participant
     * strip and the chat passed on Continue.
     */
    protected List<ContactWrapper> selectedContactListInOrder = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Needed so that onCreateOptionsMenu is called and the Continue item can be wired.
        setHasOptionsMenu(true);

        View listLayout = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.IDS_NEW_GROUP_CHAT);

        if(getFragmentActivity() != null) {
            // Participant avatars use a layout with a remove icon. A short or long tap on one goes
            // through onItemClick, which toggles the contact off because it is already selected.
            recentContactsComponent = new RecentContactsComponent(getFragmentActivity(), R.layout.contact_images_with_remove_icon);
            recentContactsComponent.setOrientation(LinearLayout.HORIZONTAL);
            recentContactsComponent.setBackgroundColor(Constants.LIGHTER_GRAY.getDefaultColor());
            recentContactsComponent.setDividerColor(Constants.LIGHTER_GRAY);
            recentContactsComponent.setDividerSize(Calculation.dpToPixels(6));
            LayoutHelper.setPadding(recentContactsComponent, 4);

            recentContactsComponent.setOnItemClickListener(new RecentContactsComponent.RecentContactsClickListener(){
                @Override
                public void onItemClick(View listItem, ContactWrapper contactWrapper){
                    ContactSearchFragmentGroupChat.this.onItemClick(null, contactWrapper);
                }

                @Override
                public void onItemLongClick(View listItem, ContactWrapper contactWrapper)
                {
                    ContactSearchFragmentGroupChat.this.onItemClick(null, contactWrapper);
                }
            });

            if(ALWAYS_SHOW_PARTICIPANTS) {

                LinearLayout mainLayout = new LinearLayout(getContext());
                mainLayout.setOrientation(LinearLayout.VERTICAL);

                // add horizontal list of selected contacts (participants)
                LinearLayout actionBarLayout = new LinearLayout(getContext());
                actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
                actionBarLayout.addView(recentContactsComponent);
                mainLayout.addView(actionBarLayout);

                mainLayout.addView(listLayout);

                // Shows the strip row only while it has participants, and acts only when the
                // visibility really has to change. Going from 0 to 1 participant makes the row
                // visible; going from 1 to 2 does nothing.
                recentContactsComponent.setOnChangeListener(() -> {
                    if (recentContactsComponent == null) {
                        return;
                    }
                    int count = recentContactsComponent.getCount();
                    if((actionBarLayout.getVisibility() == View.VISIBLE) != (count > 0)) {
                        LOG.debug("RecentContacts changes visibility " + (count > 0));
                        UIThread.runImmediately(() -> {
                            actionBarLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                            mainLayout.forceLayout();
                        });
                    }
                });
                // The wrapper is returned instead of the plain list, so the strip stays fixed
                // above the scrolling list.
                listLayout = mainLayout;

            } else if(adapter != null) {
                // Contact sections shift by one because the participants section is added first
                // and becomes section index 0; the change listener below relies on that index.
                sectionOffset = 1;
                boolean isListNotEmpty = recentContactsComponent.getCount() > 0;
                // add recent contacts as list section, that way it scrolls with the list
                adapter.addSection(Localization.localize(R.string.IDS_PARTICIPANTS), new SimpleItemAdapter<RecentContactsComponent>(recentContactsComponent){
                    @Override
                    public int getCount(){
                        // The whole strip counts as a single row, shown only while it holds
                        // participants.
                        return getItem() != null && getItem().getCount() == 0 ? 0 : 1;
                    }

                    @Override
                    @Nonnull
                    public View getView(ViewGroup parent, int position){
                        // Returns the same strip instance every time instead of inflating a new
                        // row.
                        return getItem();
                    }

                    @Override
                    public int getItemViewType(int position){
                        // A view type of its own keeps the list from recycling the strip as a
                        // contact row, which uses type 1, or the other way round.
                        return 99;
                    }

                    @Override
                    public void setDataObject(View listItem, RecentContactsComponent dataObject, RecentContactsComponent previousDataObject){
                        // no update needed
                    }
                }).setVisibility(isListNotEmpty);

                if(isListNotEmpty) {
                    adapter.notifyDataSetChanged();
                    if (listComponent != null) {
                        listComponent.forceRedraw();
                    }
                }

                recentContactsComponent.setOnChangeListener(() -> {
                    if (recentContactsComponent == null) {
                        return;
                    }
                    boolean isListNotEmpty1 = recentContactsComponent.getCount() > 0;
                    // Section 0 is the participants section added above. Its visibility is flipped
                    // only when it differs from whether the strip has entries.
                    SectionedListAdapter.Section section = adapter.getSectionByIndex(0);
                    if (section != null && section.isVisible() != isListNotEmpty1) {
                        LOG.debug("RecentContacts changes visibility " + isListNotEmpty1);
                        section.setVisibility(isListNotEmpty1);
                        if (listComponent != null) {
                            listComponent.forceRedraw();
                        }
                    }
                });
            }
        }

        return listLayout;
    }

    @Override
    public void onDestroyView() {

        // Destroying and nulling the strip here makes the change listeners return early if they
        // fire after the view is gone.
        if(recentContactsComponent != null) {
            recentContactsComponent.destroy();
            recentContactsComponent = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        createSearchMenu(menu, inflater, R.menu.create_group_chat_menu);
        // Item 1 of the group chat menu is the item that prepareRightActionBarButton labels
        // Continue. The chat passed on carries the user's own SIP address, the participants in tap
        // order and an empty third argument.
        menu.getItem(1).setOnMenuItemClickListener(item -> {
            GroupParticipantListActivity.startActivity(new ChatWrapper(ProcallApp.getInstance().getChatManager().getSip(), selectedContactListInOrder, ""),
                    GroupParticipantListFragment.ActionBarType.CreateGroup, true);
            return false;
        });
    }

    /**
     * Labels item 1 with the selection size and shows it only when two or more contacts are
     * selected. With 2 selected it reads Continue (2); with 1 it is hidden. Does nothing until the
     * menu exists.
     */
    protected void prepareRightActionBarButton() {
        if (mainMenu != null) {
            MenuItem itemeOptions = mainMenu.getItem(1);
            itemeOptions.setTitle(Localization.localize(R.string.IDS_CONTINUE) + " (" + selectedContactList.size() + ")");
            itemeOptions.setVisible(selectedContactList.size() > 1);
        }
    }

    @Override
    @Nonnull
    protected ContactViewItemAdapter<ContactWrapper> newContactViewItemAdapter(@Nonnull List<ContactWrapper> objects) {
        return new ContactSearchGroupChatViewItemAdapter(objects);
    }

    @Override
    public void onItemClick(View v, ContactWrapper contact) {
        if (selectedContactList.contains(contact)) {
            selectedContactList.remove(contact);
            selectedContactListInOrder.remove(contact);
        } else {
            selectedContactList.add(contact);
            selectedContactListInOrder.add(contact);
        }

        if(recentContactsComponent != null) {
            recentContactsComponent.setDataSource(selectedContactListInOrder, false);
        }
        prepareRightActionBarButton();

        if (listComponent != null) {
            listComponent.notifyDataSetChanged(true);
        }
    }

    /**
     * Binds rows through the base adapter, then hides the row for the user's own address and
     * applies the selection tint.
     */
    protected class ContactSearchGroupChatViewItemAdapter extends ContactSearchViewItemAdapter {

        ContactSearchGroupChatViewItemAdapter(@Nonnull List<ContactWrapper> contacts) {
            super(contacts);
        }

        @Override
        public void setDataObject(@Nonnull View listItem, @Nullable ContactWrapper contact, @Nullable ContactWrapper previousContact) {
            super.setDataObject(listItem, contact, previousContact);

            // For a null entry the base binds a placeholder, so filtering and tinting are skipped.
            if (contact != null) {
                ContactSearchFragmentGroupChat.this.filterItem(listItem, contact);
                ContactSearchFragmentGroupChat.this.setItemSelection(listItem, contact);
            }
        }
    }

    /**
     * Hides the row whose SIP URI equals the user's own chat SIP address by making it GONE with
     * zero height, and otherwise restores it as visible with wrap-content height. Because rows are
     * recycled, the restore branch is what brings back a row that was last used for the own entry.
     * Changes are made only when the visibility differs.
     */
    protected void filterItem(@Nonnull View listItem, @Nonnull ContactWrapper contact) {
        if (contact.getSipUri() != null && contact.getSipUri().equals(ProcallApp.getInstance().getChatManager().getSip())) {
            if (listItem.getVisibility() != View.GONE) {
                listItem.setVisibility(View.GONE);
                LayoutHelper.setHeight(listItem, 0);
            }
        } else {
            if (listItem.getVisibility() != View.VISIBLE) {
                listItem.setVisibility(View.VISIBLE);
                LayoutHelper.setHeight(listItem, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    protected void setItemSelection(@Nonnull View listItem, @Nonnull ContactWrapper contact) {
        // Both colours are always set, because a recycled row may still carry the tint of a
        // previously selected contact.
        int bgColor = selectedContactList.contains(contact) ? Constants.LIGHT_TINT.getDefaultColor() : Constants.WHITE.getDefaultColor();
        listItem.setBackgroundColor(bgColor);
    }
}
