// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a source of video frames.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer
{
	void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void dispose();

	boolean isScreencast();
}
