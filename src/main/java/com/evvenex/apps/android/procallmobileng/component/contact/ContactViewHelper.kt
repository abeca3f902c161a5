/*
 * Fills a contact row's views from one ContactWrapper: a presence-state image, a note line and a
 * bottom strip of small icons. The note line prefers a summary of the contact's active calls, with
 * the direction arrows turned into inline images. Failing that, it shows a meeting notice from the
 * presence flags, and then the contact's own note. setIconsAndShowViewIfIconsAreAdded resets
 * showBottomContainer and lets each private icon method append views to the given LinearLayout and
 * raise that flag. It then shows or hides the container from the flag. Icon order, and whether an
 * information icon appears, depend on whether material design is enabled.
 */
package com.evvenex.apps.android.procallmobileng.component.contact

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.line.LineIconFragment
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asn.AsnPresenceStateFlags
import com.evvenex.asn.AsnUtils
import com.evvenex.asn.EnumCallState
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.StringUtils

class ContactViewHelper(val contactWrapper: ContactWrapper) {
    /**
     * Fixed when the helper is built and passed to every drawable and line icon, so a later change
     * of the material-design flag does not resize icons from this instance.
     */
    val iconSize = if (FeatureUtils.isMaterialDesignEnabled()) 24 else 16
    /**
     * Raised by any icon method that adds a view, and reset at the start of
     * setIconsAndShowViewIfIconsAreAdded, so it only reflects the most recent pass.
     */
    var showBottomContainer = false

    /**
     * Any state not listed here falls back to the offline image. An ImageView gets a bitmap from
     * Images, while any other view gets the resource as its background.
     */
    fun setAbsentStateImage(absentStateView: View) {
        val id = when (contactWrapper.presenceState) {
            ContactWrapper.PresenceState.AVAILABLE -> R.drawable.available
            ContactWrapper.PresenceState.BUSY -> R.drawable.busy
            ContactWrapper.PresenceState.ABSENT -> R.drawable.absent
            ContactWrapper.PresenceState.DND -> R.drawable.dnd
            ContactWrapper.PresenceState.IDLE -> R.drawable.idle
            ContactWrapper.PresenceState.OFFLINE -> R.drawable.offline
            else -> R.drawable.offline
        }

        if (absentStateView is ImageView) {
            absentStateView.setImageBitmap(Images.getBitmap(id))
        } else {
            absentStateView.setBackgroundResource(id)
        }
    }

    /**
     * For example, an outbound call to a contact named "Sales" plus an inbound call from a number
     * with no contact gives "→ Sales, ← <formatted number>", with both arrows then drawn as icons.
     */
    fun setNoteString(noteTextView: TextView) {
        val lineList = contactWrapper.mergedLines
        var callDescription: String

        if (lineList.isNotEmpty()) {
            val sb = StringBuilder()

            for (line in lineList) {
                val callInfos = line.callInfos

                if(callInfos != null) {
                    for(info in callInfos) {
                        // Unknown, destroyed and disconnected calls are skipped, so only calls
                        // still in progress are described.
                        if (info.iCallState == EnumCallState.ECALLSTATEUNKNOWN.value) continue
                        if (info.iCallState == EnumCallState.ECALLSTATEDESTROYED.value) continue
                        if (info.iCallState == EnumCallState.ECALLSTATEDISCONNECTED.value) continue

                        val bOutbound = info.bOutbound
                        val callDirection = if (bOutbound) "\u2192" else "\u2190"
                        // The remote contact's display name wins. If it is null, or there is no
                        // remote contact, the formatted remote number is used instead.
                        val contactDisplayName = if (info.pRemoteContact != null) {
                            info.pRemoteContact.u8sDisplayName ?: StringUtils.formatPhoneNumber(info.u8sRemoteNumberSC)
                        } else {
                            StringUtils.formatPhoneNumber(info.u8sRemoteNumberSC)
                        }

                        // An entry whose name comes out empty is dropped and adds no separator.
                        if (!StringUtils.isNullOrEmpty(contactDisplayName)) {
                            // The separator goes only between entries, so a single call yields "→
                            // name" with no comma.
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }

                            sb.append("$callDirection $contactDisplayName")
                        }
                    }
                }
            }

            if (sb.isNotEmpty()) {
                callDescription = sb.toString()
            } else {
                callDescription = ""
            }

            // If every call was skipped, the text stays empty and control falls through to the
            // presence checks, just as when there are no lines.
            if (!TextUtils.isEmpty(callDescription)) {
                // the direction arrows are replaced by icons sized to the text ascent
                val ss = SpannableString(callDescription)
                // Font ascent is negative (above the baseline), so it is negated to get a positive
                // icon height in pixels.
                Images.replaceStringWithImage(ss, "\u2192", R.drawable.subline_icon_right, (noteTextView.paint.fontMetrics.ascent.toInt()) * -1)
                Images.replaceStringWithImage(ss, "\u2190", R.drawable.subline_icon_left, (noteTextView.paint.fontMetrics.ascent.toInt()) * -1)

                noteTextView.text = ss
                return
            }
        }

        // Only the conferencing bit is tested with a bitwise and, so other presence flags set
        // alongside it do not matter.
        if (contactWrapper.presence != null && contactWrapper.presence!!.iPresenceState != null && contactWrapper.presence!!.iPresenceState!! and AsnUtils.ConferencingValueOfAsnPresenceStateFlags > 0) {
            noteTextView.text = Localization.localize(R.string.IDS_NOTES_STATUS_IN_A_MEETING)
            return
        }

        // The last fallback; the note is shown as stored, even if empty.
        noteTextView.text = contactWrapper.note
    }

    /**
     * Views are appended to bottomContainer without removing its existing children, so calling
     * this twice on the same container adds the icons again.
     */
    fun setIconsAndShowViewIfIconsAreAdded(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        showBottomContainer = false

        // Material order is mobile, appointment, federation, lines, then the information icon. The
        // other branch uses lines, appointment, mobile, federation and never adds the information
        // icon.
        if (FeatureUtils.isMaterialDesignEnabled()) {
            setIconForMobileUser(context, bottomContainer, paddingAndMarginValue)
            setAppointmentIcon(context, bottomContainer, paddingAndMarginValue)
            setFederationIcon(context, bottomContainer, paddingAndMarginValue)
            setLineIcons(context, bottomContainer, paddingAndMarginValue)
            showInformationIconLeftToNoteText(context, bottomContainer, paddingAndMarginValue)
        } else {
            setLineIcons(context, bottomContainer, paddingAndMarginValue)
            setAppointmentIcon(context, bottomContainer, paddingAndMarginValue)
            setIconForMobileUser(context, bottomContainer, paddingAndMarginValue)
            setFederationIcon(context, bottomContainer, paddingAndMarginValue)
        }

        if (showBottomContainer) {
            bottomContainer.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so an empty strip takes no space in the row.
            bottomContainer.visibility = View.GONE
        }
    }

    private fun setFederationIcon(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        if (!contactWrapper.isFederationContact) {
            return
        }

        val federationIcon = ImageView(context)
        federationIcon.setImageDrawable(Images.getDrawable(R.drawable.federation, iconSize))
        setPaddingToLeftAndRight(federationIcon, paddingAndMarginValue)
        bottomContainer.addView(federationIcon)
        showBottomContainer = true
    }

    private fun showInformationIconLeftToNoteText(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        val informationIcon = ImageView(context)
        informationIcon.setImageDrawable(Images.getDrawable(R.drawable.information, iconSize))
        // The icon is only added when the note is non-empty, so an added icon is always VISIBLE
        // here.
        informationIcon.visibility = if (contactWrapper.note.isNotEmpty()) View.VISIBLE else View.GONE

        if (contactWrapper.note.isNotEmpty()) {
            setPaddingToLeftAndRight(informationIcon, paddingAndMarginValue)
            bottomContainer.addView(informationIcon)
            showBottomContainer = true
        }
    }

    private fun setIconForMobileUser(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        // The mask result must equal the mobile-availability flag value, so the icon appears only
        // when that bit is set.
        if (contactWrapper.presence != null
                && contactWrapper.presence!!.iPresenceState != null
                && (contactWrapper.presence!!.iPresenceState!! and AsnPresenceStateFlags.EMOBILEAVAILABLITY.value) == AsnPresenceStateFlags.EMOBILEAVAILABLITY.value) {
            val view = ImageView(context)
            view.setImageDrawable(Images.getDrawable(R.drawable.smartphone2, iconSize))
            setPaddingToLeftAndRight(view, paddingAndMarginValue)
            bottomContainer.addView(view)
            showBottomContainer = true
        }
    }

    private fun setAppointmentIcon(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        var iconDrawable: Drawable?

        if (contactWrapper.presence == null
                || contactWrapper.presence!!.seqActualAppointments == null) {
            return
        }

        // a single icon is shown, however many appointments there are
        for (appointment in contactWrapper.presence!!.seqActualAppointments) {
            iconDrawable = Images.getDrawable(R.drawable.appointment, iconSize)

            if (iconDrawable == null) continue

            val appointmentIcon = ImageView(context)
            appointmentIcon.setImageDrawable(iconDrawable)
            setPaddingToLeftAndRight(appointmentIcon, paddingAndMarginValue)
            bottomContainer.addView(appointmentIcon)
            showBottomContainer = true
            return
        }
    }

    private fun setLineIcons(context: Context, bottomContainer: LinearLayout, paddingAndMarginValue: Int) {
        val lineList = contactWrapper.mergedLines
        // If the service is not a LayoutInflater, no line icons are added at all.
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
        var view: LineIconFragment?

        if (lineList.isEmpty()) {
            return
        }

        for (line in lineList) {
            // Inflated without a parent, so the view gets LinearLayout's default parameters on
            // addView. This is why margins are set only after the view is added.
            view = inflater.inflate(if (FeatureUtils.isMaterialDesignEnabled()) R.layout.line_icon_material_design else R.layout.line_icon, null) as? LineIconFragment

            if (view != null) {
                view.setLine(line)
                view.setSize(iconSize)
                bottomContainer.addView(view)

                if(FeatureUtils.isMaterialDesignEnabled()) {
                    setMarginsToLeftAndRight(view, paddingAndMarginValue)
                }

                // A line icon that is not visible after setLine is still added, but does not by
                // itself make the container visible.
                if(view.visibility == View.VISIBLE) {
                    showBottomContainer = true
                }
            }
        }

    }

    /**
     * Only the right margin is set; left, top and bottom are zeroed. Views whose parameters are
     * not margin parameters are left unchanged.
     */
    private fun setMarginsToLeftAndRight(v: View, margin: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p: ViewGroup.MarginLayoutParams  = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(0, 0, margin, 0)
            v.requestLayout()
        }
    }

    private fun setPaddingToLeftAndRight(icon: View, paddingValue: Int) {
        // In material mode only right padding is applied; otherwise the same padding goes on both
        // sides.
        icon.setPadding(if (FeatureUtils.isMaterialDesignEnabled()) 0 else paddingValue, 0, paddingValue, 0)
    }
}
