/*
 * Shows the contact search results for one tab as a list. The view is inflated from its layout.
 * onViewCreated then builds the adapter, wires up the list and subscribes to the search result of
 * a view model that the activity shares. Each result map is handed to the adapter, and a
 * no-results label appears when the adapter then holds no items.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import kotlinx.android.synthetic.main.contact_search_tab.*

class ContactSearchTabFragment : Fragment() {
    // Scoped to the activity, so every tab fragment in it observes the same search result.
    private val viewModel by activityViewModels<ContactSearchViewModel>()
    private lateinit var recyclerViewAdapter: ContactSearchRecyclerViewAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.contact_search_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // False when there are no arguments or the key is missing.
        val showContactSearchInformation = arguments?.takeIf { it.containsKey("SHOW_GROUP_INFORMATION") }?.getBoolean("SHOW_GROUP_INFORMATION") ?: false
        recyclerViewAdapter = ContactSearchRecyclerViewAdapter(requireContext(), showContactSearchInformation)
        recyclerViewContactSearch.layoutManager = LinearLayoutManager(context)
        recyclerViewContactSearch.adapter=recyclerViewAdapter

        // Tied to the view lifecycle, so updates stop once the view is destroyed; a null result is
        // ignored and the list stays as it was.
        viewModel.resultOfContactSearch.observe(viewLifecycleOwner){it: Map<Int, List<ContactWrapper>>? ->
            if (it != null)
            {
                recyclerViewAdapter.setData(it)
                noSearchResults.visibility = if (recyclerViewAdapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        }

        // Registers the view model as an observer of the fragment lifecycle on each view creation.
        lifecycle.addObserver(viewModel)
    }
}
