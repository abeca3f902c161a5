/*
 * Turns a call's drop reason and state into user-facing text and into an android.telecom
 * DisconnectCause code. Each function is a stateless lookup in the companion object. A null reason
 * is treated as GeneralError and a null state as CallProcessing before matching, so every input
 * gives a result. The text functions pick a string resource and pass it through
 * Localization.localize.
 */
package com.evvenex.apps.android.procallmobileng.utils

import android.telecom.DisconnectCause
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.asnconnector.manager.objectwrapper.AVCallState
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason

class ConnectionServiceTextProvider {

    companion object {
        fun getTextForDropReason(dropReason: AVDropReason?, iDropped: Boolean, isIncoming: Boolean): String {
            // This when is an expression with no else branch, so it must cover every AVDropReason
            // constant and a new constant forces a new case here.
            val text = when (dropReason ?: AVDropReason.GeneralError) {
                AVDropReason.OtherPartyGotTheCall -> {
                    // Another party taking the call reads as a generic error for an outgoing call
                    // and as a remote hang-up for an incoming one.
                    if (!isIncoming) {
                        R.string.IDS_ERROR_AVCALL_GENERIC_ERROR
                    } else {
                        R.string.IDS_AVCALLSTATE_REMOTEHANGUP
                    }
                }
                // NormalCallClearing and NoCause both split on iDropped: local hang-up text when
                // this side ended the call, remote hang-up text otherwise.
                AVDropReason.NormalCallClearing -> if (iDropped) {
                    R.string.IDS_AVCALLSTATE_HANGUP
                } else {
                    R.string.IDS_AVCALLSTATE_REMOTEHANGUP
                }
                AVDropReason.NoCause -> if (iDropped) {
                    R.string.IDS_AVCALLSTATE_HANGUP
                } else {
                    R.string.IDS_AVCALLSTATE_REMOTEHANGUP
                }
                AVDropReason.ConnectTimeout -> R.string.IDS_CALL_DISCONNECTEDUNCONNECTEDOUTBOUND
                AVDropReason.MediaConnectionTimeout -> R.string.IDS_AV_MEDIA_TIMEOUT
                AVDropReason.Busy -> R.string.IDS_PARTNER_BUSY
                AVDropReason.Reject -> {
                    R.string.IDS_AVCALLSTATE_REMOTEHANGUP
                }
                AVDropReason.GeneralError -> R.string.IDS_ERROR_AVCALL_GENERIC_ERROR
            }

            return Localization.localize(text)
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun getTextForIncomingCallUpdate(dropReason: AVDropReason?, callState: AVCallState?): String {
            // Only Destroyed consults the drop reason; Connect reads as connected, and every other
            // state, including a null one, reads as disconnected.
            val text = when (callState ?: AVCallState.CallProcessing) {
                AVCallState.Destroyed -> {
                    when (dropReason ?: AVDropReason.GeneralError) {
                        AVDropReason.Busy -> R.string.IDS_PARTNER_BUSY
                        // Here a Reject gives the local hang-up text, whereas getTextForDropReason
                        // shows it as a remote hang-up.
                        AVDropReason.Reject -> R.string.IDS_AVCALLSTATE_HANGUP
                        AVDropReason.NormalCallClearing -> R.string.IDS_AVCALLSTATE_REMOTEHANGUP
                        else -> R.string.IDS_AVCALLSTATE_DISCONNECTED
                    }
                }
                AVCallState.Connect -> R.string.IDS_AVCALLSTATE_CONNECTED
                else -> R.string.IDS_AVCALLSTATE_DISCONNECTED
            }
            return Localization.localize(text)
        }

        fun getDisconnectCause(dropReason: AVDropReason?, iDropped: Boolean): Int {
            // Example: NoCause gives LOCAL when iDropped is true and REMOTE when false;
            // ConnectTimeout, MediaConnectionTimeout, GeneralError and a null reason all fall to
            // ERROR.
            return when (dropReason ?: AVDropReason.GeneralError) {
                AVDropReason.NormalCallClearing -> DisconnectCause.OTHER
                AVDropReason.Busy -> DisconnectCause.BUSY
                AVDropReason.Reject -> DisconnectCause.REJECTED
                AVDropReason.NoCause -> if (iDropped) {
                    DisconnectCause.LOCAL
                } else {
                    DisconnectCause.REMOTE
                }
                AVDropReason.OtherPartyGotTheCall -> DisconnectCause.ANSWERED_ELSEWHERE
                else -> DisconnectCause.ERROR
            }
        }
    }
}
