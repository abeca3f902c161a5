// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the device's cameras.
package org.webrtc;

public interface CameraEnumerator
{
	String[] getDeviceNames();

	boolean isFrontFacing(String deviceName);

	CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
