// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback
{
	void onStatsDelivered(RTCStatsReport report);
}
