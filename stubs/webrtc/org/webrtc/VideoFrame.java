// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a video frame.
package org.webrtc;

public class VideoFrame
{
}
