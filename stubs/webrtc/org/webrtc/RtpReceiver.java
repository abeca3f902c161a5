// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the receiving side of a transceiver.
package org.webrtc;

public class RtpReceiver
{
	private final MediaStreamTrack track;

	RtpReceiver(MediaStreamTrack track)
	{
		this.track = track;
	}

	public MediaStreamTrack track()
	{
		return track;
	}
}
