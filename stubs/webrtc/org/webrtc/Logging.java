// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the engine's log level.
package org.webrtc;

public class Logging
{
	public enum Severity
	{
		LS_INFO
	}

	static Severity severity;

	public static void enableLogToDebugOutput(Severity severity)
	{
		Logging.severity = severity;
	}
}
