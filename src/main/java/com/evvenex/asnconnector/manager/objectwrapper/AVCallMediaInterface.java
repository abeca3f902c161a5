package com.evvenex.asnconnector.manager.objectwrapper;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.audio.AudioDeviceModule;

/** What the VideoManager needs of the platform: media engine set-up, cameras, audio device, tones and the phone's own calls. */
public interface AVCallMediaInterface
{
	/** Initialises the media engine; runs before any factory is built. */
	void init();

	boolean supportsVideoHwAcceleration();

	@Nullable
	VideoCapturer createVideoCapturer(@Nonnull AVCameraDeviceInfo.CAM_FACING facing);

	boolean isExternalCallInProgress();

	void setExternalCallListener(@Nullable AVCallMediaInterfaceExternalCallStateListener listener);

	void setWaitingTonePlaying(boolean playing);

	String tracingDirectoryName();

	AudioDeviceModule createJavaAudioDevice();

	VideoSource createVideoSource(@Nonnull PeerConnectionFactory factory, @Nonnull VideoCapturer capturer);

	@Nullable
	EglBase getEglBase();

	@Nonnull
	Context getContext();

	boolean isConnectionServiceIntegrationEnabled();

	void setCallInProgress(boolean inProgress);
}
