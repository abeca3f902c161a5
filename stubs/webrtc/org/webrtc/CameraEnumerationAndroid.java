// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the capture formats of a camera.
package org.webrtc;

public class CameraEnumerationAndroid
{
	public static class CaptureFormat
	{
		public static class FramerateRange
		{
			/** Frames per second times 1000. */
			public int min;
			public int max;

			public FramerateRange(int min, int max)
			{
				this.min = min;
				this.max = max;
			}
		}

		public final int width;
		public final int height;
		public final FramerateRange framerate;

		public CaptureFormat(int width, int height, int minFramerate, int maxFramerate)
		{
			this.width = width;
			this.height = height;
			framerate = new FramerateRange(minFramerate, maxFramerate);
		}
	}
}
