package com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.NamedTabFragment
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asnconnector.util.DateUtils
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

/** The journal tab: a section per day (newest first) from the JournalRepository; one row at a time shows its action menu. */
class JournalScreenFragment : NamedTabFragment(R.string.IDS_JOURNAL), JournalListRecyclerViewSection.OnItemClicked {
    private var repository: JournalRepository? = null
    private val adapter = SectionedRecyclerViewAdapter()
    private var recyclerView: RecyclerView? = null
    private var openActionMenuConnectionId: String? = null
    private var showOnlyUnread = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        recyclerView = list
        val journalRepository = JournalRepository()
        repository = journalRepository
        journalRepository.getjournalAndContactsLiveData().observe(viewLifecycleOwner) { days ->
            adapter.removeAllSections()
            days.entries.forEachIndexed { index, day ->
                val section = JournalSection(Localization.localize(DateUtils.prettyStringForDate(day.key)), day.value)
                adapter.addSection(JournalListRecyclerViewSection(section, activity, this, index == days.size - 1))
            }
            adapter.notifyDataSetChanged()
        }
        setHasOptionsMenu(true)
        return list
    }

    override fun onDestroyView() {
        repository?.onCleared()
        repository = null
        recyclerView = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.journal_screen_menu, menu)
        menu.findItem(R.id.journalShowOnlyUnread).isChecked = showOnlyUnread
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.journalShowOnlyUnread)
            return super.onOptionsItemSelected(item)
        showOnlyUnread = !showOnlyUnread
        item.isChecked = showOnlyUnread
        repository?.showOnlyChoosenEntries(showOnlyUnread)
        return true
    }

    /** Opens the row's menu (the row open before closes through notifyDataSetChangedAfterClosingActionMenu), or closes it when open. */
    override fun openJournalActionMenu(journalListRecyclerViewSection: JournalListRecyclerViewSection, journalListEntry: JournalDatabaseAndContactWrapper, lastListItemInLastSection: Boolean): String? {
        val previous = openActionMenuConnectionId
        val clicked = journalListEntry.journalDatabaseJournal.u8sConnectionID
        openActionMenuConnectionId = if (clicked == previous) null else clicked
        if (lastListItemInLastSection && openActionMenuConnectionId != null)
            recyclerView?.post { recyclerView?.smoothScrollToPosition(adapter.itemCount - 1) }
        return if (previous == null || openActionMenuConnectionId == null) openActionMenuConnectionId else previous
    }

    override fun notifyDataSetChangedAfterClosingActionMenu(journalListRecyclerViewSection: JournalListRecyclerViewSection) {
        adapter.notifyDataSetChanged()
    }

    override fun getUniqueConnectionIdOfCurrentOpenActionMenu(): String? = openActionMenuConnectionId
}
