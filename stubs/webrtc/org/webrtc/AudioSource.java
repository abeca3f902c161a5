// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the source of a local audio track.
package org.webrtc;

public class AudioSource
{
	AudioSource()
	{
	}

	public void dispose()
	{
	}
}
