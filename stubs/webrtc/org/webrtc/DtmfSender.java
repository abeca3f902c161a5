// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the DTMF sender of an audio sender;
// it takes tones once the sender has a track and the session is negotiated with telephone-event.
package org.webrtc;

public class DtmfSender
{
	private final RtpSender sender;
	private final PeerConnection connection;
	private String tones = "";

	DtmfSender(RtpSender sender, PeerConnection connection)
	{
		this.sender = sender;
		this.connection = connection;
	}

	public boolean canInsertDtmf()
	{
		return sender.track() != null && connection.negotiated("telephone-event");
	}

	/** Queues the tones (0-9, A-D, *, #, "," a 2 s pause), replacing those queued; duration 40..6000 ms, gap at least 30 ms. */
	public synchronized boolean insertDtmf(String tones, int duration, int interToneGap)
	{
		if (!canInsertDtmf() || !tones.matches("[0-9A-Da-d*#,]*") || duration < 40 || duration > 6000 || interToneGap < 30)
		{
			return false;
		}
		this.tones = tones.toUpperCase();
		return true;
	}

	/** The tones queued. */
	public synchronized String tones()
	{
		return tones;
	}
}
