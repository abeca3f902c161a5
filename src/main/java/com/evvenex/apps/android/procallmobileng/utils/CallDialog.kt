/*
 * Builds a chooser of ways to reach one contact and acts on the tapped entry.
 * createArrayOfPossibleLines maps each shown label to a value: an audio-chat entry whose value is
 * its own localized label, then one entry per phone number. showCallDialog lists the keys in
 * insertion order and sends the chosen value to an audio-chat action or to a phone call.
 */
package com.evvenex.apps.android.procallmobileng.utils

import android.app.AlertDialog
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.StringUtils
import com.evvenex.procallclient.Action
import com.evvenex.procallclient.contact.ContactDetailHelper
import com.evvenex.procallclient.contact.ContactDetailSection

class CallDialog(val abstractActivity: AbstractActivity, var sections: List<ContactDetailSection?>?, var contactWrapper: ContactWrapper) {
    private val audioChatString = Localization.localize(R.string.IDS_AUDIO_CHAT)

    /**
     * A LinkedHashMap keeps audio chat first and phone numbers in section order; a repeated label
     * keeps its first position but takes the last value.
     */
    fun createArrayOfPossibleLines(): LinkedHashMap<String, String> {
        val lines: LinkedHashMap<String, String> = linkedMapOf()

        if (ContactDetailHelper.isValidSipContact(contactWrapper) && ProcallApp.getInstance().contactManager.hasAudioChatRight()) {
            lines[audioChatString] = audioChatString
        }

        sections?.filterNotNull()?.filter { it.type === ContactDetailSection.ContactDetailSectionType.PhoneNumbers }
            ?.forEach { section ->
                section.entries.forEach { detail ->
                    detail.value?.let {
                        // The key is the formatted number plus the localized detail title in
                        // parentheses, while the value stays the unformatted number passed to the
                        // dialer.
                        lines[StringUtils.formatPhoneNumber(it) + " (${Localization.localize(detail.title)})"] = it
                    }
                }
            }

        return lines
    }

    fun showCallDialog() {
        val builder = AlertDialog.Builder(abstractActivity)
        builder.setTitle(abstractActivity.getString(R.string.IDS_CONTACT_POSSIBILITES))
        val lines = createArrayOfPossibleLines()
        val possibleLines = lines.keys.toList()
        builder.setItems(possibleLines.toTypedArray()) { _, which ->
            val phoneLabel = possibleLines[which]
            val phone = lines[phoneLabel]
            phone?.let {
                // The audio-chat entry carries no number, so it is recognized by its value
                // equalling the localized label.
                if (phone == audioChatString) {
                    Communication.onAction(abstractActivity, Action.AUDIO_CHAT, contactWrapper, null)
                } else {
                    Communication.makeCallDialog(abstractActivity, phone)
                }
            }
        }
        builder.create().show()
    }
}
