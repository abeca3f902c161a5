// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the candidate pair ICE selected.
package org.webrtc;

public final class CandidatePairChangeEvent
{
	public final IceCandidate local;
	public final IceCandidate remote;

	CandidatePairChangeEvent(IceCandidate local, IceCandidate remote)
	{
		this.local = local;
		this.remote = remote;
	}
}
