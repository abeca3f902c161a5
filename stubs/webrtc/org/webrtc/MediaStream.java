// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the stream a remote track belongs to.
package org.webrtc;

public class MediaStream
{
	private final String id;

	MediaStream(String id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return "[" + id + "]";
	}
}
