/*
 * Implements the connector library's AVCallMediaInterface on Android. It sets up WebRTC, picks a
 * camera, builds video sources and the audio device module, plays a waiting tone, and switches the
 * audio mode while a call runs. It also watches the telephony call state: it notifies a registered
 * listener when a regular phone call goes off-hook and answers polls of that state. The
 * constructor registers the telephony listener at once, while init must run before
 * createVideoSource, which needs the EGL context that init creates. The EGL context, the last
 * capture helper and the lazily made sound player are fields shared across these calls.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterface;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterfaceExternalCallStateListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCameraDeviceInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class AndroidAVCallMediaInterface implements AVCallMediaInterface {
    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(AndroidAVCallMediaInterface.class);

    @Nonnull
    private Application androidApplication;
    /**
     * Created on first use by setupAudioPlayIfRequired and then kept for later tone requests.
     */
    @Nullable
    private SoundHelper audioPlayer;
    /**
     * Read each time the call state changes, so it can be set or replaced after construction.
     * While it is null, an off-hook event is only logged.
     */
    @Nullable
    private AVCallMediaInterfaceExternalCallStateListener callStateListener = null;
    /**
     * Null until init runs, and createVideoSource refuses to build a source without it.
     */
    @Nullable
    private EglBase eglBase;
    /** The capture thread's helper of the last video source, released when the next one is made. */
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Kept in a field for as long as it is registered with telephonyManager.
     */
    @Nullable
    private PhoneStateListener phoneStateListener;
    @Nullable
    private TelephonyManager telephonyManager;

    /**
     * Both telephony fields stay null if the application context or the telephony service is
     * unavailable. Then no call state is watched and isExternalCallInProgress returns false.
     */
    public AndroidAVCallMediaInterface(@Nonnull Application application) {
        androidApplication = application;
        Context appContext = androidApplication.getApplicationContext();
        if (appContext != null) {
            Object systemService = appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (systemService != null) {
                telephonyManager = (TelephonyManager) systemService;

                phoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged (int state, String incomingNumber) {
                            // Only off-hook is acted on. Ringing and idle transitions are ignored,
                            // so the listener hears of an external call only once one is active.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK) { // 2
                                LOG.info("Received non-idle call state from TelephonyManager.");
                                if (callStateListener != null) {
                                    callStateListener.onExternalCallStarted();
                                }
                            }
                        }
                };
                // Registration happens in the constructor, so callbacks can arrive before init or
                // setExternalCallListener has run.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    @Override
    public void init() {
        // Initialises WebRTC globally with its internal tracer enabled. The EGL context made next
        // is later used for the capture thread and returned by getEglBase.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(androidApplication)
                .setEnableInternalTracer(true)
                .createInitializationOptions());
        eglBase = EglBase.create();
    }

    @Override
    public boolean supportsVideoHwAcceleration() {
        // True from API 19 upwards, since the comparison is strictly greater than API 18.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    @Nullable
    public VideoCapturer createVideoCapturer(@Nonnull AVCameraDeviceInfo.CAM_FACING camFacing) {
        // Camera2 is used from API 21. Older devices fall back to Camera1, whose argument asks for
        // texture capture only when hardware acceleration is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createCameraCapturer(new Camera2Enumerator(androidApplication), camFacing);
        } else {
            return createCameraCapturer(new Camera1Enumerator(supportsVideoHwAcceleration()), camFacing);
        }
    }

    private void setupAudioPlayIfRequired() {
        // The player is made once and reused. If the application context is null it stays null,
        // and tone requests do nothing.
        if (audioPlayer == null) {
            Context appContext = androidApplication.getApplicationContext();
            if (appContext != null) {
                audioPlayer = new SoundHelper(appContext, 0);
            }
        }
    }

    @Override
    public boolean isExternalCallInProgress() {
        // Polled directly rather than taken from the listener, so it reflects the state at the
        // moment of the call.
        return (telephonyManager != null) && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK); // 2
    }

    @Override
    public void setExternalCallListener(@Nullable AVCallMediaInterfaceExternalCallStateListener listener) {
        // Passing null detaches the listener, but the telephony registration made in the
        // constructor stays in place.
        callStateListener = listener;
    }

    @Override
    public void setWaitingTonePlaying(boolean playing) {
        // Stop requests also go through the lazy setup, so a stop can create the player even if
        // nothing was ever played.
        setupAudioPlayIfRequired();
        if (audioPlayer != null) {
            if (playing) {
                audioPlayer.play(R.raw.callwaitingext, true);
            } else {
                audioPlayer.stop();
            }
        }
    }

    @Override
    public String tracingDirectoryName() {
        return LogUtils.getLogDirectory().getAbsolutePath();
    }

    @Override
    public AudioDeviceModule createJavaAudioDevice() {
        // Log audio record and audio track errors
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                LOG.error("onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                LOG.error("onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                LOG.error("onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                LOG.error("onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                LOG.error("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                LOG.error("onWebRtcAudioTrackError: " + errorMessage);
            }
        };


        // Hardware echo cancellation and noise suppression are requested. The two callbacks above
        // only log, so record and playback failures are reported in the log and nowhere else.
        return JavaAudioDeviceModule.builder(androidApplication)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .createAudioDeviceModule();
    }

    @Override
    public VideoSource createVideoSource(
        @Nonnull PeerConnectionFactory peerConnectionFactory,
        @Nonnull VideoCapturer videoCapturer) {
        if (eglBase != null) {
            // The previous source's capturer is released before a new source is asked for.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            // The capturer is initialised with the new helper and the source's observer, so the
            // frames it produces flow into this source.
            videoCapturer.initialize(surfaceTextureHelper, androidApplication, videoSource.getCapturerObserver());

            return videoSource;
        } else {
            // Reached when init has not run: null is returned and the capturer is left
            // uninitialised.
            LOG.error("could not create VideoSource - eglBase was NULL");
        }

        return null;
    }

    @Override
    @Nullable
    public EglBase getEglBase() {
        return eglBase;
    }

    @Nonnull
    @Override
    public Context getContext() {
        return androidApplication.getApplicationContext();
    }

    @Override
    public boolean isConnectionServiceIntegrationEnabled() {
        boolean result = false;
        Context appContext = androidApplication.getApplicationContext();
        if ((appContext != null)) {
            // Both the feature flag and a connected phone account are required. A null context
            // gives false.
            result = FeatureUtils.isConnectionServiceIntegrationEnabled() &&
                ProcallApp.isPhoneAccountConnected(appContext);
        }
        return result;
    }

    @Nullable
    private VideoCapturer createCameraCapturer(@Nonnull CameraEnumerator enumerator,
                                               AVCameraDeviceInfo.CAM_FACING desiredFacing) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find a camera with the desired facing
        LOG.debug("Looking for front facing cameras.");

        for (String deviceName : deviceNames) {
            boolean isFrontFacing = enumerator.isFrontFacing(deviceName);
            // Matches front cameras when front is wanted, and every non-front camera otherwise, so
            // a back request takes the first non-front device that yields a capturer.
            if (isFrontFacing == (desiredFacing == AVCameraDeviceInfo.CAM_FACING.front)) {
                LOG.debug("Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Desired facing not found, try any camera
        LOG.debug("Looking for other cameras.");
        // The fallback walks all devices in enumeration order, including those already tried
        // above, and returns the first capturer created. Null means no device produced one.
        for (String deviceName : deviceNames) {
            LOG.debug("Creating other camera capturer.");
            CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

            if (videoCapturer != null) {
                return videoCapturer;
            }
        }

        return null;
    }

    /**
     * Switches the audio mode to communication while a call runs and back to normal afterwards. Nothing
     * happens if the audio service is unavailable.
     */
    @Override
    public void setCallInProgress(boolean inProgress) {
        Object service = androidApplication.getSystemService(android.content.Context.AUDIO_SERVICE);
        // instanceof is also false for a null service, which gives the no-op described above.
        if (service instanceof AudioManager) {
            ((AudioManager) service).setMode((inProgress) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        }
    }
}
