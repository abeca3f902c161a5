/*
 * Shows one dated group of call-journal entries as a section of a sectioned RecyclerView adapter,
 * with a header row and one row per entry. Binding a row sets its read state, name, number, time,
 * call type, direction and contact photo. It also wires taps, long presses, a call-back button and
 * an inline action menu. Which row's action menu is open is not kept here: the OnItemClicked host
 * stores it as a connection ID, and each bind compares that ID with the entry's u8sConnectionID to
 * decide whether to show or hide the menu. Long-press dialogs and the action-menu buttons are
 * wired only when the activity is an AbstractActivity.
 */
package com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewHelper
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter
import com.evvenex.apps.android.procallmobileng.component.journal.JournalContactDetailActivity
import com.evvenex.apps.android.procallmobileng.component.journal.JournalDetailFragment
import com.evvenex.apps.android.procallmobileng.component.journal.JournalUtil
import com.evvenex.apps.android.procallmobileng.utils.CallDialog
import com.evvenex.apps.android.procallmobileng.utils.Communication
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.UIHelper
import com.evvenex.asn.AsnNetDatabaseJournal
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.AsnDateUtil
import com.evvenex.asnconnector.util.DateUtils
import com.evvenex.asnconnector.util.StringUtils
import com.evvenex.procallclient.Action
import com.evvenex.procallclient.contact.ContactDetailHelper
import com.evvenex.procallclient.contact.ContactDetailSection
import com.evvenex.procallclient.contact.ContactWrapperDetail

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.io.Serializable
import java.util.Date

/**
 * A null sections gives an empty section. lastOfSections tells the section whether it is the final
 * one, so its last row can be flagged when the action menu opens.
 */
class JournalListRecyclerViewSection (val sections: JournalSection?, var activity: Activity?, onclickListener: OnItemClicked, private var lastOfSections: Boolean):
    StatelessSection(SectionParameters.builder()
            .itemResourceId(R.layout.journal_screen_listitem_with_presence)
            .headerResourceId(R.layout.journal_screen_header)
            .build()) {

    /**
     * Host callback that tracks the open action menu across all sections; every menu decision in
     * this class goes through it.
     */
    private var onClick: OnItemClicked? = onclickListener
    /**
     * Read once when the section is built; the header binds this field, so a later change to
     * sectionTitle is not shown unless title is reassigned.
     */
    var title: String?=sections?.sectionTitle

    /**
     * Returns 0 when either sections or its entries are null, so no item rows are bound.
     */
    override fun getContentItemsTotal(): Int {
        return sections?.entries?.size ?: 0
    }

    /**
     * Position is relative to this section, not to the whole adapter; null comes back only through
     * a null sections or entries.
     */
    fun getJournalListEntryForPosition(position: Int): JournalDatabaseAndContactWrapper?{
        return  sections?.entries?.get(position)
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    /**
     * Called for each visible row, often with a recycled holder, so every view state set below
     * must be set on both branches to clear what the last entry left behind.
     */
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val itemHolder = viewHolder as? ItemViewHolder
        val journalListEntry = sections?.entries?.get(position)
        if(journalListEntry == null)
            return
        // Only an iReadFlag of exactly 0 counts as unread: 0 gives a red name and a visible
        // red-tinted marker, while null or 1 gives black text and a hidden marker.
        if(journalListEntry.journalDatabaseJournal.iReadFlag==null||journalListEntry.journalDatabaseJournal.iReadFlag!=0){
            itemHolder?.contactName?.setTextColor(Color.BLACK)
            itemHolder?.unmarkedIcon?.visibility = View.INVISIBLE
        }else{
            itemHolder?.contactName?.setTextColor(Color.RED)
            itemHolder?.unmarkedIcon?.visibility = View.VISIBLE
            itemHolder?.unmarkedIcon?.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        }
        itemHolder?.contactName?.text = journalListEntry.contactWrapper.displayName
        // The stored number first goes through SIP-address formatting for display and then through
        // phone-number formatting.
        itemHolder?.lineName?.text = StringUtils.formatPhoneNumber(ContactWrapper.formatSipAddressForUser(journalListEntry.journalDatabaseJournal.u8sPhoneNumber));
        val callDate: Date? = AsnDateUtil.getDate(journalListEntry.journalDatabaseJournal.stStartTime)
        // A start time that AsnDateUtil cannot turn into a Date gives empty text, so a recycled
        // row does not keep the previous entry's time.
        itemHolder?.callTime?.text= if(callDate==null) "" else DateUtils.MINUTE_HOUR_FORMATTER.format(callDate)

        // Tapping the photo area opens the contact detail screen, passing the whole journal record
        // as a Serializable extra under the key "journalId".
        itemHolder?.contactContainer?.setOnClickListener {
            val i = Intent(activity as Context, JournalContactDetailActivity::class.java)

            val journalDatabaseJournal: AsnNetDatabaseJournal = journalListEntry.journalDatabaseJournal
            i.putExtra("journalId", journalDatabaseJournal as Serializable)

            this.activity?.startActivity(i)
        }

        // Long presses on the row, the call info area and the photo all open the same journal
        // dialog; that dialog needs an AbstractActivity, so the listeners are set only for one.
        val activityOnLongClick = activity as? AbstractActivity

        if(activityOnLongClick != null){
            itemHolder?.clickableListItem?.setOnLongClickListener {
                UIHelper.showJournalDialog(journalListEntry.journalDatabaseJournal, activityOnLongClick)
                true
            }

            itemHolder?.callInfoContainer?.setOnLongClickListener {
                UIHelper.showJournalDialog(journalListEntry.journalDatabaseJournal, activityOnLongClick)
                true
            }

            itemHolder?.contactContainer?.setOnLongClickListener {
                UIHelper.showJournalDialog(journalListEntry.journalDatabaseJournal, activityOnLongClick)
                true
            }
        }

        // Wires and restores the inline action menu for this row; see handleJournalActionMenu.
        handleJournalActionMenu(journalListEntry, itemHolder, position)

        // The call-back button and the call-type image both get their picture from the same
        // journal record, so they show the same call-type image.
        itemHolder?.callBackBtn?.let{JournalUtil.setImageInMaterialDesignJournalScreen(journalListEntry.journalDatabaseJournal, it)}

        itemHolder?.typeOfCallImage?.let{JournalUtil.setImageInMaterialDesignJournalScreen(journalListEntry.journalDatabaseJournal, it)}

        val inOut = journalListEntry.journalDatabaseJournal.iOrigin
        // iOrigin of exactly 0 shows the incoming left arrow; null or any other value shows the
        // outgoing right arrow.
        val inOutDrawableId = if(inOut==null||inOut!=0) R.drawable.journal_out_right_arrow else R.drawable.journal_in_left_arrow
        itemHolder?.inOrOutImage?.setImageResource(inOutDrawableId)

        itemHolder?.absentStateImage?.let {
            val contactViewHelper = ContactViewHelper(journalListEntry.contactWrapper)
            contactViewHelper.setAbsentStateImage(it)
        }

        // Initials are cleared before the contact image is set, so a recycled row does not show
        // the previous contact's letters.
        itemHolder?.initials?.text = ""
        itemHolder?.contactImage?.let{ContactViewItemAdapter.setContactImage(it, journalListEntry.contactWrapper, false, FeatureUtils.isMaterialDesignEnabled())}

        // The call-back action is built from the journal record; when createAction returns null
        // the tap does nothing.
        itemHolder?.callBackBtn?.setOnClickListener {
            val journalDatabaseJournal: AsnNetDatabaseJournal = journalListEntry.journalDatabaseJournal
            val action: Action? = JournalDetailFragment.createAction(journalDatabaseJournal)
            if (action != null) {
                val contactDetail:ContactWrapperDetail<*>? = JournalDetailFragment.createDetail(journalDatabaseJournal)
                Communication.onAction(activity as AbstractActivity, action, journalListEntry.contactWrapper, contactDetail)
            }
        }
    }


    /**
     * Sets up the four menu buttons, makes a tap on the call info area open or close the menu
     * through the host, and then shows or hides the menu to match the host's stored state.
     */
    private fun handleJournalActionMenu(journalListEntry: JournalDatabaseAndContactWrapper, itemHolder: ItemViewHolder?, position: Int){
        // Worked out once per bind and captured by the button listeners, so each tap uses the
        // details from the time the row was bound.
        val contactDetails: List<ContactDetailSection?>?
                = ContactDetailHelper.getContactDetails(journalListEntry.contactWrapper)
        val abstractActivity = activity as? AbstractActivity
        if (abstractActivity != null) {
            itemHolder?.actionMenuMailBtn?.setOnClickListener {
                // Email uses the first detail of type EMail in the first Internet section; if
                // there is none, a null detail is passed on to Communication.onAction.
                val emailSection: ContactDetailSection? = contactDetails?.firstOrNull { it -> it?.type == ContactDetailSection.ContactDetailSectionType.Internet }
                val mailDetail: ContactWrapperDetail<*>? = emailSection?.entries?.firstOrNull { it.type == ContactWrapperDetail.ContactWrapperDetailType.EMail }
                Communication.onAction(abstractActivity, Action.EMAIL, journalListEntry.contactWrapper, mailDetail)
            }
            itemHolder?.actionMenuVideBtn?.setOnClickListener {
                // Video and chat pick details by position: video uses entry index 2 of the first
                // detail section, and chat uses entry index 0.
                val phonesSection: ContactDetailSection? = contactDetails?.get(0)
                val videoCallDetail: ContactWrapperDetail<*>? = phonesSection?.entries?.get(2)
                Communication.onAction(abstractActivity, Action.VIDEO_CHAT, journalListEntry.contactWrapper, videoCallDetail)
            }
            itemHolder?.actionMenuChatBtn?.setOnClickListener {
                val phonesSection: ContactDetailSection? = contactDetails?.get(0)
                val detail: ContactWrapperDetail<*>? = phonesSection?.entries?.get(0)
                Communication.onAction(abstractActivity, Action.TEXT_CHAT, journalListEntry.contactWrapper, detail)
            }
            itemHolder?.actionMenuCallBtn?.setOnClickListener {
                // The call button does not pick a number itself; it hands all contact details to
                // CallDialog.
                CallDialog(abstractActivity, contactDetails, journalListEntry.contactWrapper).showCallDialog()
            }
        }
        itemHolder?.callInfoContainer?.setOnClickListener {
                // Flags the very last row of the list. For example, with 5 entries, position 4 in
                // the last section gives true, while position 3, or any position in an earlier
                // section, gives false.
                val lastListItemInLastSection = (position==getContentItemsTotal()-1) && lastOfSections
                val uniqueIdForCurrentConnection = onClick?.openJournalActionMenu(this, journalListEntry, lastListItemInLastSection)
                // A null or empty ID from the host means no menu is open now, so this row
                // collapses its menu and drops its raised style.
                if (StringUtils.isNullOrEmpty(uniqueIdForCurrentConnection)) {
                    itemHolder.journalActionMenu.visibility = View.GONE
                    itemHolder.itemRow.setBackgroundResource(R.drawable.list_background)
                    itemHolder.itemRow.elevation = 0f
                } else {
                    // If the host now reports this entry's connection as open, the menu is shown
                    // here. Otherwise another row owns the open menu, and the host is asked to
                    // refresh so every other row rebinds and closes its menu.
                    if (journalListEntry.journalDatabaseJournal.u8sConnectionID.equals(uniqueIdForCurrentConnection)) {
                        showActionMenuWithAllAvailableButtons(journalListEntry, itemHolder)
                    } else {
                        closeMenuOnAllOtherListItems()
                    }
                }
        }
        // Runs on every bind because holders are recycled: a row shows the menu only if its
        // connection ID matches the one the host reports as open, and otherwise it resets to the
        // flat, closed look.
        val uniqueIdOfCurrentOpenActionMenu = onClick?.getUniqueConnectionIdOfCurrentOpenActionMenu()
        if(journalListEntry.journalDatabaseJournal.u8sConnectionID.equals(uniqueIdOfCurrentOpenActionMenu))
            showActionMenuWithAllAvailableButtons(journalListEntry, itemHolder)
        else{
            itemHolder?.journalActionMenu?.visibility=View.GONE
            itemHolder?.itemRow?.setBackgroundResource(R.drawable.list_background)
            itemHolder?.itemRow?.elevation = 0f
        }

    }

    /**
     * Each button is tinted black and enabled when the contact supports that action, or grey and
     * disabled when it does not; then the row is lifted with a rounded background and elevation 8.
     */
    private fun showActionMenuWithAllAvailableButtons(journalListEntry: JournalDatabaseAndContactWrapper, itemHolder: ItemViewHolder?) {
        val canChat = ContactDetailHelper.canTextChat(ProcallApp.getInstance().contactManager, journalListEntry.contactWrapper)
        itemHolder?.actionMenuChatBtn?.setImageDrawable(Images.getTintedDrawable(R.drawable.journal_chat, 24, getColorForButtonState(canChat)))
        itemHolder?.actionMenuChatBtn?.isEnabled = canChat

        val hasEmail = ContactDetailHelper.hasMailAdress(journalListEntry.contactWrapper)
        itemHolder?.actionMenuMailBtn?.setImageDrawable(Images.getTintedDrawable(R.drawable.mail, 24, getColorForButtonState(hasEmail)))
        itemHolder?.actionMenuMailBtn?.isEnabled = hasEmail

        val canVideoChat = ContactDetailHelper.canVideoChat(ProcallApp.getInstance().contactManager, journalListEntry.contactWrapper)
        itemHolder?.actionMenuVideBtn?.setImageDrawable(Images.getTintedDrawable(R.drawable.camera_24dp, 24, getColorForButtonState(canVideoChat)))
        itemHolder?.actionMenuVideBtn?.isEnabled = canVideoChat

        itemHolder?.journalActionMenu?.visibility=View.VISIBLE

        itemHolder?.itemRow?.setBackgroundResource(R.drawable.background_rectangle_rounded_corners)
        itemHolder?.itemRow?.elevation = 8f
    }

    /**
     * Maps availability to a single-colour tint: true gives black and false gives grey, with no
     * separate pressed or disabled colours.
     */
    private fun getColorForButtonState(activateColor: Boolean):ColorStateList{
        val colorInt = if(activateColor) Color.BLACK else Color.GRAY
        return ColorStateList.valueOf(colorInt)
    }

    /**
     * Closing relies on the host refreshing the section, which rebinds the rows so the check in
     * handleJournalActionMenu hides every menu that is not marked open.
     */
    private fun closeMenuOnAllOtherListItems() {
        this.onClick?.notifyDataSetChangedAfterClosingActionMenu(this)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Shows the title captured when the section was built.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as? HeaderViewHolder
        headerHolder?.tvTitle?.text = title
    }

    /**
     * Looks up each child view once per holder. Most fields are nullable, so binding skips any
     * view that a layout lacks; itemRow and journalActionMenu are used directly when the menu
     * opens or closes.
     */
    class ItemViewHolder(val view: View): RecyclerView.ViewHolder(view){
        val itemRow =view.findViewById<RelativeLayout>(R.id.journalListItemContainer)
        val clickableListItem:RelativeLayout? =view.findViewById(R.id.journalListClickable)
        val contactName: TextView? =view.findViewById(R.id.contactName)
        val callTime: TextView? =view.findViewById(R.id.callTimeTv)
        val callInfoContainer: LinearLayout? =view.findViewById(R.id.callInfoContainer)
        val callBackBtn: ImageButton? =view.findViewById(R.id.callBackBtn)
        val typeOfCallImage: ImageView? =view.findViewById(R.id.typeOfCallImage)
        val inOrOutImage: ImageView? =view.findViewById(R.id.inOrOutImage)
        val lineName: TextView? =view.findViewById(R.id.lineName)
        val absentStateImage: RelativeLayout?=view.findViewById(R.id.absentState_material_design)
        val contactImage: ImageView? =view.findViewById(R.id.contact_image_material_design)
        val initials: TextView? =view.findViewById(R.id.initials_material_design)
        val contactContainer: View? =view.findViewById(R.id.contact_image_container)
        val unmarkedIcon: ImageView? =view.findViewById(R.id.unmarkedIcon)
        val journalActionMenu =view.findViewById<LinearLayout>(R.id.journalActionMenu)
        val actionMenuCallBtn: ImageButton? =view.findViewById(R.id.actionMenuCallBtn)
        val actionMenuVideBtn: ImageButton? =view.findViewById(R.id.actionMenuVideBtn)
        val actionMenuChatBtn: ImageButton? =view.findViewById(R.id.actionMenuChatBtn)
        val actionMenuMailBtn: ImageButton? =view.findViewById(R.id.actionMenuMailBtn)
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle:TextView
        init {
            tvTitle=view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Implemented by the host that owns the menu state for all sections. openJournalActionMenu
     * returns the connection ID whose menu is open after the tap, or null or empty when none is
     * open, and getUniqueConnectionIdOfCurrentOpenActionMenu reports the same ID during binding.
     */
    interface OnItemClicked{
        fun openJournalActionMenu(journalListRecyclerViewSection:JournalListRecyclerViewSection, journalListEntry: JournalDatabaseAndContactWrapper, lastListItemInLastSection: Boolean): String?
        fun notifyDataSetChangedAfterClosingActionMenu(journalListRecyclerViewSection: JournalListRecyclerViewSection)
        fun getUniqueConnectionIdOfCurrentOpenActionMenu(): String?
    }
}
