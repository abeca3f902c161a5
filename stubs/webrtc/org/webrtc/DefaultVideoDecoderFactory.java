// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the hardware and software video decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory
{
	public DefaultVideoDecoderFactory(EglBase.Context eglContext)
	{
	}
}
