package com.evvenex.apps.android.procallmobileng.component.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asnconnector.util.StringUtils
import java.io.File

/**
 * Shows a local image file with Glide once the file is ready to read. The file name is kept in
 * the arguments, so a fragment restored by the system still knows it.
 */
class MediaPreviewImageFragment() : AbstractFragment() {

    constructor(imageFileName: String) : this() {
        arguments = Bundle().apply { putString("imageFileName", imageFileName) }
    }

    val imageFileName: String
        get() = arguments?.getString("imageFileName") ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.media_preview_image, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setImageView()
    }

    /**
     * An empty name shows nothing and never retries. Otherwise this polls every 100 ms until the
     * file exists, is readable and is non-empty, and stops once the fragment is detached.
     */
    private fun setImageView() {
        if (!StringUtils.isNullOrEmpty(imageFileName)) {
            val imageFile = File(imageFileName)
            if (imageFile.exists() && imageFile.canRead() && imageFile.length() > 0) {
                Glide.with(this).load(imageFile).into(view!!.findViewById<ImageView>(R.id.imagePreview))
            } else {
                // File not ready yet, retry shortly
                UIThread.runDelayed({ if (isAdded) setImageView() }, 100)
            }
        }
    }
}
