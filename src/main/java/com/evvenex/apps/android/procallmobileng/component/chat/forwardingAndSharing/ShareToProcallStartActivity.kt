/*
 * Reads an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent, records the kind of shared content
 * in shareToProcallState and keeps the text, single URI or URI list in fields. The intent is
 * parsed before super.onCreate runs, so the fields are set before the base class starts its own
 * setup. putExtraArgs copies these fields into the ChatFragment's argument Bundle. If an intent
 * matches no handler, or its extras are missing, the state stays NONE.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import androidx.fragment.app.Fragment

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity
import com.evvenex.apps.android.procallmobileng.component.chat.ChatFragment

import org.slf4j.LoggerFactory

/**
 * Handles "share a text, file or multiple files from external apps to procall" and passes the
 * shared content to a ChatFragment via putExtraArgs().
 */
class ShareToProcallStartActivity : AbstractActivity() {
    private val LOG = LoggerFactory.getLogger(ChatActivity::class.java)
    var shareToProcallState: ShareToProcallState = ShareToProcallState.NONE
    var stringToShare: String = ""
    var uriToShare: Uri = Uri.EMPTY

    // Intent handler only addresses text, files and multiple files:
    var listOfFileUri: ArrayList<Parcelable> = ArrayList()

    val listOfPossibleDataTypes = listOf("application/", "video/", "image/", "text/", "audio/", "*/")

    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.debug("ChatActivity onCreate", "onCreate")

        if (intent?.action == Intent.ACTION_SEND) {
            Log.d("intentHere", intent.type ?: "null")
            // Only an exact "text/plain" goes to the text handler. Other text types such as
            // "text/html" pass the prefix check and are treated as a file.
            if ("text/plain" == intent.type) {
                handleShareText(intent)
            } else if (checkDataType(intent)) {
                handleShareFile(intent)
            }
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE && checkDataType(intent)) {
            handleShareMultipleFiles(intent)
        }

        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        return ChatFragment()
    }

    override fun putExtraArgs(fragmentArgs: Bundle) {
        // The state and text are always written, even for NONE or file shares, where the text is
        // still "".
        fragmentArgs.putSerializable("share_to_procall", shareToProcallState)
        fragmentArgs.putSerializable("share_text_to_procall", stringToShare)

        // Both branches use the same key, but with a String for one file and a Parcelable list for
        // several. A reader must check the state first to know which type to read.
        if (shareToProcallState == ShareToProcallState.SHARE_SINGLE_FILE) {
            LOG.debug("ChatActivity putExtraArgs", ShareToProcallState.SHARE_SINGLE_FILE)
            fragmentArgs.putSerializable("share_file_uri_to_procall", uriToShare.toString())
        } else if (shareToProcallState == ShareToProcallState.SHARE_MULTIPLE_FILE) {
            LOG.debug("ChatActivity putExtraArgs", ShareToProcallState.SHARE_MULTIPLE_FILE)
            fragmentArgs.putParcelableArrayList("share_file_uri_to_procall", listOfFileUri )
        }

    }


    /**
     * A null intent or a null MIME type gives false.
     */
    private fun checkDataType(intent: Intent?): Boolean {
        for (i in listOfPossibleDataTypes) {
            if (intent?.type?.startsWith(i) == true) {
                LOG.debug("ChatActivity checkDataType", "Datatype: $i")
                return true
            }
        }
        return false
    }

    /**
     * If EXTRA_TEXT is missing, this falls back to EXTRA_STREAM. If that is missing too, nothing
     * changes.
     */
    private fun handleShareText(intent: Intent) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
            shareToProcallState = ShareToProcallState.SHARE_TEXT
            stringToShare = it
            LOG.debug("ChatActivity handleShareText", "plain text")
        } ?: kotlin.run {
            //If text is null --> try it as a Uri, so use the handleShareFile-fun...
            LOG.debug("ChatActivity handleShareText", "handleShareFile text")
            handleShareFile(intent)
        }
    }

    /**
     * An extra that is not a Uri fails the safe cast and is ignored.
     */
    private fun handleShareFile(intent: Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
            LOG.debug("ChatActivity handleShareFile", "SHARE_SINGLE_FILE")
            shareToProcallState = ShareToProcallState.SHARE_SINGLE_FILE
            uriToShare = it
        }
    }

    /**
     * The list is stored as is, and its elements are not checked to be Uri.
     */
    private fun handleShareMultipleFiles(intent: Intent) {
        (intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM))?.let {
            LOG.debug("ChatActivity handleShareMultipleFiles", "SHARE_MULTIPLE_FILE")
            shareToProcallState = ShareToProcallState.SHARE_MULTIPLE_FILE
            listOfFileUri = it
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
}
