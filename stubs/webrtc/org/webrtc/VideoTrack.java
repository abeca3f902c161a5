// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a video track; the frames
// its source delivers go to its sinks while it is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack
{
	private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

	VideoTrack(String id)
	{
		super(id, "video");
	}

	public void addSink(VideoSink sink)
	{
		if (sink == null)
		{
			throw new IllegalArgumentException("The VideoSink is not allowed to be null");
		}
		sinks.add(sink);
	}

	public void removeSink(VideoSink sink)
	{
		sinks.remove(sink);
	}

	void deliver(VideoFrame frame)
	{
		if (enabled())
		{
			sinks.forEach(sink -> sink.onFrame(frame));
		}
	}
}
