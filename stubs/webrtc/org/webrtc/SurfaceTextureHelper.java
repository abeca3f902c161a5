// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the helper that hands camera
// textures to a capturer, named after its thread.
package org.webrtc;

public class SurfaceTextureHelper
{
	private final String threadName;

	private SurfaceTextureHelper(String threadName)
	{
		this.threadName = threadName;
	}

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext)
	{
		return new SurfaceTextureHelper(threadName);
	}

	public void dispose()
	{
	}

	@Override
	public String toString()
	{
		return threadName;
	}
}
