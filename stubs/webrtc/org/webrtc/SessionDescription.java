// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): an offer or answer in SDP text.
package org.webrtc;

public class SessionDescription
{
	public enum Type
	{
		OFFER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description)
	{
		this.type = type;
		this.description = description;
	}
}
