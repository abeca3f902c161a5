/*
 * Shows contact search results, pairing a SearchView in the options menu with a sectioned list
 * whose groups are held by a SearchController. Each text change stores the query and sets the
 * flags typing and newEvent, which the text listener and the delayed task both read and write.
 * triggerChangeDetection keeps rescheduling itself until a delay passes with no new keystroke,
 * then hands the query to the controller and, once contact permission is granted, restarts a
 * ContactSearchLoader whose results come back through call(). For the contacts and blind-transfer
 * filters, a local phone book group is put at position 1 of the controller's group list. Four
 * section buttons sit above the list, and a scroll listener highlights the button of the section
 * now at the top.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.chat.SearchViewUtils;
import com.evvenex.apps.android.procallmobileng.component.line.NumpadActivity;
import com.evvenex.apps.android.procallmobileng.db.ContactSearchLoader;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.controller.AbstractGroupContactController;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for contact search component.
 *
 */
public class ContactSearchFragment extends AbstractContactListFragment implements SearchView.OnQueryTextListener, Callback<List<ContactWrapper>> {

    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(ContactSearchFragment.class);
    
    /**
     * Delay passed to UIThread.runDelayed between checks for new input; each keystroke inside that
     * window pushes the search back by one more interval.
     */
    private static final int SEARCH_REQUEST_DELAY = 5;
    
    /**
     * Used only to carry the ID of the local phone book group built in addLocalPhoneBook.
     */
    @Nonnull
    private final AsnClientContentGroupCluster cluster = new AsnClientContentGroupCluster();
    
    /** true while a delayed search is pending */
    public boolean typing = false;
    
    /** event occured while query */
    public boolean newEvent = false;
    
    /**
     * Latest query text; the delayed task reads it when it fires, so the last keystroke of a burst
     * is the one searched.
     */
    @Nonnull
    private String inputText = "";
    
    @Nullable
    protected Menu mainMenu;

    /**
     * Created only when an activity is attached; it is released in onDestroyView and built again
     * by the next onCreateView.
     */
    @Nullable
    private ContactSearchLoader contactSearchLoader;
    
    /**
     * Group filled with the loader's results; it stays null unless the filter is a contacts or
     * blind-transfer search.
     */
    @Nullable
    private ContactGroup localGroup;
    
    /**
     * Index i matches section i of the adapter, both for click scrolling and for scroll-driven
     * highlighting.
     */
    @Nullable
    private Button[] buttons;

    @Override
    public void onDestroyView() {
        // The loader is released before the base class tears the view down; a new one is made on
        // the next onCreateView.
        if (contactSearchLoader != null) {
            contactSearchLoader.destroy();
        }
        super.onDestroyView();
    }


    @Override
    @Nullable
    public View onCreateView(@Nullable LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // this fragment has an option menu (search action)
        setHasOptionsMenu(true);

        // The base class sets up adapter, listComponent and groupContactController here, so the
        // null checks below depend on this call coming first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (adapter != null) {
            // Empty groups still get a section, so the button positions 0 to 3 and the
            // four-section check in onScrolled can line up with the groups.
            adapter.setShowEmptySection(true);
        } else {
            LOG.error("ContactSearchFragment.onCreate: adapter is null.");
        }

        // show search results in callback
        if (getAbstractActivity() != null){
            // The fragment itself is the loader callback, so results arrive in call().
            contactSearchLoader = new ContactSearchLoader(getAbstractActivity(), this);
        }
            
        // contact searches get section buttons above the list and the local phone book
        if (filter != null && (filter.equals(SearchController.SearchFilter.CONTACTS_SEARCH) ||
                filter.equals(SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER))) {

			// A vertical wrapper puts the button row above the base list view and is returned
			// instead of it.
			LinearLayout fragmentContent = new LinearLayout(getContext());
            fragmentContent.setOrientation(LinearLayout.VERTICAL);

            LinearLayout mainView = new LinearLayout(getContext());
            mainView.setOrientation(LinearLayout.HORIZONTAL);
            // The buttons must exist before createButtonListener, which walks the array to attach
            // listeners.
            buttons = createAndAddButtonsToView(mainView);
            createButtonListener();
            fragmentContent.addView(mainView);
            fragmentContent.addView(view);

            // The local group must exist before restart clears it and before loader results are
            // written into it.
            addLocalPhoneBook();
            restart();

            if (listComponent != null) {
                listComponent.addOnScrollListener(createScroller());
            } else {
                LOG.error("ContactSearchFragment.onCreateView: listComponent is null.");
            }

            // Only the blind-transfer search gets the numpad button for entering a number by hand.
            if (filter.equals(SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER)) {
                setFabVisible();
            }

            return fragmentContent;
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }
    }

    /**
     * Builds the local phone book group, inserts it at position 1 when the list already holds more
     * than one group and appends it otherwise, then shows a loading row until the first results
     * arrive.
     */
    private void addLocalPhoneBook() {
        AsnClientContentGroup localContentGroup = new AsnClientContentGroup();
        localContentGroup.setU8sName("IDS_LOCAL_PHONEBOOK");
        localContentGroup.setU8sID("IDS_LOCAL_PHONEBOOK");

        cluster.setU8sID("IDS_LOCAL_PHONEBOOK");

        // getCurrentItems returns the list unchanged, so this group shows every wrapper it is
        // given.
        localGroup = new ContactGroup(cluster, localContentGroup) {
            @Override
            protected List<ContactWrapper> getCurrentItems(@Nonnull List<ContactWrapper> items) {
                return items;
            }
        };

        if (groupContactController != null) {
            if (groupContactController.getGroupContactLists().size() > 1) {
                groupContactController.getGroupContactLists().add(1, localGroup);
            } else {
                groupContactController.getGroupContactLists().add(localGroup);
            }
        } else {
            LOG.error("ContactSearchFragment.addLocalPhoneBook: groupContactController is null.");
        }

        // Placeholder row; both restart and call() clear the group before refilling it.
        localGroup.add(new ContactWrapper(Localization.localize(R.string.IDS_LOADING)));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        createSearchMenu(menu, inflater, R.menu.search_menu);
    }

    /**
     * Each time the menu is created, the query is reset and an empty search is scheduled before
     * the search field is set up.
     */
    protected void createSearchMenu(@Nonnull Menu mainMenu, @Nonnull MenuInflater inflater, int menuLayout) {
        triggerInitialSearch();

        this.mainMenu = mainMenu;
        // Clearing first leaves only the items from menuLayout in the menu.
        this.mainMenu.clear();
        inflater.inflate(menuLayout, this.mainMenu);
        if (getFragmentActivity() != null) {
            SearchManager searchManager = (SearchManager) getFragmentActivity().getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchItem = mainMenu.findItem(R.id.search_input);
            if (searchItem != null) {
                final SearchView searchView = (SearchView) searchItem.getActionView();
                if (searchView != null && searchManager != null) {
                    SearchViewUtils searchViewUtils = new SearchViewUtils(searchView);
                    searchViewUtils.setHintWithDefaultColor(R.string.IDS_ENTER_SEARCH_TERM, getFragmentActivity());
                    searchViewUtils.changeCursorColor();
                    // Expands the search field at once instead of showing only the action icon.
                    searchView.onActionViewExpanded();
                    searchView.setOnQueryTextListener(this);
                    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            searchView.onActionViewExpanded();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Collapsing the search field leaves the fragment by calling back().
                            ContactSearchFragment.this.back();
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * newEvent is set to true, so the first delayed run only reschedules and clears the flag; the
     * next run, if no text arrives meanwhile, searches with the empty string.
     */
    private void triggerInitialSearch() {
        inputText = "";
        newEvent = true;
        triggerChangeDetection();
    }

    private void setFabVisible() {
        if (getAbstractActivity() != null) {
            getAbstractActivity().setFab(ContactSearchFragment.this, R.drawable.numeric_keypad2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a default line the tap does nothing.
                    if (ProcallApp.getInstance().getCtiManager().getDefaultLine() != null) {
                        //Open Numpad Dialog
                        Intent intent = new Intent(getAbstractActivity(), NumpadActivity.class);
                        intent.putExtra("titleString", Localization.localize(R.string.IDS_CALL_REDIRECT));
                        startActivityForResult(intent, 1002);
                    }
                }
            });
            setFabVisibility(true);
        }

    }

    @Override
    public boolean onQueryTextSubmit(@Nullable String query) {
        if (getFragmentActivity() != null) {
            UIHelper.hideKeyBoard(getFragmentActivity());
        }
        return false;
    }

    /**
     * Sends the search to the database if there was no input since search_request_delay.
     */
    private void triggerChangeDetection() {

        // Example: "a" is typed, so typing becomes true and one task is scheduled. "b" follows
        // inside the delay and only sets newEvent. The task sees newEvent, reschedules, then
        // clears it. The next run finds no new input and searches "ab". The clear at the end runs
        // after the reschedule call, so the new run sees false unless another keystroke set the
        // flag again.
        UIThread.runDelayed(() -> {
            if (!newEvent && groupContactController != null) {
                ((SearchController) groupContactController).setFilterString(inputText);
                if (getAbstractActivity() != null) {
                    // The loader reruns only once permission is granted; if it is refused, the
                    // controller keeps the new filter string but local results are not reloaded.
                    getAbstractActivity().requestContactPermission(allowed -> {
                        if (allowed != null && allowed) {
                            restart();
                        } else {
                            LOG.warn("No permission granted for contacts.");
                        }
                    });
                }
                // Resetting typing lets the next keystroke start a new scheduling chain.
                typing = false;
            } else {
                triggerChangeDetection();
            }
            newEvent = false;
        }, SEARCH_REQUEST_DELAY);
    }

    @Override
    public boolean onQueryTextChange(@Nonnull String newText) {
        inputText = newText;

        if (buttons != null) {
            // A text change highlights the first button, in step with the scroll to the start of
            // section 0 below.
            changeButtonColor(buttons[0]);
        }

        newEvent = true;
        // Only the first keystroke of a burst scrolls and schedules; later ones just set newEvent,
        // which keeps the running chain waiting.
        if (!typing && listComponent != null && adapter != null) {
            listComponent.scrollToPosition(adapter.translateStartIndex(0));
            typing = true;
            triggerChangeDetection();
            // This keystroke started the chain, so its own flag is cleared; otherwise the first
            // delayed run would wait one more interval for nothing.
            newEvent = false;
        }
        return false;
    }

    /**
     * Posted to the UI thread: old results and the loading row are dropped, then the loader
     * reloads with the current inputText.
     */
    private void restart() {
        //clear local phone book and reload it
        UIThread.run(() -> {
            if (localGroup != null) {
                localGroup.clear();
            }
            if (contactSearchLoader != null) {
                contactSearchLoader.restart(inputText);
            }
        });
    }

    @Nullable
    @Override
    protected AbstractGroupContactController createController(@Nonnull ObservableList<ContactGroup> contactGroups) {
        // Without a filter no controller is made, which is why the other methods check
        // groupContactController for null.
        if (filter != null) {
        	return new SearchController(ProcallApp.getInstance().getContactManager(), ProcallApp.getInstance().getChatManager(), contactGroups, filter);
        }
        return null;
    }
    
    /**
     * Returns the controller's filter string, which can lag behind inputText until the delayed
     * task has run.
     */
    @Nullable
    protected String getFilterString() {
    	if (groupContactController != null) {
    		return ((SearchController) groupContactController).getFilterString();
    	}
    	return null;
    }


    @Override
    public void call(@Nullable List<ContactWrapper> contactWrappers) {
        // A null result leaves the current content of the local group as it is.
        if (contactWrappers == null) {
            return;
        }

        if (filter != null && (filter.equals(SearchController.SearchFilter.CONTACTS_SEARCH) ||
                filter.equals(SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER))) {

            // Sorts the given list in place, ignoring case; a null entry compares as "", so null,
            // "bob", "Alice" becomes null, "Alice", "bob".
            Collections.sort(contactWrappers, (o1, o2) -> ((o1 != null) ? o1.getDisplayName() : "").compareToIgnoreCase(((o2 != null) ? o2.getDisplayName() : "")));

            // The group is changed on the UI thread, but the sort above runs on whatever thread
            // calls back.
            UIThread.run(() -> {
                if (localGroup != null) {
                    localGroup.clear();
                    if (localGroup.getAsnClientContentGroup() != null && groupContactController != null) {
                        // The content group gets the controller's filtered list items, and the
                        // group gets the wrappers themselves.
                        localGroup.getAsnClientContentGroup()
                                .setListItems(((SearchController) groupContactController).toFilteredListItems(contactWrappers));
                        localGroup.apply(contactWrappers);

                        // Writes the group back into position 1, the slot addLocalPhoneBook gave
                        // it.
                        groupContactController.getGroupContactLists()
                                .set(1, localGroup);
                    }
                }
            });
        }
    }

    @Override
    @Nonnull
    protected ContactViewItemAdapter<ContactWrapper> newContactViewItemAdapter(
            @Nonnull List<ContactWrapper> contactWrappers) {

        // Search rows use the adapter below, which adds the company line and a loading text.
        return new ContactSearchViewItemAdapter(contactWrappers);
    }

    @Override
    @Nonnull
    protected String getNoDataText() {
        return "";
    }

    @Override
    protected boolean showRecentContacts() {
        return false;
    }

    /**
     * Row adapter adding a company subline for real contacts and a loading label for rows that
     * have no wrapper yet.
     */
    protected class ContactSearchViewItemAdapter extends ContactViewItemAdapter<ContactWrapper> {

        ContactSearchViewItemAdapter(@Nonnull List<ContactWrapper> contactWrappers) {
            super(contactWrappers);
        }

        @Override
        @Nonnull
        protected ContactWrapper dummyObject() {
            return new ContactWrapper();
        }

        @Override
        public void setDataObject(@Nonnull View view, @Nullable ContactWrapper contactWrapper, @Nullable ContactWrapper previousContactWrapper) {
            super.setDataObject(view, contactWrapper, previousContactWrapper);

            // Wrappers without a contact, such as the text-only loading placeholder, keep whatever
            // the base class rendered.
            if (contactWrapper != null && contactWrapper.getContact() != null) {
                TextView sublineText = view.findViewById(com.panasonic.ucpro2.R.id.sublineText);
                if (sublineText != null) {
                    sublineText.setText(contactWrapper.getContact().getU8sCompany());
                }
            } else if (contactWrapper == null) {
                TextView contactName = view.findViewById(com.panasonic.ucpro2.R.id.contactName);
                if (contactName != null) {
                    contactName.setText(Localization.localize(R.string.IDS_LOADING));
                }
            }
        }
    }

    @Nonnull
    private Button[] createAndAddButtonsToView(@Nonnull ViewGroup mainView) {
        // Four buttons, one per section, with button 0 highlighted at the start to match the top
        // of the list.
        int amountButtons = 4;

        Button[] buttonList = new Button[amountButtons];

        buttonList[0] = createButton(Localization.localize(R.string.IDS_GROUPMYACTIVECONTACTS));
        buttonList[1] = createButton(Localization.localize(R.string.IDS_DATASOURCE_SMARTPHONE));
        buttonList[2] = createButton(Localization.localize(R.string.IDS_OEM_PN_CTICLIENT_SHORT));
        buttonList[3] = createButton(Localization.localize(R.string.IDS_OEM_PN_METADIRECTORY_SHORT));

        buttonList[0].setTextColor(Constants.WHITE.getDefaultColor());
        buttonList[0].setBackgroundColor(Constants.TINT.getDefaultColor());

        for (int i = 0; i < amountButtons; i++) {
            // Each button is given a quarter of the screen width and 7% of its height, for example
            // 270 by 134 pixels on a 1080 by 1920 screen.
            mainView.addView(buttonList[i], (int) (UIHelper.getScreenWidth(getAbstractActivity()) * 0.25) , (int) (UIHelper.getScreenHeight(getAbstractActivity()) * 0.07));
        }

        return buttonList;
    }

    /**
     * Stops any fling first so it cannot carry the list past the target, puts the start of section
     * position at the top with no offset, then highlights the clicked button.
     */
    private View.OnClickListener createButtonListener(int position) {
        return v -> {
            if (listComponent != null && adapter != null) {
                listComponent.stopScroll();
                listComponent.scrollToPositionWithOffset(adapter.translateStartIndex(position), 0);
            } else {
                LOG.error("ContactSearchFragment.createButtonListener: listComponent is null.");
            }
            changeButtonColor((Button) v);
        };
    }

    @Nonnull
    protected Button createButton(@Nonnull String buttonText) {
        Button button = new Button(getContext());
        button.setText(buttonText);
        button.setTextSize(10);
        button.setAlpha(0.75f);
        button.setBackgroundColor(Constants.WHITE.getDefaultColor());
        button.setSingleLine(true);
        button.setPadding(0, 0, 0, 0);
        // On every layout change this replaces the pixel size given in addView with match-parent
        // width, wrap-content height, weight 0.25 and margins of 5 pixels.
        button.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
            layoutParams.setMargins(5,5,5,5);
            button.setLayoutParams(layoutParams);
        });
        return button;
    }

    private void createButtonListener() {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setOnClickListener(createButtonListener(i));
            }
        }
    }

    /**
     * Highlights only the button identical to btnSelected; a null argument turns all of them back
     * to white.
     */
    private void changeButtonColor(@Nullable Button btnSelected) {
        if (buttons != null) {
            for(Button button :  buttons) {
                if (button.equals(btnSelected)) {
                    button.setTextColor(Constants.WHITE.getDefaultColor());
                    button.setBackgroundColor(Constants.TINT.getDefaultColor());
                } else {
                    button.setTextColor(Constants.BLACK.getDefaultColor());
                    button.setBackgroundColor(Constants.WHITE.getDefaultColor());
                }
            }
        }
    }

    @Nonnull
    private RecyclerView.OnScrollListener createScroller() {
        return new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@Nonnull RecyclerView recyclerView, int dx, int dy) {
                if (adapter != null && listComponent != null) {
                    List<SectionedListAdapter.Section> sectionList = adapter.getSections();
                    // Highlighting is skipped until exactly four sections exist, since each button
                    // index needs its own section.
                    if (sectionList != null && sectionList.size() == 4) {
                        int maxCount = adapter.translateStartIndex(0);
                        int buttonOneCount = adapter.translateStartIndex(1);
                        int buttonTwoCount = adapter.translateStartIndex(2);
                        int buttonThreeCount = adapter.translateStartIndex(3);

                        int firstPosition = listComponent.findFirstVisibleItemPosition();
                        if (buttons != null) {
                            if (maxCount <= firstPosition && buttonOneCount > firstPosition)  {
                                changeButtonColor(buttons[0]);
                            } else if (buttonOneCount <= firstPosition && buttonTwoCount > firstPosition) {
                                changeButtonColor(buttons[1]);
                            } else if (buttonTwoCount <= firstPosition && buttonThreeCount > firstPosition) {
                                changeButtonColor(buttons[2]);
                            } else if (buttonThreeCount <= firstPosition) {
                                changeButtonColor(buttons[3]);
                            }
                        }

                    } else {
                        LOG.error("All of the lists are not loaded yet: " + (sectionList != null ? sectionList.size() : 0));
                    }
                } else {
                    LOG.error("ContactSearchFragment.onScrolled: adapter is null. Or listComponent is null.");
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        };
    }
}
