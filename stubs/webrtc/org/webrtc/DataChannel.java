// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a data channel the remote side opened
// (the stand-in's sessions have none).
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel
{
	public interface Observer
	{
		void onBufferedAmountChange(long previousAmount);

		void onStateChange();

		void onMessage(Buffer buffer);
	}

	public static class Buffer
	{
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary)
		{
			this.data = data;
			this.binary = binary;
		}
	}

	private Observer observer;

	DataChannel()
	{
	}

	public void registerObserver(Observer observer)
	{
		this.observer = observer;
	}
}
