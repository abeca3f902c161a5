// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): what a video capturer reports to its source.
package org.webrtc;

public interface CapturerObserver
{
	void onCapturerStarted(boolean success);

	void onCapturerStopped();

	void onFrameCaptured(VideoFrame frame);
}
