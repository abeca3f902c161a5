// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a factory of video encoders.
package org.webrtc;

public interface VideoEncoderFactory
{
}
