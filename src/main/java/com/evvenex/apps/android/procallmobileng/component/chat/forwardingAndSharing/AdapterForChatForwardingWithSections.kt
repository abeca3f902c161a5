/*
 * Renders one titled section of the forwarding target list inside a sectioned RecyclerView
 * adapter, taking its entries and title from a ForwardingSearchSections. Each row shows a contact
 * or chat with an image and a name; chat rows also show a date and the last event. Tapping a row
 * toggles the entry in a selection map keyed by entry id, flips the row's check icon and tells the
 * listener to refresh. The map is passed in by the caller, so selections last beyond any single
 * bind of a row.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.chat.ChatItemMessage
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.DateUtils
import com.evvenex.asnconnector.util.StringUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class AdapterForChatForwardingWithSections(
    val sections: ForwardingSearchSections?,
    var activity: Activity?,
    forwardEvent: ForwardEvent,
    onclickListener: OnItemClicked,
    var mapOfCLickedItems: MutableMap<String, ContactWrapper>?
) : StatelessSection(
    SectionParameters.builder().itemResourceId(R.layout.message_forwarding_list_item)
        .headerResourceId(R.layout.section_ex1_header).build()
) {

    private var context: Context? = null
    var title: String? = sections?.sectionTitle
    private var onClick: OnItemClicked? = null
    /**
     * Copied from the ForwardEvent when the section is built.
     */
    var sourceConversationId: String = forwardEvent.sourceConversationId
    var sourceMessageSequenceId: Int = forwardEvent.sourceMessageSequenceId

    init {
        onClick = onclickListener
    }

    interface OnItemClicked {
        fun updateViewsAfterSelectingOrDeselectingContactsFromList()
    }

    override fun getContentItemsTotal(): Int {
        // A null section or a null entry list counts as zero items.
        return sections?.entries?.size ?: 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as? ItemViewHolder ?: return
        // Holders are not recycled, so a check icon shown for one entry can't leak into another
        // row; this matters because binding only ever calls show, never hide.
        holder.setIsRecyclable(false)
        val contactWrapper = sections?.entries?.get(position)

        if (contactWrapper != null) {
            val chatWrapper = contactWrapper
            holder.itemRow.setOnClickListener { onItemClick(chatWrapper, holder.checkIcon) }
            mapOfCLickedItems?.let {
                // Selection is keyed by u8sEntryID, so an entry without an id is never shown as
                // checked on bind.
                if (it.containsKey(contactWrapper.contactId?.u8sEntryID)) {
                    holder.checkIcon.show()
                }
            }
        }

        holder.contactName?.text = contactWrapper?.displayName

        // Chat entries get a date, last-event text and, for groups, a users icon; plain contacts
        // get only their contact image.
        if (contactWrapper is ChatWrapper) {
            setDateForThisItemRow(holder.dateText, contactWrapper)
            showLastChatEventAsSubText(holder.lastChatMessage, contactWrapper)

            if (contactWrapper.isGroupChat) {
                if (FeatureUtils.isMaterialDesignEnabled()) {
                    holder.contactImage.setImageResource(R.drawable.users)
                } else {
                    holder.contactImage.setImageDrawable(Images.getTintedDrawable(R.drawable.users))
                }
            } else {
                ContactViewItemAdapter.setContactImage(holder.contactImage, contactWrapper, true, FeatureUtils.isMaterialDesignEnabled())
                holder.initialsTextView.setTextColor(Color.GRAY)
            }
        } else {
            ContactViewItemAdapter.setContactImage(holder.contactImage, contactWrapper, true, FeatureUtils.isMaterialDesignEnabled())
            holder.initialsTextView.setTextColor(Color.GRAY)
        }
    }

    private fun showLastChatEventAsSubText(lastChatMessage: TextView?, chatWrapper: ChatWrapper?) {
        val chatEvent = chatWrapper?.mostRecentEvent

        if (chatWrapper != null && chatEvent != null) {
            var displayName = ""

            // The sender name is added only in group chats, for events not sent by the current
            // user and not status messages, giving text like "Name: message".
            if (chatWrapper.isGroupChat && !chatWrapper.isMe(chatEvent) && !ChatWrapper.isStatusMessage(chatEvent)) {
                displayName = chatWrapper.eventDisplayName(chatEvent)
            }

            val textMessage = ChatItemMessage.createStringForEvent(chatEvent, chatWrapper)

            // Empty event text clears the subline; a null chat or null event leaves the view
            // untouched.
            if (!StringUtils.isNullOrEmpty(textMessage)) {
                if (!StringUtils.isNullOrEmpty(displayName)) {
                    lastChatMessage?.text = "$displayName: $textMessage"
                } else {
                    lastChatMessage?.text = textMessage
                }
            } else {
                lastChatMessage?.text = ""
            }
        }
    }

    private fun setDateForThisItemRow(dateText: TextView?, chat: ChatWrapper?) {
        // Cleared first so a chat without a session date shows no date.
        dateText?.text = ""
        val date = chat?.sessionDate

        date?.let {
            var pretty = DateUtils.prettyStringForDate(it)

            // today's chats show the time instead of a localized day label
            if ("IDS_TODAY" != pretty) {
                // Other results from prettyStringForDate are treated as localization keys and
                // translated before display.
                pretty = Localization.localize(pretty)
                dateText?.text = pretty
            } else {
                pretty = DateUtils.MINUTE_HOUR_FORMATTER.format(it)
                dateText?.text = pretty
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as? HeaderViewHolder

        headerHolder?.let {
            it.tvTitle.text = title
        }
    }

    /**
     * Toggles selection. A selected id is removed and its icon hidden; otherwise the entry is
     * stored under its id and the icon shown. With no map nothing happens and the listener is not
     * called. An entry without an id still shows the icon but is not stored, so it is not counted
     * as selected.
     */
    fun onItemClick(chatWrapper: ContactWrapper, checkIcon: FloatingActionButton) {
        mapOfCLickedItems?.let {
            if (it.containsKey(chatWrapper.contactId?.u8sEntryID)) {
                it.remove(chatWrapper.contactId?.u8sEntryID)
                checkIcon.hide()
            } else {
                chatWrapper.contactId?.u8sEntryID?.let { id -> it[id] = chatWrapper }
                checkIcon.show()
            }

            onClick?.updateViewsAfterSelectingOrDeselectingContactsFromList()
        }
    }

    /**
     * Views are looked up once per holder.
     */
    private inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val itemRow: View = view
        val contactName: TextView? = view.findViewById(R.id.contactName)
        val contactImage = view.findViewById<ImageView>(R.id.contact_image_material_design)
        val checkIcon = view.findViewById<FloatingActionButton>(R.id.checkIcon)
        val dateText: TextView? = view.findViewById(R.id.date)
        val lastChatMessage: TextView? = view.findViewById(R.id.sublineText)
        val initialsTextView = view.findViewById<TextView>(R.id.initials_material_design)
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }
}
