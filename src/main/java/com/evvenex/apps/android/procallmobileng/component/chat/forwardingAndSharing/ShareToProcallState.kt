/*
 * Marks which kind of external content, if any, is being shared into chat.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

enum class ShareToProcallState {
    NONE, SHARE_TEXT, SHARE_SINGLE_FILE, SHARE_MULTIPLE_FILE
}
