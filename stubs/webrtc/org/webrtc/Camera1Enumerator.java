// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the cameras the old camera API lists,
// named by index and facing.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator
{
	public Camera1Enumerator(boolean captureToTexture)
	{
	}

	@Override
	public String[] getDeviceNames()
	{
		String[] names = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < names.length; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
		}
		return names;
	}

	@Override
	public boolean isFrontFacing(String deviceName)
	{
		return deviceName.endsWith("Facing front");
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler)
	{
		return new CameraCapturer();
	}
}
