// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the software video encoders.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory
{
}
