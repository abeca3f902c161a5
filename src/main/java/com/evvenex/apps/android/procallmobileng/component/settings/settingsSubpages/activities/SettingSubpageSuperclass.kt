/*
 * Base activity for settings subpages that show a single sectioned list. onCreate creates an empty
 * SectionedListAdapter. Subclasses implement createRecyclerViewAdapter and then call
 * createListComponentForThisAdapterAndAddToView to build the list and place it in the content
 * frame. refreshPresenceView redraws that list on the UI thread.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.activities

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.evvenex.apps.android.procallmobileng.Constants
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.UIHelper
import com.evvenex.apps.android.procallmobileng.utils.UIThread

abstract class SettingSubpageSuperclass : AbstractActivity() {
    private var listComponent: RecyclerViewComponent? = null
    var adapter: SectionedListAdapter? = null

    val ICON_COLOR: ColorStateList = Constants.DARK_GRAY8

    /**
     * Request codes that subclasses can use to start subpages for results and to tell the returned
     * results apart.
     */
    internal val PRESENCE_REQUEST_CODE = 1
    internal val NOTE_REQUEST_CODE = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = SectionedListAdapter()
    }

    //all necessary items needed for generating the view has to be set before !
    internal open fun createListComponentForThisAdapterAndAddToView(adapter: SectionedListAdapter, context: Context) {
        // The list component is created from the adapter as it is at this moment, which is why the
        // adapter's items must be filled in first.
        listComponent = UIHelper.createReusableItemList(adapter as ReusableViewItemAdapter<*>, context)

        if (!FeatureUtils.isMaterialDesignEnabled()) {
            // The divider decoration is added only when material design is off.
            listComponent?.addItemDecoration(adapter.getDividerDecoration(context, Constants.PADDING_M))
        }

        // The layout must contain content_frame. Calling this method again adds a second list and
        // replaces the stored reference.
        findViewById<FrameLayout>(R.id.content_frame).addView(
            listComponent as View
        )
    }

    internal open fun refreshPresenceView() {
        UIThread.run{
            // Does nothing until the list component has been created.
            listComponent?.notifyDataSetChanged(true)
        }
    }

    internal abstract fun createRecyclerViewAdapter()

    override fun putExtraArgs(fragmentArgs: Bundle?) {}

    /**
     * Returning null means this activity hosts no fragment. Its content is the list added to
     * content_frame.
     */
    override fun createFragment(): Fragment? = null
}
