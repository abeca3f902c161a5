/*
 * Builds the display fields of a quoted reply: author name, message text and file transfer
 * wrapper, all derived from the replied-to event through the chat wrapper. With no event, author
 * and message are empty strings and fileTransfer is null.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.asn.AsnChatEvent
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper

class ReplyMessage(replyToEvent: AsnChatEvent?, chatWrapper: ChatWrapper) {

    val author: String = replyToEvent?.let {
        Localization.localize(chatWrapper.eventDisplayName(replyToEvent))
    } ?: ""

    val message: String = replyToEvent?.let {
        ChatItemMessage.createStringForEvent(replyToEvent, chatWrapper)
    } ?: ""

    val fileTransfer = replyToEvent?.let {
        ProcallApp.getInstance().fileTransferManager.getFileTransferWrapper(replyToEvent)
    }

}
