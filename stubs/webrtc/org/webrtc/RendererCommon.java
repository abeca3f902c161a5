// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): how renderers scale and report.
package org.webrtc;

public class RendererCommon
{
	public interface RendererEvents
	{
	}

	public enum ScalingType
	{
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
	}
}
