// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the audio device of calls.
package org.webrtc.audio;

public interface AudioDeviceModule
{
}
