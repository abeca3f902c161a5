// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the shared EGL context
// (the stand-in renders nothing).
package org.webrtc;

public interface EglBase
{
	interface Context
	{
	}

	static EglBase create()
	{
		Context context = new Context()
		{
		};
		return () -> context;
	}

	Context getEglBaseContext();
}
