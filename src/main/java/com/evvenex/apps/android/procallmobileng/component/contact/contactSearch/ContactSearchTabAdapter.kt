/*
 * Supplies the five search tab pages to ViewPager2. Each page is a new ContactSearchTabFragment
 * whose arguments say whether it shows group information.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs.ContactSearchTabFragment

class ContactSearchTabAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    /**
     * Holds only the most recently created page; each createFragment call overwrites it.
     */
    private lateinit var fragment: Fragment

    override fun getItemCount(): Int {
        return 5
    }

    override fun createFragment(position: Int): Fragment {
        fragment = ContactSearchTabFragment()
        fragment.arguments = Bundle().apply {
            // The flag is true only for position 0, the first tab.
            putBoolean(SHOW_GROUP_INFORMATION, position == 0)
        }
        return fragment
    }

    companion object {
        const val SHOW_GROUP_INFORMATION = "SHOW_GROUP_INFORMATION"
    }

}
