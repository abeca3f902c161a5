// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the application context the engine was initialised with.
package org.webrtc;

import android.content.Context;

public class ContextUtils
{
	private static Context applicationContext;

	static void initialize(Context context)
	{
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext()
	{
		return applicationContext;
	}
}
