package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

import android.net.Uri
import android.os.Parcelable

/**
 * All events (forward and sharing) handled by the forwarding and sharing flow
 */
open class ForwardEvent(
    var itemToForwardIsFile: Boolean = false,
    var sourceConversationId: String = "",
    var sourceMessageSequenceId: Int = -1
) {

    /**
     * @return true if this event forwards an existing message, identified by
     * "conversation id" and "messageSequenceId"
     */
    fun isForwardEvent(): Boolean {
        // A sequence id of -1 marks "no source message", so this and isShareEvent() are always
        // exact opposites.
        return this.sourceMessageSequenceId != -1
    }

    /**
     * @return true if this event shares content without a source message, so it doesnt need
     * "conversation id" and "messageSequenceId" to process this
     */
    fun isShareEvent(): Boolean {
        return this.sourceMessageSequenceId == -1
    }

    enum class TypeOfShareEvent {
        TextShare, FileShare, MultiFileShare
    }

    /**
     * Share events never set the source message fields, so sourceMessageSequenceId stays -1 and
     * isShareEvent() is always true for them.
     */
    abstract class ForwardShareEvent(
        var typeOfShareEvent: TypeOfShareEvent, itemToForwardIsFile: Boolean
    ) : ForwardEvent(itemToForwardIsFile)

    /**
     * Event to be used for sharing a plain text from external to procall
     */
    class TextShareEvent(var shareText: String) :
        ForwardShareEvent(TypeOfShareEvent.TextShare, false)

    /**
     * Event to be used for sharing a single file from external to procall
     */
    class FileShareEvent(var uri: Uri) :
        ForwardShareEvent(TypeOfShareEvent.FileShare, true)

    /**
     * Event to be used for sharing multiple files from external to procall
     */
    class MultipleFileShareEvent(var uriList: ArrayList<Parcelable>) :
        ForwardShareEvent(TypeOfShareEvent.MultiFileShare, true)
}
