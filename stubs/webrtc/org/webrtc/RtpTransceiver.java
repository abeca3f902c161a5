// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a sender and a receiver of one
// kind of media, bound to a media section of the session descriptions by its mid.
package org.webrtc;

import java.util.UUID;

public class RtpTransceiver
{
	final String kind;
	final RtpSender sender;
	private final RtpReceiver receiver;
	String mid;
	/** The direction of the remote description's media section, as the remote side sees it. */
	String remoteDirection = "sendrecv";
	boolean receiving;

	RtpTransceiver(String kind, MediaStreamTrack track, String streamId, PeerConnection connection)
	{
		this.kind = kind;
		sender = new RtpSender(kind, track, streamId, connection);
		String id = UUID.randomUUID().toString();
		receiver = new RtpReceiver("audio".equals(kind) ? new AudioTrack(id) : new VideoTrack(id));
	}

	public RtpReceiver getReceiver()
	{
		return receiver;
	}
}
