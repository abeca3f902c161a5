/*
 * Shows a local media file full screen. previewMedia launches this activity with a file Uri as its
 * data, and onCreate inflates its own layout and adds a fragment chosen by the file's MIME type.
 * The back button and onStop both leave through onBackPressed.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageButton
import java.io.File
import androidx.fragment.app.Fragment
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.asnconnector.util.MimeTypeUtils

class MediaPreviewActivity : AbstractActivity() {

    companion object {
        fun previewMedia(currentActivity: Activity, filePath: String) {
            val intent = Intent(currentActivity, MediaPreviewActivity::class.java)
            // The path travels as a file Uri, and createFragment reads it back from
            // intent.data.path.
            intent.data = Uri.fromFile(File(filePath))
            currentActivity.startActivityForResult(intent, 0)
        }
    }

    override fun willManageCustomLayoutContent() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_preview_activity)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // createFragment gives null when the intent has no data path, and then no fragment is
        // added and the frame stays empty.
        createFragment()?.let {  fragment ->
            supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment).commitAllowingStateLoss()
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    override fun putExtraArgs(fragmentArgs: Bundle) {
    }

    override fun createFragment(): Fragment? {
        val filePath = intent.data?.path ?: return null

        val fileMimeType = MimeTypeUtils.getMimeTypeForFileName(filePath)

        // A MIME type starting with "video", such as video/mp4, gets the video fragment, and every
        // other type gets the image fragment.
        return if (fileMimeType.startsWith("video") ) {
            MediaPreviewVideoFragment(filePath)
        } else {
            MediaPreviewImageFragment(filePath)
        }
    }

    override fun onStop() {
        super.onStop()
        onBackPressed()
    }
}
