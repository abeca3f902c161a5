/*
 * Shows presence profiles in a RecyclerView, one row per profile with its display name and a state
 * image. Taps on a row or on its information button go to one OnItemClicked listener as the bound
 * position plus a flag that tells the two apart.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.presence

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper

/**
 * The adapter keeps the list it is given, not a copy, so the owner can edit that list and then
 * call a notify method to refresh the rows.
 */
class AdapterForCustomPresences(val items: ArrayList<PresenceProfileWrapper>, val context: Context?) : RecyclerView.Adapter<ViewHolder>() {
    private var onClick: OnItemClicked? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.custom_presence_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val persistenceManager = ProcallApp.getInstance().getPersistenceManager()

        // Runs on every bind, before the name and image are read, so a row scrolled back into view
        // calls it again.
        item.tryToGetTheForwardProfile(persistenceManager)

        holder.tvCustomPresenceName?.text = item.displayName
        holder.itemRow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With no listener registered through setOnClick, a tap does nothing.
                if (onClick != null) {
                    onClick!!.onItemClick(position, false)
                }
            }
        })

        holder.informationBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (onClick != null) {
                    onClick!!.onItemClick(position, true)
                }
            }
        })

        holder.presenceStateImage.setImageResource(Images.getImageForPresenceState(item.absentState))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnClick(onClick: OnItemClicked?) {
        this.onClick = onClick
    }

    interface OnItemClicked {
        fun onItemClick(position: Int, showPresenceInformation: Boolean)
    }

}
