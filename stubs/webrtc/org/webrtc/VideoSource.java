// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the source of local video
// tracks; what a capturer hands its observer goes to them.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource
{
	final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
	private final CapturerObserver capturerObserver = new CapturerObserver()
	{
		@Override
		public void onCapturerStarted(boolean success)
		{
		}

		@Override
		public void onCapturerStopped()
		{
		}

		@Override
		public void onFrameCaptured(VideoFrame frame)
		{
			tracks.forEach(track -> track.deliver(frame));
		}
	};

	VideoSource()
	{
	}

	public CapturerObserver getCapturerObserver()
	{
		return capturerObserver;
	}

	public void dispose()
	{
		tracks.clear();
	}
}
