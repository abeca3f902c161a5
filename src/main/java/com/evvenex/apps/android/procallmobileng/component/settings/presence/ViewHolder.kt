/*
 * Holds one presence row's views, found once when the holder is made; only the custom presence
 * name may be missing from the layout.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.presence

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.R

class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val tvCustomPresenceName: TextView? = v.findViewById(R.id.tvCustomPresenceName)
    val itemRow: View = v.findViewById(R.id.itemRow)
    val informationBtn: View = v.findViewById(R.id.informationBtn)
    val presenceStateImage: ImageView = v.findViewById(R.id.presenceStateImage)
}
