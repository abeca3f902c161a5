// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the hardware and software video encoders.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory
{
	public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile)
	{
	}
}
