// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): the audio device built on the
// platform's audio record and track, with their error callbacks (the stand-in records and plays nothing).
package org.webrtc.audio;

import android.content.Context;

/**
 * Holds the builder's settings only; unlike the library module, it opens no audio record or track,
 * so the error callbacks are never called.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule
{
	public enum AudioRecordStartErrorCode
	{
		AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH
	}

	public enum AudioTrackStartErrorCode
	{
		AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH
	}

	public interface AudioRecordErrorCallback
	{
		void onWebRtcAudioRecordInitError(String errorMessage);

		void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

		void onWebRtcAudioRecordError(String errorMessage);
	}

	public interface AudioTrackErrorCallback
	{
		void onWebRtcAudioTrackInitError(String errorMessage);

		void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

		void onWebRtcAudioTrackError(String errorMessage);
	}

	public static class Builder
	{
		private boolean acousticEchoCanceler;
		private boolean noiseSuppressor;
		private AudioRecordErrorCallback recordErrorCallback;
		private AudioTrackErrorCallback trackErrorCallback;

		public Builder setUseHardwareAcousticEchoCanceler(boolean use)
		{
			acousticEchoCanceler = use;
			return this;
		}

		public Builder setUseHardwareNoiseSuppressor(boolean use)
		{
			noiseSuppressor = use;
			return this;
		}

		public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback)
		{
			recordErrorCallback = callback;
			return this;
		}

		public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback)
		{
			trackErrorCallback = callback;
			return this;
		}

		public AudioDeviceModule createAudioDeviceModule()
		{
			return new JavaAudioDeviceModule(this);
		}
	}

	private final Builder settings;

	private JavaAudioDeviceModule(Builder settings)
	{
		this.settings = settings;
	}

	/**
	 * Ignores the context, which the library keeps.
	 */
	public static Builder builder(Context context)
	{
		return new Builder();
	}
}
