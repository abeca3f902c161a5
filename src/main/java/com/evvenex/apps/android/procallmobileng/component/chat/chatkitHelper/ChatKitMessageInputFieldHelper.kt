/*
 * Restyles the send and attachment buttons of a ChatKit MessageInput so they sit at the bottom
 * edge of the input instead of being centred vertically. Both buttons are looked up once by id
 * when the helper is built. The constructor applies the default styling with the attach button
 * disabled. Callers re-run both steps through the public method once they know whether attaching
 * is allowed.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.chatkitHelper

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.stfalcon.chatkit.messages.MessageInput

class ChatKitMessageInputFieldHelper(val messageInput: MessageInput) {
    /**
     * findViewById gives a nullable result here, so each handler returns early if the layout has
     * no such button.
     */
    private val sendButton = messageInput.findViewById<ImageButton>(R.id.messageSendButton)
    private val attachmentButton = messageInput.findViewById<ImageButton>(R.id.attachmentButton)

    init {
        handleSendButton()
        handleAttachButton(false)
    }

    fun initializeSendAndAttachButtonAndDoChangesForMaterialDesign(attachmentButtonIsEnabled: Boolean) {
        handleAttachButton(attachmentButtonIsEnabled)
        handleSendButton()
    }

    private fun handleAttachButton(attachmentButtonIsEnabled: Boolean) {
        // Only RelativeLayout params are adjusted; if the button is missing or has another parent
        // type, all later steps are skipped too, including visibility and the enabled state.
        val params = attachmentButton?.layoutParams as? RelativeLayout.LayoutParams ?: return
        params.removeRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageInput)
        attachmentButton?.layoutParams = params
        attachmentButton?.visibility = if (FeatureUtils.isFileTransferEnabled()) View.VISIBLE else View.GONE
        if (FeatureUtils.isMaterialDesignEnabled()) {
            // The enabled flag is applied only in material design, so without that feature the
            // argument has no effect.
            attachmentButton?.isEnabled = attachmentButtonIsEnabled
            attachmentButton?.setImageResource(R.drawable.attach_file_button_material_design)
            attachmentButton?.background = ProcallApp.getInstance().applicationContext.getDrawable(R.drawable.ripple_effect)
        }
    }

    private fun handleSendButton() {
        val params = sendButton?.layoutParams as? RelativeLayout.LayoutParams ?: return
        params.removeRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.messageInput)
        sendButton?.layoutParams = params

        if (FeatureUtils.isMaterialDesignEnabled()) {
            sendButton?.setImageResource(R.drawable.send_button_material_design)
            sendButton?.background = ProcallApp.getInstance().applicationContext.getDrawable(R.drawable.ripple_effect)
        }
    }
}
