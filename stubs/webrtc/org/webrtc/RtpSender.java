// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the sending side of a transceiver;
// an audio sender has a DTMF sender.
package org.webrtc;

public class RtpSender
{
	final String streamId;
	private volatile MediaStreamTrack track;
	private final DtmfSender dtmfSender;

	RtpSender(String kind, MediaStreamTrack track, String streamId, PeerConnection connection)
	{
		this.track = track;
		this.streamId = streamId;
		dtmfSender = "audio".equals(kind) ? new DtmfSender(this, connection) : null;
	}

	public MediaStreamTrack track()
	{
		return track;
	}

	public boolean setTrack(MediaStreamTrack track, boolean takeOwnership)
	{
		this.track = track;
		return true;
	}

	/** Null for a video sender. */
	public DtmfSender dtmf()
	{
		return dtmfSender;
	}
}
