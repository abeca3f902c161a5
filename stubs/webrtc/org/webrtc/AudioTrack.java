// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack
{
	AudioTrack(String id)
	{
		super(id, "audio");
	}
}
