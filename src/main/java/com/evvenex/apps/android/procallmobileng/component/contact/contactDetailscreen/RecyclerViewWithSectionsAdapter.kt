/*
 * Renders one section of a contact detail screen with a sectioned RecyclerView adapter, either as
 * a list of contact details or as a single navigation row. The constructor used decides the mode.
 * Given a ContactDetailSection, it shows one row per entry, with icons, subtitles and click
 * actions chosen by entry type. Given a SimpleSection, it shows one row whose tap opens
 * PermissionActivity or GroupActivity, passing the contact along. Tapping a detail either returns
 * the number to an activity that asked for a result, or hands the entry's action to Communication.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactDetailscreen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.contact.GroupActivity
import com.evvenex.apps.android.procallmobileng.component.contact.PermissionActivity
import com.evvenex.apps.android.procallmobileng.component.line.ChooseNumberResult
import com.evvenex.apps.android.procallmobileng.utils.Communication
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.StringUtils
import com.evvenex.procallclient.contact.ContactDetailSection
import com.evvenex.procallclient.contact.ContactDetailSection.ContactDetailSectionType
import com.evvenex.procallclient.contact.ContactWrapperDetail
import com.evvenex.procallclient.contact.ContactWrapperDetail.ContactWrapperDetailType

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.io.Serializable

/**
 * Both public constructors set exactly one of section and simpleSection, leaving the other null.
 * Every binding method branches on whether section is null.
 */
class RecyclerViewWithSectionsAdapter private constructor(internal val title: String, private val section: ContactDetailSection?, internal val abstractActivity : AbstractActivity?, internal val contactWrapper: ContactWrapper?, private val simpleSection : SimpleSection?) :
    StatelessSection(SectionParameters.builder().itemResourceId(R.layout.section_ex1_item).headerResourceId(R.layout.section_ex1_header).build()) {

    /**
     * @param contactWrapper
     *          using to pass serialised contact wrapper inside secondary activities
     */
    constructor(header: String, section: ContactDetailSection,
                abstractActivity : AbstractActivity?, contactWrapper: ContactWrapper?) : this(header, section, abstractActivity, contactWrapper, null)

    /**
     * Simple-section mode: the header text comes from simpleSection.header. With section null, the
     * section reports one row and binds it as a navigation row.
     */
    constructor(abstractActivity : AbstractActivity?, contactWrapper: ContactWrapper?, simpleSection : SimpleSection) : this(simpleSection.header, null, abstractActivity, contactWrapper, simpleSection)

    private var context: Context? = null
    /**
     * Gives one row per detail entry, so a section with 3 entries yields 3 rows. With no section
     * it gives exactly 1 row, the simple-section row. An empty entries list gives 0 rows.
     */
    override fun getContentItemsTotal(): Int {
        val contentItemsAmount = section?.entries?.size
        return if (contentItemsAmount != null) contentItemsAmount else 1

    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    /**
     * Holders are recycled, so buttons, the subtitle and the row click listener are reset first.
     * Otherwise a row could keep icons or actions from the row it showed before.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as? ItemViewHolder ?: return
        itemHolder.imageButton.visibility = View.GONE
        itemHolder.imageButton2.visibility = View.GONE
        itemHolder.subHeader.visibility = View.GONE
        itemHolder.rootView.setOnClickListener(null)

        if (null != section) {

            // Position is relative to this section, so it indexes the entries list directly.
            val detail = section.entries[position]

            val item = detail.value

            // Only entries flagged as phone numbers go through StringUtils.formatPhoneNumber;
            // other values are shown as stored.
            itemHolder.tvItem.text = if (detail.isPhoneNumber) StringUtils.formatPhoneNumber(item) else item

            when (detail.type) {
                // For phone types, a mobile number also gets a second button using action index 0,
                // and the row is not made clickable by it. The main button and the row use action
                // index 1 for mobile numbers and index 0 for business and landline numbers. Every
                // phone row also shows its subtitle.
                ContactWrapperDetailType.BusinessNumber, ContactWrapperDetailType.MobileNumber, ContactWrapperDetailType.PhoneNumber -> run {
                    val isMobileNumber = detail.type == ContactWrapperDetailType.MobileNumber
                    if (isMobileNumber) {
                            setIconAndClickListener(itemHolder.imageButton2, itemHolder.rootView, R.drawable.sms_ic, detail, false, false)
                        }
                        setIconAndClickListener(itemHolder.imageButton, itemHolder.rootView,
                            R.drawable.bottom_navigation_journal, detail, true, isMobileNumber)
                        showSubtitle(itemHolder, detail)
                    }
                // Fax numbers and appointments get only a subtitle, with no button and no click
                // action.
                ContactWrapperDetailType.FaxNumber -> showSubtitle(itemHolder, detail)
                ContactWrapperDetailType.EMail -> setIconAndClickListener(
                    itemHolder.imageButton, itemHolder.rootView,
                    R.drawable.mail, detail, true, false
                )
                ContactWrapperDetailType.Address -> setIconAndClickListener(itemHolder.imageButton, itemHolder.rootView, R.drawable.map_location, detail, true, false)
                ContactWrapperDetailType.Appointment ->  showSubtitle(itemHolder, detail)
                ContactWrapperDetailType.Internet -> setIconAndClickListener(itemHolder.imageButton, itemHolder.rootView, R.drawable.webicon, detail, true, false)
                else -> {
                }
            }

        }else{
            // Simple-section mode: the row shows simpleSection.cellText and the whole row acts as
            // the button. Any type other than AUTHORIZATION, including a null simpleSection, opens
            // GroupActivity.
            itemHolder.tvItem.text = simpleSection?.cellText
            makeCompleteRowClickable(itemHolder.rootView)
            itemHolder.rootView.setOnClickListener{
                when (simpleSection?.typeOfSimpleSection) {
                    SimpleSection.TypeOfSimpleSection.AUTHORIZATION -> openActivity(PermissionActivity::class.java)
                    else -> openActivity(GroupActivity::class.java)
                }
            }
        }

        // The section title becomes the row's content description, so accessibility services read
        // the section name for each row.
        itemHolder.tvItem.contentDescription = title
    }

    /**
     * Starts the given activity from abstractActivity, passing contactWrapper as a Serializable
     * extra under the key "contact".
     */
    private fun openActivity(classOfActivityToOpen: Class<*>?){
        val intent = Intent(abstractActivity, classOfActivityToOpen)
        intent.putExtra("contact", contactWrapper as Serializable?)
        abstractActivity?.startActivity(intent)
    }

    /**
     * Wraps the localized entry title in parentheses; for example, a title that localizes to
     * "Work" is shown as "(Work)".
     */
    private fun showSubtitle(itemHolder: ItemViewHolder, entry: ContactWrapperDetail<Any>) {
        itemHolder.subHeader.visibility = View.VISIBLE
        itemHolder.subHeader.text = "(" + Localization.localize(entry.title) + ")"
    }

    /**
     * Always shows the button with the given icon and attaches a click listener to it. Only when
     * rowItemIsClickable is set does the whole row also get the same action, a pressed-state
     * background and long-press copying. A null entry leaves the button and row without a click
     * action.
     */
    private fun setIconAndClickListener(imageBtn: ImageButton, rootView: View, resourceId: Int,
                                        entry: ContactWrapperDetail<Any>?, rowItemIsClickable: Boolean,
                                        isMobileCall: Boolean) {
        imageBtn.setImageResource(resourceId)
        imageBtn.visibility = View.VISIBLE
        imageBtn.setOnClickListener(if (entry != null) CustomClickListener(
                entry,
                isMobileCall
            ) else null)

        if (rowItemIsClickable) {
            makeCompleteRowClickable(rootView)
            rootView.setOnClickListener(if (entry != null) CustomClickListener(
                entry,
                isMobileCall
            ) else null)
            setOnLongClickListener(rootView)
        }
    }

    /**
     * Sets the theme's selectableItemBackground on the row for touch feedback. If abstractActivity
     * is null, outValue.resourceId stays 0 and the background is removed.
     */
    private fun makeCompleteRowClickable(rootView: View) {
        val outValue = TypedValue()
        abstractActivity?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        rootView.setBackgroundResource(outValue.resourceId)
    }

    /**
     * A long press copies the row's displayed text, already formatted for phone numbers, to the
     * clipboard under the label "text" and shows a toast. Returning true consumes the event, so
     * the click action does not also run.
     */
    private fun setOnLongClickListener(rootView: View) {
        val clipboard: ClipboardManager? = abstractActivity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        rootView.setOnLongClickListener(View.OnLongClickListener {
            val clip: ClipData
            val textToCopy = rootView.findViewById<TextView>(R.id.tvItem)
            clip = ClipData.newPlainText("text", textToCopy.text)
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(abstractActivity, "Text Copied", Toast.LENGTH_SHORT).show()
            true
        })
    }

    /**
     * Picks the header icon from the section type; any other type leaves the icon unchanged.
     */
    private fun showIconsForEachSection(section : ContactDetailSection, itemHolder: HeaderViewHolder) {
        when (section.type) {
            ContactDetailSectionType.PhoneNumbers -> itemHolder.imgItem.setImageResource(R.drawable.bottom_navigation_journal)
            ContactDetailSectionType.DataSource -> itemHolder.imgItem.setImageResource(R.drawable.data)
            ContactDetailSectionType.BusinessCompany -> itemHolder.imgItem.setImageResource(R.drawable.business)
            ContactDetailSectionType.Internet -> itemHolder.imgItem.setImageResource(R.drawable.webicon)
            ContactDetailSectionType.Appointments -> itemHolder.imgItem.setImageResource(R.drawable.clock)
            ContactDetailSectionType.FaxNumbers -> itemHolder.imgItem.setImageResource(R.drawable.fax_icon)
            else -> {
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Simple sections get no header icon, but every header gets the title.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val itemHolder = holder as? HeaderViewHolder
        if (null != section && null != itemHolder) showIconsForEachSection(section, itemHolder)
        itemHolder?.tvTitle?.text = title
    }

    /**
     * Runs the action for one contact detail. isMobileCall selects index 1 instead of 0 from the
     * detail type's action list.
     */
    inner class CustomClickListener(private var contactWrapperDetail: ContactWrapperDetail<*>, private var isMobileCall: Boolean) : View.OnClickListener {
        private var indexOfAction = 0

        init {
            if (isMobileCall) indexOfAction = 1
        }

        constructor(contactWrapperDetail: ContactWrapperDetail<*>) : this(contactWrapperDetail, false)

        override fun onClick(v: View) {
            if(abstractActivity != null) {
                // A non-null callingActivity means this screen was started for a result. Instead
                // of dialing, it returns the value as the chosen number with result code 1 and
                // closes; a null value is returned as an empty string.
                if (abstractActivity.callingActivity != null) {
                    val phoneNumber: String = contactWrapperDetail.value ?: ""
                    val data = Intent()
                    ChooseNumberResult.setPhoneNumberResult(data, phoneNumber)
                    abstractActivity.setResult(1, data)
                    abstractActivity.finish()
                } else {
                    // Otherwise the selected action, the contact and the detail go to
                    // Communication.onAction.
                    Communication.onAction(
                        abstractActivity,
                        contactWrapperDetail.getType().getActions().get(indexOfAction),
                        contactWrapper,
                        contactWrapperDetail
                    )
                }
            }
        }
    }

    /**
     * Looks up the row views once from the section_ex1_item layout set in the section parameters.
     */
    private inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val imgItem: ImageView = rootView.findViewById(R.id.imgItem)
        val tvItem: TextView = rootView.findViewById(R.id.tvItem)
        val imageButton: ImageButton = rootView.findViewById(R.id.imageBtn)
        val imageButton2: ImageButton = rootView.findViewById(R.id.imageBtn2)
        val subHeader: TextView = rootView.findViewById(R.id.subHeader)
    }

    /**
     * Looks up the header views from the section_ex1_header layout.
     */
    private inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val imgItem: ImageView = view.findViewById(R.id.imgItem)
    }
}
