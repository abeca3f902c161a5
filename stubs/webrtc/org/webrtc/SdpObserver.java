// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): told of creating and applying
// session descriptions.
package org.webrtc;

public interface SdpObserver
{
	void onCreateSuccess(SessionDescription sessionDescription);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
