// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): constraints as key/value pairs.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints
{
	public static class KeyValuePair
	{
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<>();
	public final List<KeyValuePair> optional = new ArrayList<>();

	boolean isTrue(String key)
	{
		List<KeyValuePair> all = new ArrayList<>(mandatory);
		all.addAll(optional);
		return all.stream().anyMatch(pair -> pair.key.equals(key) && pair.value.equals("true"));
	}
}
