/*
 * Lets the user pick photos from the camera or media from the gallery, previews them in a
 * swipeable pager above a strip of thumbnails, and returns the chosen file paths to the calling
 * fragment. The companion helpers start it with a source, and onCreate opens the matching picker
 * at once. onActivityResult turns the picker's result into file paths and passes them to
 * addMediaFiles, which builds thumbnails and rebuilds the pager. thumbnailLayouts and
 * mediaFileList share one index, and so does selectedImages for gallery picks, so every removal
 * must touch all of them at the same position.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.evvenex.apps.android.procallmobileng.Constants
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.Calculation
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asnconnector.util.MimeTypeUtils
import kotlinx.android.synthetic.main.media_send.*
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaSendPreviewActivity: AbstractActivity() {

    companion object {
        val MEDIA_SOURCE = "MEDIA_SOURCE"
        val MEDIA_FILES = "MEDIA_FILES"

        /**
         * The value doubles as the request code when a picker is launched, so onActivityResult
         * maps the code back to a source with getMediaSourceByValue.
         */
        enum class MediaSource(val value: Int) {
            Camera(0),
            Gallery(1)
        }

        fun startWithCamera(fragment: AbstractFragment, requestCode: Int) {
            val intent = Intent(fragment.context, MediaSendPreviewActivity::class.java)
            intent.putExtra(MEDIA_SOURCE, MediaSource.Camera.value)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun startWithGallery(fragment: AbstractFragment, requestCode: Int) {
            val intent = Intent(fragment.context, MediaSendPreviewActivity::class.java)
            intent.putExtra(MEDIA_SOURCE, MediaSource.Gallery.value)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns an empty list when the extra is absent, so callers never see null.
         */
        fun getMediaFiles(data: Intent): List<String> {
            val mediaFiles = data.getStringArrayExtra(MediaSendPreviewActivity.MEDIA_FILES)
            return mediaFiles?.toList() ?: emptyList()
        }
    }

    /**
     * Entry i is the thumbnail for mediaFileList[i]; addMediaFiles and removeMediaFile keep the
     * two lists in step.
     */
    private val thumbnailLayouts: MutableList<RelativeLayout> = mutableListOf()
    /**
     * Four workers decode thumbnail bitmaps off the main thread; onDestroy interrupts whatever is
     * still queued.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Lazy because the intent is only read after the activity exists; a missing or unknown extra
     * falls back to Gallery.
     */
    private val mediaSource: MediaSource by lazy {
        getMediaSourceByValue(intent.getIntExtra(MEDIA_SOURCE , MediaSource.Gallery.value)) ?: MediaSource.Gallery
    }
    private val mediaFileList: MutableList<String> = mutableListOf()
    /**
     * The gallery selection, kept in the same order as the first entries of mediaFileList, so the
     * picker can reopen with it preselected and new results can be compared against it.
     */
    private val selectedImages: ArrayList<Image> = arrayListOf()

    /**
     * Returns null for any value that matches no source, such as an unrelated request code.
     */
    private fun getMediaSourceByValue(value: Int): MediaSource? {
        for (source in MediaSource.values()) {
            if (source.value == value) {
                return source
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.media_send)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The adapter holds the live mutable list, but later changes install a new adapter instead
        // of notifying this one.
        mediaSendPager.adapter = MediaSendPagerAdapter(supportFragmentManager, mediaFileList)
        mediaSendPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                setSelectedPage(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        backButton.setOnClickListener { onBackPressed() }
        deleteButton.setOnClickListener { removeMediaFile(mediaSendPager.currentItem)  }
        addButton.setOnClickListener { startPickerActivity() }
        sendButton.setOnClickListener { onSendPressed() }

        // Runs while the list is still empty, so the delete button starts hidden.
        updateUserInterface()

        // mediaFileList is a new field on every onCreate, so the picker opens each time the
        // activity is created.
        if (mediaFileList.isEmpty()) {
            startPickerActivity()
        }
    }

    override fun onDestroy() {
        executorService.shutdownNow()
        super.onDestroy()
    }

    override fun willManageCustomLayoutContent(): Boolean = true

    fun updateUserInterface() {
        // Delete is shown only with two or more files, so deleting can never empty the list; with
        // one file the button is gone.
        deleteButton.visibility = if (mediaFileList.size > 1) View.VISIBLE else View.GONE
    }

    override fun createFragment(): Fragment? = null
    override fun putExtraArgs(fragmentArgs: Bundle) {}

    /**
     * With this behavior only the page on screen reaches the resumed state; the other cached
     * fragments stay started.
     */
    private inner class MediaSendPagerAdapter(fm: FragmentManager, val fileList: List<String>) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return fileList.size
        }

        override fun getItem(position: Int): Fragment {
            val fileName = fileList[position]
            // The page type depends only on the MIME prefix, so any name whose type starts with
            // "video" gets the video fragment and every other name gets the image fragment.
            val fileType: String = MimeTypeUtils.getMimeTypeForFileName(fileName)
            if (fileType.startsWith("video")) {
                return MediaPreviewVideoFragment(fileList[position])
            }
            return MediaPreviewImageFragment(fileList[position])
        }
    }

    fun addMediaFiles(addedMediaFiles: List<String>) {
        if (addedMediaFiles.isEmpty()) return

        addedMediaFiles.forEach {
            val fileType: String = MimeTypeUtils.getMimeTypeForFileName(it)
            val isVideo = fileType.startsWith("video")

            // Each thumbnail is a 50dp square with 2dp padding, and the padding shows the
            // highlight colour set by setSelectedPage.
            val thumbnailLayout = RelativeLayout(imageThumbnailLayout.context)
            val padding = Calculation.dpToPixels(2)
            thumbnailLayout.setPadding(padding, padding, padding, padding)
            // layoutParams exist only after addView, which is why the view is added before its
            // width and height are set.
            imageThumbnailLayout.addView(thumbnailLayout)
            thumbnailLayout.layoutParams.width = Calculation.dpToPixels(50)
            thumbnailLayout.layoutParams.height = Calculation.dpToPixels(50)

            val imageView = ImageView(this)
            imageView.setBackgroundColor(Constants.BLACK.defaultColor)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            thumbnailLayout.addView(imageView)

            if (isVideo) {
                // Video thumbnails get a 16dp play badge laid over the black image background.
                val videoThumbnailImageView = RelativeLayout(imageThumbnailLayout.context)
                thumbnailLayout.addView(videoThumbnailImageView)
                videoThumbnailImageView.layoutParams.width = Calculation.dpToPixels(16)
                videoThumbnailImageView.layoutParams.height = Calculation.dpToPixels(16)
                videoThumbnailImageView.background = Images.getTintedDrawable(R.drawable.circle, Constants.BLACK)
                videoThumbnailImageView.foreground = Images.getTintedDrawable(R.drawable.media_play_circular, Constants.WHITE)
            }

            thumbnailLayout.requestLayout()

            thumbnailLayouts.add(thumbnailLayout)
            // indexOf runs when the thumbnail is clicked, so the index stays right after earlier
            // thumbnails are removed.
            imageView.setOnClickListener {
                setSelectedPage(thumbnailLayouts.indexOf(thumbnailLayout))
            }

            // Highlights the new thumbnail when it sits at the pager's current position, for
            // example the first file ever added at index 0.
            if (thumbnailLayouts.size - 1 == mediaSendPager.currentItem) {
                setSelectedPage(mediaSendPager.currentItem)
            }

            // The decoded bitmap is posted back to the UI thread and dropped if the activity is
            // finishing or destroyed by then.
            executorService.execute {
                val srcBmp = if (isVideo) Images.createBitmapFromVideoFile(it) else Images.createBitmapFromFile(it, 300)
                UIThread.run {
                        if (!isFinishing && !isDestroyed) {
                            imageView.setImageBitmap(srcBmp)
                        }
                    }
            }
        }

        // previousSize is the index of the first new file; with 2 existing and 3 added, the pager
        // jumps to page 2.
        val previousSize = mediaFileList.size
        this.mediaFileList.addAll(addedMediaFiles)

        // A fresh adapter makes the pager build its pages again for the longer list.
        mediaSendPager.adapter = MediaSendPagerAdapter(supportFragmentManager, mediaFileList)
        mediaSendPager.requestLayout()
        setSelectedPage(previousSize)

        updateUserInterface()
    }

    /**
     * Removes the same index from the thumbnails, the file list and, when it is in range,
     * selectedImages; in camera mode selectedImages stays empty, so only the first two change.
     */
    private fun removeMediaFile(index: Int) {
        imageThumbnailLayout.removeView(thumbnailLayouts[index])
        thumbnailLayouts.removeAt(index)
        imageThumbnailLayout.requestLayout()

        mediaFileList.removeAt(index)
        mediaSendPager.adapter = MediaSendPagerAdapter(supportFragmentManager, mediaFileList)
        mediaSendPager.requestLayout()

        if (index < selectedImages.size) {
            selectedImages.removeAt(index)
        }

        // Keeps the same position unless the last item was removed; with 3 files and index 2
        // removed, page 1 is selected.
        setSelectedPage(if (index >= mediaFileList.size) mediaFileList.size - 1 else index)

        updateUserInterface()
    }

    private fun addNewImagesFromCamera(photos: Collection<Uri>) {
        val newMediaFiles: MutableList<String> = mutableListOf()
        photos.forEach {
            newMediaFiles.add(DocumentUtils.getFilePath(it))
        }
        addMediaFiles(newMediaFiles)
    }

    /**
     * Compares the saved selection with the picker's full new selection by id, walking both in
     * order. Given saved [A,B,C] and new [A,C,D], A matches, B does not match C so index 1 is
     * removed, leaving [A,C], then C matches, and D is appended as new. Since removeMediaFile also
     * shrinks selectedImages, selectedImageIndex is not advanced after a removal.
     */
    private fun setSelectedImagesForGallery(newImages: List<Image>) {
        val newMediaFiles: MutableList<String> = mutableListOf()
        var newImageIndex = 0
        var selectedImageIndex = 0

        while (selectedImageIndex < selectedImages.size) {
            if ((newImageIndex >= newImages.size) || (newImages[newImageIndex].id != selectedImages[selectedImageIndex].id)) {
                removeMediaFile(newImageIndex)
            }
            else {
                newImageIndex += 1
                selectedImageIndex += 1
            }
        }

        while (newImageIndex < newImages.size) {
            selectedImages.add(newImages[newImageIndex])
            newMediaFiles.add(newImages[newImageIndex].path)
            newImageIndex += 1
        }

        addMediaFiles(newMediaFiles)
    }

    /**
     * Setting currentItem fires onPageSelected, which calls this method again; the equality check
     * ends that second call without another page change.
     */
    private fun setSelectedPage(selectedIndex: Int) {
        if (mediaSendPager.currentItem != selectedIndex) {
            mediaSendPager.currentItem = selectedIndex
        }
        for ((index, layout) in thumbnailLayouts.withIndex()) {
            if (index == selectedIndex) {
                layout.setBackgroundColor(Constants.TINT.defaultColor)
            }
            else {
                layout.setBackgroundColor(Constants.TRANSPARENT.defaultColor)
            }
        }
        scrollToThumbnailIfNotVisible(selectedIndex)
    }

    /**
     * Assumes every thumbnail is as wide as the first. thumbnailRight holds the thumbnail's start
     * x and thumbnailLeft its end: with 100px thumbnails, index 3 spans 300 to 400. A visible
     * window of 0 to 250 ends before 400, so the strip scrolls to 300.
     */
    private fun scrollToThumbnailIfNotVisible(thumbnailIndex: Int) {
        if (thumbnailIndex >= 0 && thumbnailLayouts.size > thumbnailIndex) {
            val thumbnailFullSize = thumbnailLayouts[0].width
            val thumbnailRight = thumbnailIndex * thumbnailFullSize // thumbnail 0 starts at 0 
            val thumbnailLeft = thumbnailRight + thumbnailFullSize

            // Widths are 0 before the first layout pass, so nothing scrolls until the thumbnails
            // have been measured.
            if (thumbnailFullSize > 0) {
                val scrollWindowLeft = imageThumbnailScrollView.scrollX
                val scrollWindowRight = scrollWindowLeft + imageThumbnailScrollView.width

                if (scrollWindowRight < thumbnailLeft || scrollWindowLeft > thumbnailRight) {
                    imageThumbnailScrollView.smoothScrollTo(thumbnailRight, 0)
                }
            }
        }
    }

    private fun startPickerActivity() {
        when (mediaSource) {
            MediaSource.Camera -> CameraPickerActivity.start(this, mediaSource.value)
            // The current selection is passed so the gallery reopens with those images already
            // checked.
            MediaSource.Gallery -> MediaPickerActivity.startWithImagesSelected(this, selectedImages, mediaSource.value)
        }
    }

    private fun onSendPressed() {
        val intent = Intent()
        // Sent as a String array, which getMediaFiles reads back on the caller's side.
        intent.putExtra(MEDIA_FILES, mediaFileList.toTypedArray())
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // The request code is read as a MediaSource value, matching how startPickerActivity
            // launched the picker.
            val source = getMediaSourceByValue(requestCode)
            if (source != null) {
                when (source) {
                    MediaSource.Camera -> {
                        data?.let {
                            val photos = DocumentUtils.getDocumentUriList(it)
                            addNewImagesFromCamera(photos)
                        }
                    }
                    MediaSource.Gallery -> {
                        // The picker returns the whole current selection, not only the additions,
                        // which is why it is compared against selectedImages rather than appended.
                        val newImages = ImagePicker.getImages(data)
                        newImages?.let { setSelectedImagesForGallery(it) }
                    }
                }
            }
        }
        // If no file are selected return back
        if (mediaFileList.isEmpty()) {
            // This check also runs after a cancelled or failed pick, so cancelling the first
            // picker closes this screen too.
            onBackPressed()
        }
    }
}
