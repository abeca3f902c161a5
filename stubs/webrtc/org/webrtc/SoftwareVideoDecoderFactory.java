// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the software video decoders.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory
{
}
