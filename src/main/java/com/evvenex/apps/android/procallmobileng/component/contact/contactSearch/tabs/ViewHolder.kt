/*
 * Binds one contact row of the search list and routes taps on it. bind fills in the name, a
 * subline of company plus an optional group label, the picture and the absence indicator. It also
 * sets a click listener that first offers the contact to a picking search screen and otherwise
 * opens its detail screen. A null contact shows a loading row instead.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.contact.ContactDetailActivity
import com.evvenex.apps.android.procallmobileng.component.contact.ContactSearchActivity
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewHelper
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import java.io.Serializable

class ViewHolder(
    val listItem: View,
    val context: Context?
) : RecyclerView.ViewHolder(listItem)
{
    /**
     * These lookups are nullable, so a row layout without the view skips it; absentStateView is
     * declared non-null and needs its id to exist.
     */
    val contactNameTextView: TextView? = listItem.findViewById(R.id.contactName)
    val noteText: TextView? = listItem.findViewById(R.id.sublineText)
    val contactImage: ImageView? = listItem.findViewById(R.id.contact_image_material_design)
    val initialsTextView: TextView? = listItem.findViewById(R.id.initials_material_design)
    val absentStateView: RelativeLayout = listItem.findViewById(R.id.absentState_material_design)

    fun bind(contactWrapper: ContactWrapper?, resourceIdOfGroup : Int, showContactGroup: Boolean)
    {
        // Data binding
        if (contactWrapper != null)
        {
            contactNameTextView?.text = contactWrapper.displayName //Contact name
            var contactGroupText  = ""
            if (showContactGroup) {
                contactGroupText = " (" + Localization.localize(resourceIdOfGroup) + ")"
            }
            // Company falls back to empty, so a contact without one and with showContactGroup
            // false has an empty subline; company X with group text Favourites gives "X
            // (Favourites)".
            noteText?.text = (contactWrapper.contact?.u8sCompany?:"") + contactGroupText //Contact note
            // Cleared so that initials from a recycled row do not remain.
            initialsTextView?.text = "" //picture initials
            ContactViewItemAdapter.setContactImage(contactImage, contactWrapper, false, FeatureUtils.isMaterialDesignEnabled())

            val helper = ContactViewHelper(contactWrapper)
            helper.setAbsentStateImage(absentStateView)

            // A new listener is set on each bind, replacing the one for the row's previous
            // contact.
            listItem.setOnClickListener {
                // A search for a chat, a participant or a transfer hands the contact to its screen.
                if ((context as? ContactSearchActivity)?.pick(contactWrapper) == true) return@setOnClickListener
                val intent = Intent(context, ContactDetailActivity::class.java)
                // Passed as Serializable so that the detail activity can read the whole wrapper
                // from the "contact" extra.
                intent.putExtra("contact", contactWrapper as Serializable)
                context?.startActivity(intent)
            }
        }
        else //Contact is not fully initialized
        {
            // The name shows loading; the subline, image and click listener from an earlier bind
            // are cleared.
            contactNameTextView?.text = Localization.localize(R.string.IDS_LOADING)
            noteText?.text = ""
            initialsTextView?.text = ""
            contactImage?.setImageDrawable(null)
            listItem.setOnClickListener(null)
        }
    }
}
