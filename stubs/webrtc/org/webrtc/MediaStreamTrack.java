// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a local or remote track,
// which the code can enable and disable.
package org.webrtc;

public class MediaStreamTrack
{
	private final String id;
	private final String kind;
	private volatile boolean enabled = true;

	MediaStreamTrack(String id, String kind)
	{
		this.id = id;
		this.kind = kind;
	}

	public String id()
	{
		return id;
	}

	/** "audio" or "video". */
	public String kind()
	{
		return kind;
	}

	public boolean enabled()
	{
		return enabled;
	}

	public boolean setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return true;
	}
}
