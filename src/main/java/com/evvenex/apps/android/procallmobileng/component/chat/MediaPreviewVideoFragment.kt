/*
 * Plays a local video in a VideoView with its own play/pause button, seek slider and position
 * labels. When the VideoView is prepared, its player is stored in mediaPlayer and then started and
 * paused to show the first frame. Every control works through that stored player and does nothing
 * until it exists. Play and pause swap the button icon and call updateVideoProgress, which moves
 * the slider and label and, while playing, runs again every 50 ms through scheduleNext. Dragging
 * the slider seeks, and completion or onPause pauses.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.evvenex.apps.android.procallmobileng.Constants
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asnconnector.util.StringUtils
import java.io.File

/**
 * Plays a local video file with a custom play/pause button, seek slider and position labels. The
 * file name is kept in the arguments, so a fragment restored by the system still knows it.
 */
class MediaPreviewVideoFragment() : AbstractFragment() {

    constructor(videoFileName: String) : this() {
        arguments = Bundle().apply { putString("videoFileName", videoFileName) }
    }

    val videoFileName: String
        get() = arguments?.getString("videoFileName") ?: ""

    /**
     * Keeps at most one progress update queued: scheduleNext sets it and the queued update clears
     * it.
     */
    private var scheduled = false
    var isPlaying = false
    /**
     * Set on completion and cleared by resumeVideo. While it is set, updateVideoProgress draws a
     * full slider and shows the full duration.
     */
    var isCompleted = false
    /**
     * Stays null until the VideoView reports prepared, and the play, pause, seek and progress
     * methods skip their work while it is null.
     */
    var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.media_preview_video, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setVideoView()

        view.findViewById<ImageButton>(R.id.videoPlayPause).setOnClickListener {
            if (isPlaying) {
                pauseVideo()
            } else {
                resumeVideo()
            }
        }

        view.findViewById<SeekBar>(R.id.videoSlider).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // True only while the user holds the thumb, so progress set by updateVideoProgress
            // never triggers a seek.
            private var updateInProgress = false

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (updateInProgress) {
                    progressChanged()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                updateInProgress = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                updateInProgress = false
                //value is updated on onProgressChanged
            }
        })

        // Tapping the zoom area passes no forced value, so the controller flips between visible
        // and gone.
        view.findViewById<ZoomableViewGroup>(R.id.zoomControl).setOnClickListenerForZoomControl { toggleVideoControllerVisiblity() }

        view.findViewById<VideoView>(R.id.videoPreview).let { videoPreview ->
            videoPreview.setOnPreparedListener { mediaPlayer ->
                this.mediaPlayer = mediaPlayer
                view.findViewById<TextView>(R.id.videoDuration).text = posString(mediaPlayer.duration)
                mediaPlayer.start() // to get first frame of video shown
                mediaPlayer.pause()
            }
            videoPreview.setOnCompletionListener {
                isCompleted = true
                pauseVideo()
            }
        }

        // Keep the video controller above the activity's bottom controller
        activity?.findViewById<RelativeLayout>(R.id.bottomController)?.let { bottomControllerView ->
            val margin = bottomControllerView.measuredHeight

            (view.findViewById<RelativeLayout>(R.id.videoController).layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                params.setMargins(0, 0, 0, margin)
                // The bottom margin equals the bottom controller's measured height, which is 0 if
                // that view has not been measured yet.
                view.findViewById<RelativeLayout>(R.id.videoController).layoutParams = params
            }
        }
    }

    override fun onPause() {
        super.onPause()

        pauseVideo()
    }

    private fun setVideoView() {
        if (!StringUtils.isNullOrEmpty(videoFileName)) {
            val videoFile = File(videoFileName)
            // A missing, unreadable or empty file is checked again every 100 ms while the fragment
            // is added. An empty file name skips loading with no retry.
            if (videoFile.exists() && videoFile.canRead() && videoFile.length() > 0) {

                view!!.findViewById<VideoView>(R.id.videoPreview).setVideoPath(videoFileName)
                view!!.findViewById<VideoView>(R.id.videoPreview).requestFocus()
            } else {
                // File not ready yet, retry shortly
                UIThread.runDelayed({ if (isAdded) setVideoView() }, 100)
            }
        }
    }

    private fun toggleVideoControllerVisiblity(visible: Boolean? = null) {
        val controllerView = view!!.findViewById<RelativeLayout>(R.id.videoController)

        // A null visible never equals a Boolean, so a plain call always toggles. A forced value
        // changes the view only when it differs; for example, pauseVideo passes true, which shows
        // a hidden controller and leaves a visible one alone.
        if (visible == (controllerView.visibility == View.VISIBLE)) {
            /*if forced visible state is the same as current visible state, then do nothing*/
            return
        }

        controllerView.visibility = if (controllerView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun resumeVideo() {
        mediaPlayer?.let {
            it.start()
            isPlaying = true
            isCompleted = false
            view!!.findViewById<ImageButton>(R.id.videoPlayPause).foreground = Images.getTintedDrawable(R.drawable.media_pause_circular, 64, Constants.WHITE)
            // isPlaying is now true, so this call starts the 50 ms refresh loop.
            updateVideoProgress()
        }
    }

    private fun pauseVideo() {
        mediaPlayer?.let {
            it.pause()
            isPlaying = false
            view!!.findViewById<ImageButton>(R.id.videoPlayPause).foreground = Images.getTintedDrawable(R.drawable.media_play_circular, 64, Constants.WHITE)
            updateVideoProgress()
            toggleVideoControllerVisiblity(true)
        }
    }

    private fun progressChanged() {
        mediaPlayer?.let { player ->
            val value = view!!.findViewById<SeekBar>(R.id.videoSlider).let {
                (player.duration * it.progress) / it.max
            }
            // Example: a duration of 60000 ms with progress 25 of max 100 seeks to 15000 ms.
            player.seekTo(value)
            view!!.findViewById<TextView>(R.id.videoCurentPos).text = posString(player.currentPosition)
        }
    }

    private fun updateVideoProgress() {
        mediaPlayer?.let { player ->

            val progress = view!!.findViewById<SeekBar>(R.id.videoSlider).let {
                /*if we are at the end of video, then force even progress drawing*/
                if (isCompleted) it.max else (it.max * player.currentPosition) / player.duration
            }
            // Example: max 100 and a position of 30000 ms in a 60000 ms video give progress 50.
            view!!.findViewById<SeekBar>(R.id.videoSlider).progress = progress

            view!!.findViewById<TextView>(R.id.videoCurentPos).text = posString(if (isCompleted) player.duration else player.currentPosition)

            // After a pause, the loop stops at the next tick because isPlaying is false.
            if (isPlaying) {
                scheduleNext()
            }
        }
    }

    private fun scheduleNext() {
        if (!scheduled) {
            scheduled = true
            UIThread.runDelayed({
                // The flag is cleared before the update runs, so that update can queue the next
                // tick.
                scheduled = false
                updateVideoProgress()
            }, 50)
        }
    }

    private fun posString(pos: Int): String {
        // Example: 125400 ms becomes 125 s and then "2:05". Minutes never roll into hours, so
        // 3725000 ms shows "62:05".
        val seconds = pos / 1000
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}
