// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a camera's video capturer.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer
{
	interface CameraEventsHandler
	{
	}
}
