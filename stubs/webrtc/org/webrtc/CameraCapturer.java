// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the capturer of a camera: it tells
// its observer when capture starts and stops (the stand-in opens no camera, so no frames come).
package org.webrtc;

import android.content.Context;

class CameraCapturer implements CameraVideoCapturer
{
	private CapturerObserver observer;
	private boolean capturing;

	@Override
	public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver)
	{
		observer = capturerObserver;
	}

	@Override
	public synchronized void startCapture(int width, int height, int framerate)
	{
		if (observer == null)
		{
			throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
		}
		capturing = true;
		observer.onCapturerStarted(true);
	}

	@Override
	public synchronized void stopCapture()
	{
		if (capturing)
		{
			capturing = false;
			observer.onCapturerStopped();
		}
	}

	@Override
	public void dispose()
	{
		stopCapture();
	}

	@Override
	public boolean isScreencast()
	{
		return false;
	}
}
