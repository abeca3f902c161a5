/*
 * Shows contact search results as one flat list by laying the map's lists end to end: key 0, then
 * keys 1, 2 and 3. setData swaps in a new map and redraws everything. The item count and each bind
 * walk the same map, and each row gets a label for the group its position falls in.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper

class ContactSearchRecyclerViewAdapter(val context: Context, var showContactGroup: Boolean) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Starts with one empty group, so the count is zero until setData is first called.
     */
    var items: Map<Int, List<ContactWrapper>> = mapOf(0 to emptyList())

    override fun getItemCount(): Int {
        // Sums the sizes of every list in the map.
        var count = 0
        items.forEach { _, value ->
            count += value.size
        }
        return count
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.contact_listitem_material, parent, false)
        return ViewHolder(view, context)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Running totals mark where each group ends, and a missing key adds zero. Example: sizes
        // 2, 3, 1 and 4 give ends 2, 5, 6 and 10, so position 5 binds item 0 of key 2 with the
        // smartphone label.
        val favoritesSize = items[0]?.size ?: 0
        val procallSize = favoritesSize + (items[1]?.size ?: 0)
        val localPhoneBookSize = procallSize + (items[2]?.size ?: 0)
        val metaDirectorySize = localPhoneBookSize + (items[3]?.size ?: 0)

        if (position < favoritesSize) {
            holder.bind(items[0]?.get(position), R.string.IDS_GROUPMYACTIVECONTACTS, showContactGroup)
        } else if (position < procallSize && position >= favoritesSize) {
            holder.bind(items[1]?.get(position - favoritesSize), R.string.IDS_OEM_PN_CTICLIENT_SHORT, showContactGroup)
        } else if (position < localPhoneBookSize && position >= procallSize) {
            holder.bind(items[2]?.get(position - procallSize), R.string.IDS_DATASOURCE_SMARTPHONE, showContactGroup)
        } else if (position < metaDirectorySize) {
            holder.bind(items[3]?.get(position - localPhoneBookSize), R.string.IDS_OEM_PN_METADIRECTORY_SHORT, showContactGroup)
        }
    }

    fun setData(newData: Map<Int, List<ContactWrapper>>) {
        items = newData
        // Any new map redraws the whole list, because no item-level difference is computed.
        this.notifyDataSetChanged()
    }
}
