/*
 * Shows a contact search screen with five tab pages in a ViewPager2, labeled through
 * TabLayoutMediator, and a SearchView in the toolbar menu. Typing in the SearchView and switching
 * tabs both lead to viewModel.search. Each call passes the latest query text and the source picked
 * by the selected tab, so the two listeners share currentSearchString and _searchInThisSource. The
 * SEARCH_FILTER argument decides whether the activity's floating button is hidden or turned into a
 * keypad button that opens NumpadActivity. The view model is scoped to the host activity, so it
 * outlives this fragment's view.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.chat.SearchViewUtils
import com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs.ContactSearchViewModel
import com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs.SearchInThisSource
import com.evvenex.apps.android.procallmobileng.component.line.NumpadActivity
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.apps.android.procallmobileng.utils.UIHelper
import com.evvenex.procallclient.controller.SearchController
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ContactSearchFragmentMaterialDesign : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Created in onViewCreated, so it must not be read before the view exists.
     */
    private lateinit var contacSearchTabAdapter: ContactSearchTabAdapter
    /**
     * Holds the last text from onQueryTextChange, so that a tab switch can search again with the
     * same text.
     */
    private var currentSearchString: String = ""
    private val viewModel: ContactSearchViewModel by activityViewModels()
    /**
     * Holds the source for the selected tab. It starts as ALL, is set on page selection and is
     * read on each query change.
     */
    var _searchInThisSource: SearchInThisSource = SearchInThisSource.ALL

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.contact_search_materialdesign, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this, onCreateOptionsMenu is never called and no search field appears.
        setHasOptionsMenu(true)

        contacSearchTabAdapter = ContactSearchTabAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.pager).adapter = contacSearchTabAdapter

        // The pager's adapter is set just above; attach() throws if the ViewPager2 has no adapter
        // yet.
        TabLayoutMediator(
            requireView().findViewById(R.id.tab_layout),
            requireView().findViewById(R.id.pager),
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    tab.text = getTextForTabPosition(position)
                }
            }
        ).attach()

        requireView().findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // getByValue can return null for a position it doesn't map, and then the search
                // falls back to ALL.
                _searchInThisSource = (SearchInThisSource.getByValue(requireView().findViewById<ViewPager2>(R.id.pager).currentItem) ?: SearchInThisSource.ALL)
                viewModel.search(currentSearchString, _searchInThisSource)
            }
        })

        // If the argument is missing or is not a SearchFilter, this is null and the floating
        // button is left as it is.
        val filter = arguments?.getSerializable("SEARCH_FILTER") as? SearchController.SearchFilter
        if (filter != null) {
            when (filter) {
                SearchController.SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH, SearchController.SearchFilter.CONTACTS_SEARCH, SearchController.SearchFilter.CHAT_SEARCH, SearchController.SearchFilter.GROUP_CHAT_CONTACTS_SEARCH, SearchController.SearchFilter.ONE2ONE_CHAT_CONTACTS_SEARCH -> requireActivity().findViewById<FloatingActionButton>(com.panasonic.ucpro2.R.id.fab).visibility =
                    View.GONE
                // Only this filter makes the floating button a keypad launcher; filters not listed
                // leave it unchanged.
                SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER-> {
                    setFabVisible()
                }
                else -> {}
            }
        }
    }

    /**
     * Maps a pager position to a localized tab label through SearchInThisSource. Any source not
     * listed gets the favourites label.
     */
    private fun getTextForTabPosition(position: Int): CharSequence {
        return when(SearchInThisSource.getByValue(position)) {
            SearchInThisSource.ALL -> Localization.localize(R.string.IDS_ALL)
            SearchInThisSource.FAVOURITES -> Localization.localize(R.string.IDS_GROUPMYACTIVECONTACTS)
            SearchInThisSource.LOCAL_PHONEBOOK -> Localization.localize(R.string.IDS_DATASOURCE_SMARTPHONE)
            SearchInThisSource.PROCALL -> Localization.localize(R.string.IDS_OEM_PN_CTICLIENT_SHORT)
            SearchInThisSource.METADIRECTORY -> Localization.localize(R.string.IDS_OEM_PN_METADIRECTORY_SHORT)
            else -> Localization.localize(R.string.IDS_GROUPMYACTIVECONTACTS)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)

        // The safe cast yields null if the action view is not a SearchView, and then every later
        // searchView call is skipped.
        val searchView = menu.findItem(R.id.search_input).actionView as? SearchView
        menu.findItem(R.id.search_input)?.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
        )

        val searchManager =
            activity?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
        // Both lookups are null-safe, so a missing activity or search service passes null
        // searchable info instead of failing.
        searchView?.setSearchableInfo(searchManager?.getSearchableInfo(activity?.componentName))

        // The query listener is only registered when a context is attached; without one, typing
        // never reaches the view model.
        this.context?.let { context ->
            val searchViewUtils = searchView?.let { SearchViewUtils(it) }
            searchViewUtils?.setHintWithDefaultColor(R.string.IDS_ENTER_SEARCH_TERM, context)
            searchViewUtils?.changeCursorColor()
            searchView?.setOnQueryTextListener(this)
        }

        // Expands the field at once so the user can type without tapping the search icon first.
        menu.findItem(R.id.search_input)?.expandActionView()
    }

    /**
     * Returns true without further action, since the search already ran on each text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = true

    /**
     * Each edit stores the text and searches the current tab's source. A null text returns false
     * and leaves the stored text unchanged.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        newText?.let {
            currentSearchString = it
            viewModel.search(it, _searchInThisSource)
        } ?: return false
        return true
    }

    /**
     * Reuses the activity's floating button as a keypad button, replacing its icon, tint, click
     * action and visibility.
     */
    private fun setFabVisible() {
        val fab = requireActivity().findViewById<FloatingActionButton>(com.panasonic.ucpro2.R.id.fab)
        fab.setImageResource(R.drawable.numeric_keypad2)
        // SRC_IN paints the icon's opaque pixels white and keeps its shape.
        fab.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.SRC_IN);

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val proCallApp = ProcallApp.getInstance()
                val pcManager = proCallApp.ctiManager
                val line = pcManager.defaultLine
                // With no default line, the click does nothing.
                if (line != null) {
                    UIHelper.hideKeyBoard(requireActivity())
                    val extras = Intent(
                        requireActivity(),
                        NumpadActivity::class.java
                    )
                    extras.putExtra(
                        "titleString",
                        Localization.localize(R.string.IDS_CALL_REDIRECT)
                    )
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult with this request code.
                    startActivityForResult(
                        extras,
                        1002
                    )
                }
            }
        })

        fab.visibility = View.VISIBLE
    }

}
