/*
 * Builds the notification settings screen from three switch rows: one for text chat, and one each
 * for incoming and missed calls, each group shown under a section title. Every row is a view in
 * the inflated layout that holds a text label, a switch layout and a switch. For each row the
 * fragment sets the label from a localized string, makes the switch area visible, loads the switch
 * state from Preferences, and writes any later change straight back to Preferences.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.db.Preferences
import com.evvenex.apps.android.procallmobileng.utils.Localization

import org.slf4j.LoggerFactory

/**
 * Screen where is possible to chose what events should throw notifications
 */
class NotificationSettingsFragment : AbstractFragment() {

    private val LOG = LoggerFactory.getLogger(NotificationSettingsFragment::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setTitle(getString(R.string.IDS_SETTINGS_NOTIFICATIONS))
        val v = inflater.inflate(R.layout.fragment_notification_settings, container, false)

        /*
         * TextChat
         */
        val textChatTitle = v.findViewById<View>(R.id.notification_settings_textchat_title)
        // Title and setting rows all use the same inner id for their label, so each lookup goes
        // through its own row view and not through the root view.
        textChatTitle.findViewById<TextView>(R.id.text).text = Localization.localize(R.string.IDS_CHAT_TITLE)
        val textChatSetting = v.findViewById<View>(R.id.notification_settings_textchat_setting)
        textChatSetting.findViewById<TextView>(R.id.text).text =
            Localization.localize(R.string.IDS_SETTINGS_NOTIFICATION_TEXTCHAT)
        // The switch area is set visible here so that this row shows a toggle.
        textChatSetting.findViewById<RelativeLayout>(R.id.switchLayout).visibility = View.VISIBLE
        // The saved state is set before the listener is attached, so loading the value does not
        // trigger a write back to Preferences.
        textChatSetting.findViewById<Switch>(R.id.stateSwitch).isChecked =
            Preferences.isNotificationForTextChatEnabled()
        // Every toggle is saved immediately from inside the listener.
        textChatSetting.findViewById<Switch>(R.id.stateSwitch).setOnCheckedChangeListener { _, isChecked ->
            Preferences.setNotificationForTextChat(isChecked)
        }

        /*
         * Calls
         */
        val callsTitle = v.findViewById<View>(R.id.notification_settings_calls_title)
        callsTitle.findViewById<TextView>(R.id.text).text = Localization.localize(R.string.IDS_TOOLBAR_CALLS)
        val incomingCallSetting = v.findViewById<View>(R.id.notification_settings_incoming_call_setting)
        incomingCallSetting.findViewById<TextView>(R.id.text).text =
            Localization.localize(R.string.IDS_INCOMING_CALL)
        incomingCallSetting.findViewById<RelativeLayout>(R.id.switchLayout).visibility = View.VISIBLE
        incomingCallSetting.findViewById<Switch>(R.id.stateSwitch).isChecked =
            Preferences.isNotificationForIncomingCallsEnabled()
        // This row follows the same order as the text chat row: label, visibility, initial state,
        // then listener.
        incomingCallSetting.findViewById<Switch>(R.id.stateSwitch).setOnCheckedChangeListener { _, isChecked ->
            Preferences.setNotificationForIncomingCalls(isChecked)
        }
        val missedCallSetting = v.findViewById<View>(R.id.notification_settings_missed_call_setting)
        missedCallSetting.findViewById<TextView>(R.id.text).text =
            Localization.localize(R.string.IDS_MY_CALL)
        missedCallSetting.findViewById<RelativeLayout>(R.id.switchLayout).visibility = View.VISIBLE
        missedCallSetting.findViewById<Switch>(R.id.stateSwitch).isChecked =
            Preferences.isNotificationForMissedCallsEnabled()
        missedCallSetting.findViewById<Switch>(R.id.stateSwitch).setOnCheckedChangeListener { _, isChecked ->
            Preferences.setNotificationForMissedCalls(isChecked)
        }
        // The view is returned unattached. The container passed to inflate only supplied its
        // layout params.
        return v
    }
}
