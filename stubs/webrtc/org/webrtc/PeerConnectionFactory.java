// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the factory of peer
// connections, tracks and sources; one signalling thread per factory calls the peer connections' observers.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Hands out peer connections that all share this factory's one daemon signalling thread, and
 * tracks with no media behind them. createAudioSource ignores its constraints, unlike WebRTC,
 * which applies them to capture.
 */
public class PeerConnectionFactory
{
	private static boolean initialized;
	private final ExecutorService signaling = Executors.newSingleThreadExecutor(task ->
	{
		Thread thread = new Thread(task, "signaling_thread");
		thread.setDaemon(true);
		return thread;
	});

	public static class InitializationOptions
	{
		final Context applicationContext;

		private InitializationOptions(Context applicationContext)
		{
			this.applicationContext = applicationContext;
		}

		public static Builder builder(Context applicationContext)
		{
			return new Builder(applicationContext);
		}

		public static class Builder
		{
			private final Context applicationContext;

			Builder(Context applicationContext)
			{
				this.applicationContext = applicationContext;
			}

			/** The stand-in has no tracer. */
			public Builder setEnableInternalTracer(boolean enableInternalTracer)
			{
				return this;
			}

			public InitializationOptions createInitializationOptions()
			{
				return new InitializationOptions(applicationContext);
			}
		}
	}

	public static class Options
	{
	}

	/** The stand-in has no audio device or codecs: these settings are taken and have no effect. */
	public static class Builder
	{
		public Builder setOptions(Options options)
		{
			return this;
		}

		public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule)
		{
			return this;
		}

		public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory)
		{
			return this;
		}

		public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory)
		{
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory()
		{
			if (!initialized)
			{
				throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
			}
			return new PeerConnectionFactory();
		}
	}

	public static void initialize(InitializationOptions options)
	{
		ContextUtils.initialize(options.applicationContext);
		initialized = true;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer)
	{
		return new PeerConnection(signaling, configuration, observer);
	}

	public AudioSource createAudioSource(MediaConstraints constraints)
	{
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source)
	{
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(boolean isScreencast)
	{
		// isScreencast is ignored here, unlike WebRTC, which tunes the source for screen content.
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source)
	{
		VideoTrack track = new VideoTrack(id);
		source.tracks.add(track);
		return track;
	}
}
