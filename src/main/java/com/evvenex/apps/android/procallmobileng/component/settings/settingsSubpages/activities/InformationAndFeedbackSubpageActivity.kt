/*
 * Builds a settings subpage as one list section whose rows open the certificate overview, the
 * license web view, version info and data usage, send a problem report, or start the Play Store
 * rating flow. onCreate fills the inherited adapter, then passes it to a superclass helper that
 * puts the list on screen. The anonymous ListItemAdapter asks an
 * AvailableSettingEntriesForThisVersion object for the row count, each row's view type and each
 * row's item. setDataObject then binds an icon, a label and click handlers to each row. The
 * feedback row also counts stored exceptions on a background coroutine and adds a red count badge
 * on the UI thread.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.evvenex.apps.android.procallmobileng.Constants
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter
import com.evvenex.apps.android.procallmobileng.component.settings.WebViewActivity
import com.evvenex.apps.android.procallmobileng.component.settings.certificate.CertificateOverviewActivity
import com.evvenex.apps.android.procallmobileng.component.settings.datausage.DataUsageActivity
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.AvailableSettingEntriesForThisVersion
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.InfoAndFeedbackListItem
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.Subpage
import com.evvenex.apps.android.procallmobileng.component.settings.version.VersionActivity
import com.evvenex.apps.android.procallmobileng.component.userFeedback.PlayStoreFeedback
import com.evvenex.apps.android.procallmobileng.db.ExceptionDBHelper
import com.evvenex.apps.android.procallmobileng.utils.Communication
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.LogUtils
import com.evvenex.apps.android.procallmobileng.utils.UIThread

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InformationAndFeedbackSubpageActivity: SettingSubpageSuperclass()
{
    /**
     * The section has to be added to the adapter before the adapter is passed on. If the inherited
     * adapter is null, both steps are skipped and no list is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        createRecyclerViewAdapter()
        adapter?.let { createListComponentForThisAdapterAndAddToView(it, this) }
    }

    /**
     * Adds this subpage's single section to the inherited adapter. The entries shown depend on
     * what AvailableSettingEntriesForThisVersion reports for InfoAndFeedbackSubpage, so they can
     * vary with the build.
     */
    override fun createRecyclerViewAdapter()
    {
        val thisSubpage: Subpage = Subpage.InfoAndFeedbackSubpage
        val availableSettingEntriesForThisSubpage = AvailableSettingEntriesForThisVersion(thisSubpage)

        // The value is 10 when material design is enabled and 30 otherwise. It is passed to
        // addSection as the section margin.
        val margin: Int = when
        {
            FeatureUtils.isMaterialDesignEnabled() -> 10
            else -> 30
        }
        // This call does nothing when adapter is null. The anonymous adapter reads all of its
        // positions from availableSettingEntriesForThisSubpage, which this closure captures.
        adapter?.addSection("IDS_EINSTELLUNGEN", false, margin, object : ListItemAdapter<InfoAndFeedbackListItem>()
        {
            // The view type comes from the entry at this position, and getView later picks a
            // layout from that value.
            override fun getItemViewType(position: Int): Int {
                return availableSettingEntriesForThisSubpage.getItemAtPosition(position).viewType
            }

            override fun getView(parent: ViewGroup, viewType: Int): View
            {
                // With material design enabled, every view type gets the same layout. Otherwise
                // view type 20 gets the switch layout and every other type gets the
                // text-left/text-right layout. Inflating with a null root means the parent's
                // layout params are not applied to the layout's root.
                val view: View = when (viewType) {
                    20 ->
                    {
                        val layoutResourceFile = if (FeatureUtils.isMaterialDesignEnabled()) R.layout.list_item_material_design else R.layout.listitem_switch
                        LayoutInflater.from(parent.context).inflate(layoutResourceFile, null)
                    }
                    else ->
                    {
                        val layoutResourceFile = if (FeatureUtils.isMaterialDesignEnabled()) R.layout.list_item_material_design else R.layout.listitem_textleft_textright
                        LayoutInflater.from(parent.context).inflate(layoutResourceFile, null)
                    }
                }
                return view
            }

            // The row count equals the number of entries that
            // AvailableSettingEntriesForThisVersion reports.
            override fun getCount(): Int = availableSettingEntriesForThisSubpage.countOfItems

            override fun getItem(position: Int): InfoAndFeedbackListItem?
            {
                val item = availableSettingEntriesForThisSubpage.getItemAtPosition(position)
                // The safe cast returns null for any entry that is not an InfoAndFeedbackListItem.
                // setDataObject then returns early and leaves that row unbound.
                return item as? InfoAndFeedbackListItem
            }

            override fun setDataObject(listView: View?, item: InfoAndFeedbackListItem?, previousItem: InfoAndFeedbackListItem?)
            {
                val tvLeft = listView?.findViewById(R.id.text) as? TextView
                val tvRight = listView?.findViewById(R.id.textRight) as? TextView

                // The view IDs change roles between layouts. In the material design layout the
                // icon is selectedImage and the hint is image. In the classic layout the icon is
                // image and the hint is hint.
                val image = listView?.findViewById(when (FeatureUtils.isMaterialDesignEnabled())
                {
                    true -> R.id.selectedImage
                    false -> R.id.image
                })
                     as? ImageView

                val hintView = listView?.findViewById(when (FeatureUtils.isMaterialDesignEnabled())
                {
                    true -> R.id.image
                    false -> R.id.hint
                })
                     as? ImageView

                // Binding is all or nothing. If the layout lacks any of the four views, or the
                // item is null, the row keeps whatever it showed before.
                if (listView == null || tvLeft == null || tvRight == null || image == null || hintView == null || item == null)
                {
                    return
                }

                when(item)
                {
                    // Each branch follows the same pattern. The tinted icon is shown and the left
                    // label is set. The right text is hidden with GONE, which frees its space. The
                    // hint is hidden with INVISIBLE, which keeps its space. setOnClickListener
                    // replaces any listener set earlier.
                    InfoAndFeedbackListItem.CERTIFICATE ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.lock, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_CERTIFICATE)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            val intent = Intent(this@InformationAndFeedbackSubpageActivity, CertificateOverviewActivity::class.java)
                            startActivity(intent)
                        }
                    }

                    InfoAndFeedbackListItem.LICENSE ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.codes_of_law, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_SETTINGS_LICENSE)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            // WebViewActivity is started without extras, so what it shows is
                            // decided inside that activity.
                            val intent = Intent(this@InformationAndFeedbackSubpageActivity, WebViewActivity::class.java)
                            startActivity(intent)
                        }
                    }

                    InfoAndFeedbackListItem.SERVER_VERSION ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.information, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_VERSION_INFO)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            val intent = Intent(this@InformationAndFeedbackSubpageActivity, VersionActivity::class.java)
                            startActivity(intent)
                        }
                    }

                    InfoAndFeedbackListItem.DATA_USAGE ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.data, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_DATA_USAGE)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            val intent = Intent(this@InformationAndFeedbackSubpageActivity, DataUsageActivity::class.java)
                            startActivity(intent)
                        }
                    }

                    // This is the only branch that also sets a long-click listener and does
                    // background work, which adds the exception badge.
                    InfoAndFeedbackListItem.FEEDBACK ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.feedback, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_FEEDBACK)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            // A tap and a long press both send a problem report with an empty
                            // string and true. They differ only in the argument passed to
                            // LogUtils.zipLogs: true here, false on long press. The logs are
                            // zipped on the calling thread before the report is sent.
                            Communication.sendProblemReport(this@InformationAndFeedbackSubpageActivity, "", true, LogUtils.zipLogs(true))
                        }

                        listView.setOnLongClickListener()
                        {
                            // This lambda's last expression is its return value, so the result of
                            // sendProblemReport decides whether the long press counts as consumed.
                            Communication.sendProblemReport(this@InformationAndFeedbackSubpageActivity, "", true, LogUtils.zipLogs(false))
                        }

                        // Show the number of stored exceptions as a badge next to the feedback entry
                        GlobalScope.launch()
                        {
                            // The database count runs inside the coroutine, off the main thread.
                            val numOfExceptionsInLogs = ExceptionDBHelper().getNumOfEntries()
                            // The view changes below have to run on the UI thread, so the count is
                            // carried back through UIThread.run.
                            UIThread.run()
                            {
                                val bottomRightContainer = listView.findViewById(R.id.bottomRightContainer) as? LinearLayout
                                // Clearing the container first stops repeated binds from stacking
                                // badges. With zero exceptions the container is only emptied and
                                // its visibility is left as it was.
                                bottomRightContainer?.removeAllViews()

                                if (numOfExceptionsInLogs > 0)
                                {
                                    // This looks up the same text view as tvLeft, and the label
                                    // turns bold only when exceptions are stored.
                                    val textView = listView.findViewById(R.id.text) as? TextView
                                    textView?.setTypeface(null, Typeface.BOLD)

                                    val layout = listView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                                    val relativeLayout = layout?.inflate(R.layout.bubble, null) as? RelativeLayout
                                    // MULTIPLY tints the bubble background with the default color
                                    // of Constants.RED. If the inflater or the bubble layout is
                                    // missing, each null-safe step is skipped and no badge is
                                    // added.
                                    relativeLayout?.background?.setColorFilter(Constants.RED.defaultColor, PorterDuff.Mode.MULTIPLY)
                                    val view = relativeLayout?.findViewById(R.id.bubble_text) as? TextView
                                    // For example, 3 stored exceptions show as the text "3" inside
                                    // the bubble.
                                    view?.setText(numOfExceptionsInLogs.toString())

                                    bottomRightContainer?.addView(relativeLayout)

                                    // The container is made visible only on this path, which runs
                                    // only when at least one exception is stored.
                                    bottomRightContainer?.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    InfoAndFeedbackListItem.PLAYSTORE_RATING ->
                    {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.rating_star, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        tvLeft.setText(R.string.IDS_RATING_RATE_PROCALL)
                        tvRight.visibility = View.GONE
                        hintView.visibility = View.INVISIBLE

                        listView.setOnClickListener()
                        {
                            // The rating flow is handed entirely to PlayStoreFeedback, with this
                            // activity as its context.
                            PlayStoreFeedback.tryToShowGoogleRatingAPI(this@InformationAndFeedbackSubpageActivity)
                        }
                    }

                    else -> { }
                }
            }
        })
    }
}
