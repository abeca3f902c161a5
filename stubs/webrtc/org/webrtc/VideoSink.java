// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): takes video frames.
package org.webrtc;

public interface VideoSink
{
	void onFrame(VideoFrame frame);
}
