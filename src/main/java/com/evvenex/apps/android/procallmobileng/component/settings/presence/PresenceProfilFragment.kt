/*
 * Shows one presence profile, held in selectedTask, and lets the user choose it by tapping a
 * button. onCreateView subscribes to own-contact events and keeps the latest contact in
 * ownContact; onDestroyView drops that subscription. onViewCreated fills the name, duration, note,
 * call-forwarding and status views from selectedTask. The note and forwarding fields turn special
 * marker strings into localized labels instead of showing them. The click handler writes
 * selectedTask into the persistence manager and closes the host activity with RESULT_OK.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.presence

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asn.AsnAbsentStateEnum
import com.evvenex.asnconnector.event.Action
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper
import java.util.UUID

class PresenceProfilFragment : AbstractFragment(), View.OnClickListener {

    /**
     * Must be set before the view is created. If it is null, the text fields get null or empty
     * values and the status falls through to the unknown branch.
     */
    var selectedTask: PresenceProfileWrapper? = null
    private var subscriptionId: UUID? = null
    private var ownContact: ContactWrapper? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onCreateView runs again whenever the view is recreated. The null check keeps this
        // instance to a single own-contact subscription, which onDestroyView removes.
        if (subscriptionId == null) {
            subscriptionId = ProcallApp.getInstance().contactManager
                .addOwnContactSubscriber(object : EventListener<ContactWrapper>(ContactWrapper::class.java) {
                    override fun onEvent(action: Action, objects: List<ContactWrapper>?) {
                        // A REMOVED event clears the cached contact. Any other action keeps the
                        // first element of the delivered list, or null when the list itself is
                        // null.
                        ownContact = if (action == Action.REMOVED) null else objects?.get(0)
                    }
                })
        }
        return inflater.inflate(R.layout.presence_profile_information_screen, container, false)
    }

    override fun onDestroyView() {
        subscriptionId?.let { ProcallApp.getInstance().contactManager.removeSubscriber(it) }
        // Resetting to null lets the next onCreateView subscribe again after the view is rebuilt.
        subscriptionId = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPresenceProfileInformationFromSelectedObject()
        // The listener is attached after the fields are filled, so a tap always stores the profile
        // that is on screen.
        requireView().findViewById<Button>(R.id.setPresenceBtn).setOnClickListener(this)
    }

    private fun setPresenceProfileInformationFromSelectedObject() {
        requireView().findViewById<TextView>(R.id.presenceNameTV).text = selectedTask?.displayName
        requireView().findViewById<TextView>(R.id.presenceDurationTV).text = selectedTask?.runtimeReadableString
        requireView().findViewById<TextView>(R.id.presenceNoteEditText).text = setNoteText()
        requireView().findViewById<TextView>(R.id.presenceCallForwardingTV).text = setForwardGUID()

        // A null selectedTask or an enum value not listed here reaches the else branch and shows
        // the unknown icon and text.
        when(selectedTask?.absentState) {
            AsnAbsentStateEnum.EABSENTSTATENOTSET -> setPresenceImageAndPresenceText(R.drawable.presence_unknown,Localization.localize(R.string.IDS_UNKNOWN))
            AsnAbsentStateEnum.EABSENTSTATENOTABSENT -> setPresenceImageAndPresenceText(R.drawable.presence_available,Localization.localize(R.string.IDS_AVAILABLE))
            AsnAbsentStateEnum.EABSENTSTATEDONOTDISTURB -> setPresenceImageAndPresenceText(R.drawable.presence_donotdisturb,Localization.localize(R.string.IDS_ABSENTSTATE_DONOTDISTURB))
            AsnAbsentStateEnum.EABSENTSTATEBUSY -> setPresenceImageAndPresenceText(R.drawable.presence_busy, Localization.localize(R.string.IDS_ABSENTSTATE_BUSY))
            AsnAbsentStateEnum.EABSENTSTATEOUTOFOFFICE -> setPresenceImageAndPresenceText(R.drawable.presence_absent, Localization.localize(R.string.IDS_ABSENTSTATE_AWAY))
            else -> setPresenceImageAndPresenceText(R.drawable.presence_unknown, Localization.localize(R.string.IDS_UNKNOWN))
        }
    }

    /**
     * The two marker values are swapped for a bold localized notice. Any other note is shown as
     * plain text, and a null note becomes an empty string.
     */
    private fun setNoteText(): Spanned {
        val note = selectedTask?.note
        note?.let{
            when(it) {
                "<PRESENCE_PROFILE_SPECIAL_CLEARNOTICE>" -> {
                    val specialDisplayStr = SpannableStringBuilder()
                    val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
                    // The builder is still empty here, so start is 0 and the bold span covers the
                    // whole appended notice.
                    val start = specialDisplayStr.length
                    specialDisplayStr.append(Localization.localize(R.string.IDS_CLEAR_NOTICE))
                    specialDisplayStr.setSpan(boldSpan, start, specialDisplayStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    return specialDisplayStr
                }
                "<PRESENCE_PROFILE_SPECIAL_DONTCHANGE>" -> {
                    val specialDisplayStr = SpannableStringBuilder()
                    val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
                    val start = specialDisplayStr.length
                    specialDisplayStr.append(Localization.localize(R.string.IDS_DONCHANGE_NOTICE))
                    specialDisplayStr.setSpan(boldSpan, start, specialDisplayStr.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    return specialDisplayStr
                }
                else -> { }
            }
        }
        return SpannableStringBuilder().append(selectedTask?.note ?: "")
    }

    /**
     * The two forwarding markers map to localized labels. Any other GUID, or a null one, falls
     * through to tryToGetLineNumber.
     */
    private fun setForwardGUID(): CharSequence? {
        val guid = selectedTask?.forwardGUID
        if (guid != null) {
            when (guid) {
                "<dontchangeforward>" -> return Localization.localize("IDS_FORWARDPROFILE_DONT_CHANGE")
                "<removeforwards>" -> return Localization.localize(R.string.IDS_FORWARDPROFILE_REMOVE)
            }
        }

        return selectedTask?.tryToGetLineNumber(ProcallApp.getInstance().persistenceManager)
    }

    /**
     * Both the status icon and the status text are set together, so every branch of the
     * absent-state switch updates them as a pair.
     */
    private fun setPresenceImageAndPresenceText(imageResource: Int, presenceText: String) {
        requireView().findViewById<ImageView>(R.id.presenceStatusImage).setImageResource(imageResource)
        requireView().findViewById<TextView>(R.id.presenceProfilStatusText).text = presenceText
    }


    override fun onClick(v: View?) {
            ProcallApp.getInstance().persistenceManager.presenceProfileWrapper = selectedTask
            // The extra "flagsId" is set to -2 for the activity that reads this result.
            finishActivityWithResult(Activity.RESULT_OK, Intent().apply { putExtra("flagsId", -2) })
    }
}
