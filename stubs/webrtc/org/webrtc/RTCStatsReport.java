// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the statistics of a peer connection.
package org.webrtc;

public class RTCStatsReport
{
	private final long timestampUs;
	private final String stats;

	RTCStatsReport(long timestampUs, String stats)
	{
		this.timestampUs = timestampUs;
		this.stats = stats;
	}

	@Override
	public String toString()
	{
		return "{ timestampUs: " + timestampUs + ", " + stats + " }";
	}
}
