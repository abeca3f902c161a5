/*
 * Runs the screen for a single audio or video call. onCreate picks the call from saved state or
 * the intent: a restored id, an incoming id or container, or a number to dial. It then wires the
 * two WebRTC views, the buttons and a subscription to VideoManager. Subscriber events replace the
 * shared call object and drive accepting, the layout switch on connect, and a delayed finish on
 * removal. Two ProxyVideoSinks let the local and remote streams swap views without the manager
 * being told. The proximity sensor blanks the screen and pauses outgoing video, and the pause,
 * resume and destroy callbacks stop, restart and release the media.
 */
package com.evvenex.apps.android.procallmobileng.component.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactSearchActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.component.line.ChooseNumberResult;
import com.evvenex.apps.android.procallmobileng.component.line.NumpadActivity;
import com.evvenex.apps.android.procallmobileng.component.line.OnNumpadButtonClickListener;
import com.evvenex.apps.android.procallmobileng.utils.Animation;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.ConnectionServiceTextProvider;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.apps.android.procallmobileng.utils.SoundHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.VideoManager;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.AVCameraDeviceInfo;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.controller.SearchController;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Also receives proximity sensor events itself; it registers as the listener in onResume and
 * unregisters in onPause.
 */
public class AVCallActivity extends AbstractActivity implements SensorEventListener {
    /**
     * Half-width of the band around zero that onSensorChanged treats as a near reading.
     */
    private static final int SENSOR_SENSITIVITY = 4;

    @Nonnull
    static final Logger LOG = LoggerFactory.getLogger(AVCallActivity.class);

    /**
     * Small overlay view that the user can drag and tap. Which stream it shows depends on the
     * proxy targets, not on the view itself.
     */
    @Nullable
    private SurfaceViewRenderer pipRenderer;
    /**
     * Large background view. It shows the remote stream by default and the local stream after a
     * tap-swap.
     */
    @Nullable
    private SurfaceViewRenderer fullscreenRenderer;
    @Nullable
    TextView statusTextView;
    @Nullable
    private LinearLayout controls;
    /**
     * At most one timer exists at a time, because resetToggleControlsTimer always stops the
     * previous one before creating a new one.
     */
    @Nullable
    private Timer toggleControlsTimer;
    @Nullable
    private ImageButton hangupButton;
    @Nullable
    private ImageButton micButton;
    @Nullable
    private ImageButton speakerButton;
    @Nullable
    private ImageButton videoButton;
    @Nullable
    private ImageButton cameraButton;
    @Nullable
    private ImageButton dtmfButton;
    @Nullable
    private ImageButton transferButton;
    /**
     * Assigned in onCreate from the application instance, unless the activity was launched from
     * history and returned early.
     */
    private VideoManager videoManager;

    @Nullable
    private AudioManager audioManager;
    @Nullable
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    @Nullable
    private PhoneStateListener phoneStateListener;
    @Nullable
    private SensorManager sensorManager;
    @Nullable
    private Sensor proximity;

    @Nonnull
    private Semaphore quitSync = new Semaphore(1);
    /**
     * Latest snapshot of the call this screen shows. Each subscriber event whose call equals it
     * replaces it, and it is set to null after a REMOVED event, which is why nearly every handler
     * checks it for null first.
     */
    @Nullable
    AVCallContainer call_CloneWithoutMediaObjects;
    /**
     * Plays the looping ringback while the call is alerting and a one-shot tone when the call
     * ends.
     */
    @Nullable
    SoundHelper player;

    /**
     * Delay in milliseconds before the bottom panel auto-toggles; 10000 is ten seconds.
     */
    private int controlsToggleIntervalInMS = 10000;
    /**
     * User's choice for outgoing video. The proximity handling disables video without touching
     * this flag, so moving away restores exactly this value.
     */
    private boolean videoEnabled = true;
    /**
     * User's mute choice; the mic button flips it and forwards it to the manager.
     */
    private boolean audioEnabled = true;

    @Nonnull
    private AVCameraDeviceInfo.CAM_FACING facing = AVCameraDeviceInfo.CAM_FACING.front;

    /**
     * Handed to the manager as the remote sink. Its target view can change while frames keep
     * flowing.
     */
    @Nonnull
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    @Nonnull
    private final ProxyVideoSink localProxyRenderer = new ProxyVideoSink();
    /**
     * Collects the remote proxy during onCreate; nothing else in this class reads it.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();

    @Nullable
    private UUID journalId;
    @Nullable
    private UUID subscriptionId;

    /**
     * Set when the call is removed or found missing. onResume then finishes the activity instead
     * of restarting video.
     */
    boolean callEnded = false;
    /**
     * Read from the intent or saved state. It decides both which permissions are requested and
     * whether an incoming call is accepted as audio only.
     */
    boolean acceptAudioOnly = false;
    @Nullable
    ImageView statusImageView;

    /**
     * Last proximity state. Only a change triggers the screen and audio adjustments, and while
     * near it also blocks auto-hiding of the controls.
     */
    private boolean lastProximityEventWasNear = false;
    /**
     * True while a permission request is pending. A permission prompt can pause and resume the
     * activity before the manager knows the call, so onResume must not treat the call as ended in
     * that window.
     */
    private Boolean waitingForPermission = false;

    /**
     * The layout is set directly in onCreate, so no fragment is hosted.
     */
    @Override
    @Nullable
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void putExtraArgs(Bundle args) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The call UI is now showing, so the incoming-call notification is removed.
        NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();
        // Launched from history: start a new MainActivity stack instead.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            AVCallActivity.LOG.info("Incoming call activity is launched from history. MainActivity will be shown !!!");
            // Returns before any setup. All view, manager and listener fields stay null for this
            // instance.
            ProcallApp.getInstance().newActivityStack(MainActivity.class, this);
            return;
        }
        videoManager = ProcallApp.getInstance().getVideoManager();
        // Lets a cellular call going off-hook pause this call and going idle resume it; the
        // listener is removed again in onDestroy.
        phoneStateListener = new CallActivityPhoneStateListener();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: telephonyManager is null.");
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: audioManager is null.");
        }
        // Hardware volume keys then change the voice-call stream rather than the media stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        // The sensor looked up here is registered for this activity in onResume.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            proximity = sensorManager.getDefaultSensor(8);
        }
        this.getWindow().setFlags(1024, 1024);
        // Which keep-awake and lock-screen flags are added depends on the API level; see
        // getScreensaverFlags.
        this.getWindow().addFlags(getScreensaverFlags());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From this API level, showing over the lock screen and waking the screen are set
            // through these calls instead of window flags.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        Point displaySize = new Point(1, 1);
        if (getWindowManager() != null && getWindowManager().getDefaultDisplay() != null)
            getWindowManager().getDefaultDisplay().getSize(displaySize);
        System.out.println("Process in Videocall Activity: 1");
        setContentView(R.layout.video_view);
        pipRenderer = findViewById(R.id.pip_video_view);
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        // Both views are initialized with the manager's shared EGL context. Without it neither
        // view is set up and no proxy targets are assigned here.
        EglBase rootEglBase = this.videoManager.getRootEglBase();
        if (rootEglBase != null && pipRenderer != null && fullscreenRenderer != null) {
            pipRenderer.init(rootEglBase.getEglBaseContext(), null);
            // The overlay letterboxes to keep the whole frame visible, while the fullscreen view
            // fills and crops.
            pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            remoteSinks.add(remoteProxyRenderer);
            fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null);
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // Puts the overlay's surface above the fullscreen surface; without it the overlay
            // could be drawn underneath.
            pipRenderer.setZOrderMediaOverlay(true);
            pipRenderer.setEnableHardwareScaler(true);
            fullscreenRenderer.setEnableHardwareScaler(false);
            // Default layout: the local camera goes to the overlay and the remote stream goes
            // fullscreen.
            localProxyRenderer.setTarget(pipRenderer);
            remoteProxyRenderer.setTarget(fullscreenRenderer);
            setLocalRenderer();
        }
        if (pipRenderer != null && this.videoManager.getRootEglBase() != null) {
            // Dragging moves the overlay. A tap that stays within the touch slop swaps the two
            // streams between the views.
            View.OnTouchListener onTouchListener =
                    new View.OnTouchListener() {
                        float dX, dY, downX, downY;
                        public boolean moved = false;
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Offset between the view and the finger. For example, view x
                                    // 100 and finger 150 give dX -50, so a move to 200 places the
                                    // view at 150 and keeps it under the finger.
                                    dX = view.getX() - event.getRawX();
                                    dY = view.getY() - event.getRawY();
                                    downX = event.getRawX();
                                    downY = event.getRawY();
                                    moved = false;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    view.animate()
                                            .x(event.getRawX() + dX)
                                            .y(event.getRawY() + dY)
                                            .setDuration(0)
                                            .start();
                                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                                    // Once the finger leaves the slop square from the down point,
                                    // moved stays true until ACTION_UP, so drifting back does not
                                    // turn a drag into a tap.
                                    moved = moved || Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (!moved) {
                                        // Both views are cleared first so the last frame of the
                                        // previous stream does not linger until the new stream's
                                        // next frame.
                                        pipRenderer.clearImage();
                                        if (fullscreenRenderer != null) {
                                            fullscreenRenderer.clearImage();
                                        } else {
                                            LOG.error("AVCallActivity.onTouch: fullscreenRenderer is null.");
                                        }
                                        // Each proxy flips to the other view. Because the two
                                        // start on opposite views, they always end up on opposite
                                        // views.
                                        localProxyRenderer.setTarget(localProxyRenderer.getTarget() == pipRenderer ? fullscreenRenderer : pipRenderer);
                                        remoteProxyRenderer.setTarget(remoteProxyRenderer.getTarget() == pipRenderer ? fullscreenRenderer : pipRenderer);
                                    }
                                    moved = false;
                                    break;
                                default:
                                    // Other actions are not consumed and go to further handlers.
                                    return false;
                            }
                            return true;
                        }
                    };
            pipRenderer.setOnTouchListener(onTouchListener);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: pipRenderer is null. Or videoManager.getRootEglBase() is null.");
        }
        if (fullscreenRenderer != null) {
            // This runs after the block above, so the fullscreen view ends with hardware scaling
            // on and the overlay keeps the higher z-order.
            fullscreenRenderer.setEnableHardwareScaler(true);
            fullscreenRenderer.setZOrderMediaOverlay(false);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: fullscreenRenderer is null.");
        }
        // Call lookup order: an id saved before recreation, then an id or container from the
        // intent, then a number to dial. With none of these the activity finishes.
        String autoAcceptCallID = null;
        if (savedInstanceState != null) {
            autoAcceptCallID = savedInstanceState.getString("autoAcceptCallID");
            acceptAudioOnly = savedInstanceState.getBoolean("autoAcceptAudioOnly", false);
        }
        if (autoAcceptCallID != null) {
            LOG.info("restoring existing call: " + autoAcceptCallID);
            // A restored id the manager no longer knows means the call ended while the activity
            // was gone.
            call_CloneWithoutMediaObjects = this.videoManager.getCallByID(autoAcceptCallID);
            if (call_CloneWithoutMediaObjects == null) {
                LOG.warn("Seems like this call already terminated - will finish");
                finish();
            }
        } else {
            Serializable autoAcceptCall = getIntent().getSerializableExtra("autoAcceptCallID");
            acceptAudioOnly = getIntent().getBooleanExtra("autoAcceptAudioOnly", false);

            if (autoAcceptCall instanceof String) {
                call_CloneWithoutMediaObjects = videoManager.getCallByID((String) autoAcceptCall);
                if (call_CloneWithoutMediaObjects == null) {
                    // The manager does not know this id yet, so a placeholder carrying only the
                    // temp id is kept. The subscriber later swaps in the real call when an event's
                    // call equals it.
                    call_CloneWithoutMediaObjects = new AVCallContainer();
                    call_CloneWithoutMediaObjects.setTempId((String) autoAcceptCall);
                }
            } else if (autoAcceptCall instanceof AVCallContainer) {
                call_CloneWithoutMediaObjects = (AVCallContainer) autoAcceptCall;
            } else {
                Serializable toSipOrNumber = getIntent().getSerializableExtra("toSipOrNumber");
                if (toSipOrNumber instanceof String) {
                    System.out.println("offerCall in Videocall Activity");
                    String number = (String) toSipOrNumber;
                    ContactWrapper contact = Communication.findContactWrapperForNumber_xx(number);
                    AVCallType avCallType;
                    // Outgoing calls default to audio only when no type extra is given.
                    if (getIntent().getSerializableExtra("type") != null)
                        avCallType = (AVCallType) getIntent().getSerializableExtra("type");
                    else
                        avCallType = AVCallType.AudioOnly;
                    call_CloneWithoutMediaObjects = videoManager.generateAVCallContainerForOutgoingCall(number, contact, avCallType, getIntent().getStringExtra("lineId"));
                    // Audio-only calls ask only for the microphone; other calls ask for camera and
                    // microphone. A denial closes the screen.
                    requestPermissions(avCallType == AVCallType.AudioOnly, (granted) -> {
                        if (granted) {
                            // The returned container is stored at once, and the callback's object
                            // replaces it again on the UI thread before the renderers and status
                            // are set up.
                            call_CloneWithoutMediaObjects = videoManager.offerCall(call_CloneWithoutMediaObjects, (offeredCallObject) -> {
                                runOnUiThread(() -> {
                                    call_CloneWithoutMediaObjects = offeredCallObject;
                                    createRemoteRenderer();
                                    setLocalRenderer();
                                    if (call_CloneWithoutMediaObjects.isAudioOnly()) {
                                        setAudioRenderer();
                                    }
                                    updateCallStateView();
                                });
                                System.out.println("Callback in offerCall Videocall Activity");
                            });
                        } else {
                            finish();
                        }
                    });
                } else {
                    LOG.error("Activity created but no call was set - will finish");
                    finish();
                    return;
                }
            }
        }
        if (call_CloneWithoutMediaObjects != null) {
            // Video calls start on the loudspeaker and audio-only calls on the earpiece.
            audioManager.setSpeakerphoneOn(!call_CloneWithoutMediaObjects.isAudioOnly());
        }
        controls = findViewById(R.id.bottomPanel);
        if (controls != null) {
            controls.setOnTouchListener(
                    new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning false leaves touches on the panel to its buttons.
                            return false;
                        }
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: controls is null.");
        }
        statusTextView = findViewById(R.id.statusText);
        statusImageView = findViewById(R.id.statusImage);
        hangupButton = findViewById(R.id.hangupButton);
        micButton = findViewById(R.id.micButton);
        speakerButton = findViewById(R.id.speakerButton);
        videoButton = findViewById(R.id.videoButton);
        cameraButton = findViewById(R.id.cameraButton);
        dtmfButton = findViewById(R.id.dtmfButton);
        transferButton = findViewById(R.id.transferButton);
        if (videoButton != null) {
            videoButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: videoButton is null.");
        }
        if (statusTextView != null) {
            statusTextView.setText("");
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: statusTextView is null.");
        }
        // A tap on the top area toggles the panel only when auto-dismiss is allowed. It returns
        // false so the tap still reaches the views underneath.
        findViewById(R.id.topLayout).setOnTouchListener((view, motionEvent) -> {
            if (shouldAllowToDismissControls()) {
                switchControls(100);
            }
            return false;
        });
        if (hangupButton != null) {
            hangupButton.setImageDrawable(Images.getTintedDrawable(R.drawable.phone_hang_up, 44, Constants.RED));
            hangupButton.setOnClickListener(
                    view -> {
                        AVCallContainer call = call_CloneWithoutMediaObjects;
                        if (call != null) {
                            statusTextView.setText(R.string.IDS_CALL_FINISH);
                            // Ending the call here only asks the manager to drop it. The screen
                            // shows the finish text for three seconds and then closes, unless it
                            // is already finishing.
                            videoManager.dropCall(call, AVDropReason.NormalCallClearing);
                            UIThread.runDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                if (player != null)
                                                    player.stop();
                                                System.out.println("Finishing Videocall");
                                                if (getIntent().getBooleanExtra("incomingCallFromBackground", false)){
                                                    // When the screen was opened for a call that arrived
                                                    // in the background, the task is sent back before
                                                    // finishing.
                                                    moveTaskToBack(true);
                                                }
                                                finish();
                                            }
                                        }
                                    },
                                    3000);

                        }
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: hangupButton is null.");
        }
        if (micButton != null) {
            micButton.setOnClickListener(
                    clickedView -> {
                        audioEnabled = !audioEnabled;
                        videoManager.setOutgoingAudioEnabled(audioEnabled);
                        updateCallStateView();
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: micButton is null.");
        }
        if (speakerButton != null) {
            speakerButton.setOnClickListener(
                    clickedView -> {
                        if (call_CloneWithoutMediaObjects != null) {
                            // Flips whatever the AudioManager currently reports rather than a
                            // stored flag, so a change from elsewhere (such as the proximity
                            // handling) is respected.
                            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                            updateCallStateView();
                        }
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: speakerButton is null.");
        }
        if (cameraButton != null) {
            cameraButton.setOnClickListener(
                    view -> {
                        // The camera can only be flipped while outgoing video is on.
                        if (videoEnabled) {
                            facing =
                                    facing == AVCameraDeviceInfo.CAM_FACING.front
                                            ? AVCameraDeviceInfo.CAM_FACING.back
                                            : AVCameraDeviceInfo.CAM_FACING.front;
                            videoManager.setVideoCameraFacing(AVCallActivity.this.facing);
                            updateCallStateView();
                        }
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: cameraButton is null.");
        }
        if (videoButton != null) {
            videoButton.setOnClickListener(
                    view -> {
                        videoEnabled = !videoEnabled;
                        videoManager.setOutgoingVideoEnabled(videoEnabled);
                        updateCallStateView();
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: videoButton is null.");
        }
        if (dtmfButton != null) {
            dtmfButton.setOnClickListener(
                    clickedView -> {
                        if (call_CloneWithoutMediaObjects != null) {
                            Intent intent = new Intent(this, NumpadActivity.class);
                            intent.putExtra("titleString", Localization.localize(R.string.IDS_DIAL_DIGITS));
                            // A static nested listener travels with the intent. It holds no
                            // activity reference and sends the pressed digit through the manager.
                            intent.putExtra("numpadListener", new SoftphoneDtmfClickListner());
                            intent.putExtra("flagsId", 1);
                            intent.putExtra("avCallId", call_CloneWithoutMediaObjects.getId());
                            startActivity(intent);
                        }
                    });
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onCreate: dtmfButton is null.");
        }
        if (transferButton != null) {
            transferButton.setOnClickListener(
                    clickedView -> {
                        if (call_CloneWithoutMediaObjects != null) {
                            Intent intent = new Intent(this, ContactSearchActivity.class);
                            intent.putExtra("SEARCH_FILTER", SearchController.SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER);
                            // Request code 1002 is matched in onActivityResult to run the
                            // transfer.
                            startActivityForResult(intent, 1002);
                            ErrorReportUtil.sendMessage("User Action: Clicked Transfer Button", ErrorReportUtil.Level.DEBUG);
                        }
                    });
        }
        player = new SoundHelper(this, 0);
        // Subscribing after all views are bound lets the first event update them.
        subscribeToManager(videoManager);
        controls.clearAnimation();
        // Starts the auto-hide cycle with the first toggle ten seconds from now.
        resetToggleControlsTimer(controlsToggleIntervalInMS, controlsToggleIntervalInMS);
        System.out.println("end creating Videocall Activity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            // A missing number, for example when the search is cancelled, results in no transfer.
            String destination = ChooseNumberResult.getPhoneNumberResult(data);
            if (destination != null) {
                ProcallApp.getInstance().getVideoManager().transferCall(destination);
                ErrorReportUtil.sendMessage("User Action: Completed Call Transfer", ErrorReportUtil.Level.DEBUG);
            }
        }
    }

    /**
     * Saving the call id lets a recreated activity reattach through getCallByID instead of
     * offering or accepting the call again.
     */
    @Override
    public void onSaveInstanceState(@Nonnull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AVCallContainer call = call_CloneWithoutMediaObjects;
        if (call != null && call.getId() != null) {
            // Nothing is saved for a placeholder without an id, so recreation then falls back to
            // the intent.
            savedInstanceState.putString("autoAcceptCallID", call_CloneWithoutMediaObjects.getId());
            savedInstanceState.putBoolean("autoAcceptAudioOnly", acceptAudioOnly);
        }
    }

    /**
     * Cancels, purges and clears the timer. With no timer it does nothing.
     */
    private void stopToggleControlsTimer() {
        if (toggleControlsTimer != null) {
            toggleControlsTimer.cancel();
            toggleControlsTimer.purge();
            toggleControlsTimer = null;
        }
    }

    /**
     * The task is scheduled once, with only the initial delay. When it fires and dismissal is
     * allowed, switchControls schedules the next one, so toggling repeats every interval. If
     * dismissal is not allowed then, no new timer starts until a tap toggles the panel.
     */
    private void resetToggleControlsTimer(int initialDelayInMS, int repeatingIntervalMS) {
        stopToggleControlsTimer();
        toggleControlsTimer = new Timer();
        toggleControlsTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (shouldAllowToDismissControls()) {
                            // The timer thread cannot touch views, so the toggle is posted to the
                            // UI thread.
                            UIThread.run(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            switchControls(100);
                                        }
                                    });
                        }
                    }
                },
                initialDelayInMS);
    }

    /**
     * Auto-hiding applies only to non-softphone video calls while the phone is not held near the
     * face. In every other case the panel stays put.
     */
    private boolean shouldAllowToDismissControls() {
        return call_CloneWithoutMediaObjects != null
                && !call_CloneWithoutMediaObjects.isSoftphoneCall()
                && !call_CloneWithoutMediaObjects.isAudioOnly()
                && !lastProximityEventWasNear;
    }

    /**
     * From O_MR1 only keep-screen-on is needed, because onCreate uses setShowWhenLocked and
     * setTurnScreenOn. On O the lock-screen and wake flags are added, and older levels also
     * dismiss the keyguard.
     */
    private int getScreensaverFlags() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            result = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result =
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        } else {
            result =
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        return result;
    }

    private void subscribeToManager(@Nonnull final VideoManager manager) {
        // The returned id is kept so onDestroy can remove this subscriber.
        subscriptionId =
                manager.addCallSubscriber(
                        new EventListener<AVCallContainer>(AVCallContainer.class) {
                            @Override
                            public void onEvent(final Action action, final List<AVCallContainer> callObjectList) {
                                // Events are handled on the UI thread because they change fields
                                // and views.
                                runOnUiThread(() -> {
                                    if (call_CloneWithoutMediaObjects != null) {
                                        for (AVCallContainer call : callObjectList) {
                                            // Only events for this screen's call are handled; the
                                            // others in the list are ignored.
                                            if (call.getId() != null && call.equals(call_CloneWithoutMediaObjects)) {
                                                // The newest object from the manager replaces the
                                                // snapshot, so later reads see its current state.
                                                call_CloneWithoutMediaObjects = call;
                                                if (action == Action.ADDED) {
                                                    if (call_CloneWithoutMediaObjects.isIncoming()) {
                                                        // The permission set follows acceptAudioOnly, the
                                                        // same flag passed to acceptCall, not the call's own
                                                        // type.
                                                        requestPermissions(acceptAudioOnly,
                                                                (Callback<Boolean>) granted -> {
                                                                    // Checked again because a REMOVED event can clear
                                                                    // the field while the permission prompt is still
                                                                    // open.
                                                                    if (call_CloneWithoutMediaObjects != null) {
                                                                        if (granted) {
                                                                            manager.acceptCall(call_CloneWithoutMediaObjects, acceptAudioOnly,
                                                                                    (call1) -> {
                                                                                        System.out.println("incoming Call Videocall");
                                                                                        runOnUiThread(() -> {
                                                                                            createRemoteRenderer();
                                                                                            setLocalRenderer();
                                                                                            updateCallStateView();
                                                                                            // Once accepted, the panel is shown at once without
                                                                                            // animation.
                                                                                            setControlsEnabled(true, 0);
                                                                                        });
                                                                                    });
                                                                        } else {
                                                                            // Without media permissions the incoming call is
                                                                            // rejected.
                                                                            manager.dropCall(call_CloneWithoutMediaObjects, AVDropReason.Reject);
                                                                        }
                                                                    } else {
                                                                        AVCallActivity.LOG.warn("AVCallActivity call_CloneWithoutMediaObjects is null. Probably already removed");
                                                                    }
                                                                });
                                                    }
                                                } else if (action == Action.CHANGED) {
                                                    // The layout switches to the connected form only
                                                    // once a remote video track exists; otherwise only
                                                    // the status text is refreshed.
                                                    if (manager.hasRemoteVideoTrack()) {
                                                        setConnectedRenderer();
                                                    } else {
                                                        AVCallActivity.LOG.error("AVCallActivity.subscribeToManager.EventListener<AVCallContainer>(AVCallContainer.class): videoManager has no remote video track or remoteRenderer is null.");
                                                    }
                                                    updateCallStateView();
                                                } else if (action == Action.REMOVED) {
                                                    AVDropReason dropReason;
                                                    if (call_CloneWithoutMediaObjects.getDropReason() != null) {
                                                        dropReason = call_CloneWithoutMediaObjects.getDropReason();
                                                    } else {
                                                        // A removal without a reason is treated as a general
                                                        // error for both the tone and the text.
                                                        dropReason = AVDropReason.GeneralError;
                                                    }
                                                    playCallProgressToneOnce(getCallProgressToneId(dropReason));
                                                    if (statusTextView != null) {
                                                        statusTextView.setText(ConnectionServiceTextProvider.Companion.getTextForDropReason(dropReason, call_CloneWithoutMediaObjects.getIDropped(), call_CloneWithoutMediaObjects.isIncoming()));
                                                    } else {
                                                        AVCallActivity.LOG.error("AVCallActivity.onEvent: statusTextView is null.");
                                                    }
                                                    if (statusImageView != null) {
                                                        statusImageView.setImageDrawable(Images.getTintedDrawable(R.drawable.phone_hang_up, 64, Constants.RED));
                                                    } else {
                                                        AVCallActivity.LOG.error("AVCallActivity.onEvent: statusImageView is null.");
                                                    }
                                                    callEnded = true;
                                                    // Finishing waits two seconds so the end tone and
                                                    // drop text can be seen and heard.
                                                    UIThread.runDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (player != null) {
                                                                                    player.stop();
                                                                                }
                                                                                if (!isFinishing()) {
                                                                                    System.out.println("Finishing Videocall");
                                                                                    if (getIntent().getBooleanExtra("incomingCallFromBackground", false)){
                                                                                        moveTaskToBack(true);
                                                                                    }
                                                                                    finish();
                                                                                }
                                                                            }
                                                                        },
                                                            2000);
                                                    // Cleared after the finish is scheduled. Any later
                                                    // events then match nothing, and the button handlers
                                                    // do nothing.
                                                    call_CloneWithoutMediaObjects = null;
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * Picks the end-of-call tone from the reason's enum position. It starts as busy; some
     * positions change it to disconnect, the listed ones that only break keep busy, and any other
     * gets no tone. For example, position 3 on an outgoing call keeps busy, while on an incoming
     * call it reaches default and returns null.
     */
    @Nullable
    final Integer getCallProgressToneId(@Nonnull AVDropReason dropReason) {
        Integer tone = R.raw.busy;
        switch (dropReason.ordinal()) {
            case 0:
            case 1:
            case 6:
                tone = R.raw.disconnect;
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                break;
            case 3:
                // busy tone only for outgoing calls, otherwise falls through to no tone
                if (call_CloneWithoutMediaObjects != null && !call_CloneWithoutMediaObjects.isIncoming()) {
                    break;
                }
            default:
                tone = null;
                break;
        }
        return tone;
    }

    /**
     * Plays the tone once, without looping. A null tone only produces a debug log.
     */
    final void playCallProgressToneOnce(@Nullable Integer toneId) {
        if (player != null && toneId != null) {
            player.play(toneId, false);
        } else if (player == null) {
            AVCallActivity.LOG.error("AVCallActivity.onEvent: player is null.");
        } else {
            AVCallActivity.LOG.debug("AVCallActivity.onEvent: no call progress tone for this kind of drop call given.");
        }
    }

    @SuppressLint("SetTextI18n")
    final void updateCallStateView() {
        if (call_CloneWithoutMediaObjects != null) {
            runOnUiThread(() -> {
                if (call_CloneWithoutMediaObjects.getCallState() != null && statusTextView != null) {
                    switch (call_CloneWithoutMediaObjects.getCallState()) {
                        case Idle:
                        case CallProcessing:
                            statusTextView.setText(getString(R.string.IDS_CONNECT_IN_PROGRESS));
                            break;
                        case Alert:
                            // Ringback loops during alerting and starts only if not already
                            // playing, so repeated updates do not restart it.
                            if (player != null && !player.isPlaying()) {
                                player.play(R.raw.ringback, true);
                            }
                            statusTextView.setText(String.format("%s...", getString(R.string.IDS_AVCALLSTATE_OFFERING)));
                            break;
                        case Connect:
                            if (player != null && player.isPlaying()) {
                                player.stop();
                            }
                            if (call_CloneWithoutMediaObjects.isConnected()) {
                                // The remote contact is looked up lazily by remote address, and
                                // the first match is stored on the call for later updates.
                                if (call_CloneWithoutMediaObjects.getRemoteContact() == null && call_CloneWithoutMediaObjects.getRemoteUri() != null) {
                                    List<ContactWrapper> contacts =
                                            ProcallApp.getInstance().getContactManager().findContactByPhoneNumberOrSip(call_CloneWithoutMediaObjects.getRemoteUri());
                                    call_CloneWithoutMediaObjects.setRemoteContact(contacts != null && !contacts.isEmpty() ? contacts.get(0) : null);
                                }
                                if (!call_CloneWithoutMediaObjects.isAudioOnly()) {
                                    statusTextView.setText("");
                                } else if (call_CloneWithoutMediaObjects.isSoftphoneCall()) {
                                    // A CTI remote number is preferred; otherwise the remote
                                    // address is formatted for display.
                                    String remoteNumberSC = call_CloneWithoutMediaObjects.getCtiRemoteNumberSC() != null ? call_CloneWithoutMediaObjects.getCtiRemoteNumberSC() : ContactWrapper.formatSoftphoneAddressForUser(call_CloneWithoutMediaObjects.getRemoteUri());
                                    String callTitle =
                                            Localization.localize(
                                                    R.string.IDS_SIPAV_CALL_WITH,
                                                    call_CloneWithoutMediaObjects.getRemoteContact() != null
                                                            ? call_CloneWithoutMediaObjects.getRemoteContact().getDisplayName()
                                                            : (remoteNumberSC != null ? ContactWrapper.formatSoftphoneAddressForUser(remoteNumberSC) : Localization.localize(R.string.IDS_UNKNOWN)));
                                    // When both a contact and a CTI number exist, the name line
                                    // gets the number on a second line beneath it.
                                    if (call_CloneWithoutMediaObjects.getRemoteContact() != null && call_CloneWithoutMediaObjects.getCtiRemoteNumberSC() != null) {
                                        callTitle = callTitle + "\n" + StringUtils.formatPhoneNumber(remoteNumberSC);
                                    }
                                    statusTextView.setText(callTitle + "\n" + Localization.localize(R.string.IDS_CONNECTED));
                                    AVCallActivity.LOG.debug("Softphone Call Info - remoteNumber: '" + remoteNumberSC + "' - remoteURI: '" + call_CloneWithoutMediaObjects.getRemoteUri() + "' - remoteContact: '" + (call_CloneWithoutMediaObjects.getRemoteContact() != null ? call_CloneWithoutMediaObjects.getRemoteContact() : "NONE") + "'");
                                } else {
                                    String callTitle =
                                            Localization.localize(
                                                    R.string.IDS_AUDIO_CHAT_WITH,
                                                    call_CloneWithoutMediaObjects.getRemoteContact() != null
                                                            ? call_CloneWithoutMediaObjects.getRemoteContact().getDisplayName()
                                                            : (call_CloneWithoutMediaObjects.getRemoteUri() != null ? ContactWrapper.formatSipAddressForUser(call_CloneWithoutMediaObjects.getRemoteUri()) : Localization.localize(R.string.IDS_UNKNOWN)));
                                    statusTextView.setText(callTitle + "\n" + Localization.localize(R.string.IDS_CONNECTED));
                                }
                            } else if (call_CloneWithoutMediaObjects.wasConnectedOnce()) {
                                statusTextView.setText(getString(R.string.IDS_REESTABLISHING_MEDIA_CONNECTION_IN_PROGRESS));
                            } else {
                                statusTextView.setText(R.string.IDS_AVCALLSTATE_CONNECTIONPENDING);
                            }
                            break;
                        default:
                            statusTextView.setText("");
                            break;
                    }
                } else {
                    AVCallActivity.LOG.error("AVCallActivity.call_CloneWithoutMediaObjects.getCallState() or statusTextView is null");
                }
                if (videoButton != null) {
                    videoButton.setVisibility(call_CloneWithoutMediaObjects.isAudioOnly() ? View.GONE : View.VISIBLE);
                } else {
                    AVCallActivity.LOG.error("AVCallActivity.updateCallStateView: videoButton is null.");
                }
                if (cameraButton != null) {
                    cameraButton.setVisibility(call_CloneWithoutMediaObjects.isAudioOnly() ? View.GONE : View.VISIBLE);
                } else {
                    LOG.error("AVCallActivity.updateCallStateView: cameraButton is null.");
                }
                if (dtmfButton != null) {
                    dtmfButton.setVisibility(call_CloneWithoutMediaObjects.isSoftphoneCall() ? View.VISIBLE : View.GONE);
                } else {
                    LOG.error("AVCallActivity.updateCallStateView: dtmfButton is null.");
                }

                if (transferButton != null) {
                    // Transfer needs the feature switch, blind-transfer support for this call, and
                    // a softphone call, all three at once.
                    boolean enabled = FeatureUtils.isTransferCallEnabled() && VideoManager.supportsBlindTransfer(call_CloneWithoutMediaObjects) && call_CloneWithoutMediaObjects.isSoftphoneCall();
                    transferButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                } else {
                    LOG.error("AVCallActivity.updateCallStateView: transferButton is null.");
                }

                if (micButton != null) {
                    setImageButtonIcon(micButton, audioEnabled ? R.drawable.microphone : R.drawable.microphone_off);
                } else {
                    AVCallActivity.LOG.error("AVCallActivity.updateCallStateView: micButton is null.");
                }

                if ((speakerButton != null) && (audioManager != null)) {
                    setImageButtonIcon(speakerButton, audioManager.isSpeakerphoneOn() ? R.drawable.loudspeaker : R.drawable.loudspeaker_off);
                } else {
                    AVCallActivity.LOG.error("AVCallActivity.updateCallStateView: speakerButton is null. Or audioManager is null.");
                }
                // Video and camera icons are refreshed only for video calls, whose buttons are the
                // only ones visible.
                if (!call_CloneWithoutMediaObjects.isAudioOnly()) {
                    setImageButtonIcon(videoButton, videoEnabled ? R.drawable.camera : R.drawable.camera_off);
                    setImageButtonIcon(cameraButton, R.drawable.arrow_loop3);
                }
                setImageButtonIcon(dtmfButton, R.drawable.numeric_keypad2);
                setImageButtonIcon(transferButton, R.drawable.arrow_right);
            });
        }
    }

    /**
     * Draws the icon at size 44, tinted dark grey when material design is on and untinted
     * otherwise.
     */
    private void setImageButtonIcon(@Nonnull ImageButton btn, int icon) {
        if (FeatureUtils.isMaterialDesignEnabled()) {
            btn.setImageDrawable(Images.getTintedDrawable(icon, 44, Constants.DARK_GRAY8));
        } else {
            btn.setImageDrawable(Images.getDrawable(icon, 44));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops video synchronously so the camera and renderers are idle before the activity
        // leaves the foreground.
        stopVideo();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Removes any brightness override, such as the zero set while near, so other screens get
        // normal brightness.
        layoutParams.screenBrightness = -1F;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.info("OnResume in Videocall");
        // A call the manager no longer knows has ended. The check is skipped during a permission
        // request, when the call may not be registered yet.
        if (call_CloneWithoutMediaObjects != null && videoManager.getCallByID(call_CloneWithoutMediaObjects.getId()) == null && !waitingForPermission) {
            callEnded = true;
        }
        if (callEnded || call_CloneWithoutMediaObjects == null) {
            if (!isFinishing())
                finish();
        } else {
            startVideo();
            // Reapplies the user's outgoing video choice after video restarts.
            videoManager.setOutgoingVideoEnabled(videoEnabled);
            updateCallStateView();
        }
        if (sensorManager != null) {
            // Proximity events are only delivered while the activity is resumed.
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void stopVideo() {
        videoManager.stopVideoSync();
    }

    private void startVideo() {
        // Audio-only calls start no video and attach no sinks.
        if (call_CloneWithoutMediaObjects != null && !call_CloneWithoutMediaObjects.isAudioOnly()) {
                videoManager.startVideo();
                videoManager.setLocalRenderer(localProxyRenderer);
                videoManager.setRemoteRenderer(remoteProxyRenderer);
            }
        }

    @Override
    public void onDestroy() {
        // Tears down in reverse: the timer, the manager subscription, the views, the player and
        // the audio routing, then the telephony listener, and the superclass last.
        stopToggleControlsTimer();
        if (videoManager != null && subscriptionId != null) {
            videoManager.removeSubscriber(subscriptionId);
        }
        if (journalId != null) {
            ProcallApp.getInstance().getJournalManager().removeSubscriber(journalId);
        }
        if (pipRenderer != null) {
            pipRenderer.setOnTouchListener(null);
            pipRenderer.release();
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onDestroy: pipRenderer is null.");
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onDestroy: fullscreenRenderer is null.");
        }
        if (player != null) {
            player.destroy();
        }
        if (audioManager != null) {
            // Speaker mode is a device-wide setting, so it is switched off again when the screen
            // goes away.
            audioManager.setSpeakerphoneOn(false);
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager = null;
        } else {
            AVCallActivity.LOG.error("AVCallActivity.onDestroy: audioManager is null.");
        }
        if (phoneStateListener != null) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } else {
                AVCallActivity.LOG.error("AVCallActivity.onDestroy: manager is null.");
            }
            phoneStateListener = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AVCallContainer call = call_CloneWithoutMediaObjects;
                // Without a connected call, Back behaves normally. During a connected call it asks
                // before hanging up.
                if (call == null || !call.isConnected()) {
                    return super.onKeyDown(keyCode, event);
                }
                askForExit();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Menu is swallowed; other keys are reported as unhandled.
                return true;
            default:
                return false;
        }
    }

    private void askForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.IDS_HANGUP));
        builder.setMessage(getString(R.string.IDS_TTCW_HANGUP_DESC));
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getText(R.string.IDS_CANCEL), null);
        builder.setPositiveButton(
                getResources().getText(R.string.IDS_OK),
                (dialog, which) -> {
                    if (statusTextView != null) {
                        statusTextView.setText(R.string.IDS_CALL_FINISH);
                    } else {
                        LOG.error("AVCallActivity.askForExit: statusTextView is null.");
                    }
                    // Only requests the drop. The REMOVED event that follows plays the tone and
                    // finishes the screen.
                    videoManager.dropCall(call_CloneWithoutMediaObjects, AVDropReason.NormalCallClearing);
                });
        builder.show();
    }

    private void switchControls(int animMillis) {
        if (controls == null) {
            return;
        }
        stopToggleControlsTimer();
        float height = controls.getTranslationY();
        // A translation of zero or less counts as currently shown. For example, translationY 0
        // gives shouldBeVisible true, so the panel is hidden; any positive offset shows it.
        boolean shouldBeVisible = height <= 0 ? true : false;
        setControlsEnabled(!shouldBeVisible, animMillis);
        // Every toggle restarts the timer, so the next automatic toggle is a full interval away.
        resetToggleControlsTimer(controlsToggleIntervalInMS, controlsToggleIntervalInMS);
    }

    /**
     * Animates the panel's y between shown and hidden positions. For example, screen height 2000
     * and panel height 300 give shown y 1700 and hidden y 2000.
     */
    final void setControlsEnabled(boolean shouldBeVisible, int animMillis) {
        if (controls == null) {
            return;
        }
        int screenHeight = UIHelper.getScreenHeight(this);
        int height = controls.getHeight();
        if (shouldBeVisible) {
            Animation.move(controls, animMillis, null, screenHeight, screenHeight - height, "y");
        } else {
            Animation.move(controls, animMillis, null, screenHeight - height, screenHeight, "y");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Emulator builds report a fingerprint containing "generic"; their readings are
            // skipped so the screen never blanks there.
            if (Build.FINGERPRINT.contains("generic")) {
                LOG.warn("Ignored proximity sensor value - detected an emulator");
                return;
            }
            float distance = event.values[0];
            LOG.debug("Proximity sensor value changed to: " + distance);
            // A reading within plus or minus SENSOR_SENSITIVITY and below the sensor's maximum
            // range counts as near. For example, 0 is near and 5 is far.
            boolean near = distance >= -SENSOR_SENSITIVITY && distance <= SENSOR_SENSITIVITY
                    && distance < event.sensor.getMaximumRange();
            if (near != lastProximityEventWasNear) {
                lastProximityEventWasNear = near;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // While near, the screen is not forced on, the top area is hidden, brightness
                    // drops to zero and the panel slides away without animation.
                    setTurnScreenOn(!near);
                }
                findViewById(R.id.topLayout).setVisibility(near ? View.INVISIBLE : View.VISIBLE);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = near ? 0 : -1;
                getWindow().setAttributes(params);
                setControlsEnabled(!near, 0);
                if (near) {
                    // Outgoing video and the loudspeaker are turned off while the phone is at the
                    // ear.
                    videoManager.setOutgoingVideoEnabled(false);
                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                } else {
                    // On moving away, the user's video choice comes back. The speaker stays as it
                    // was set while near.
                    videoManager.setOutgoingVideoEnabled(videoEnabled);
                }

                updateCallStateView();
            }
        }
    }

    /**
     * Restores the default layout, with the local stream in the overlay and remote fullscreen,
     * after clearing stale frames.
     */
    private void switchRenderer() {
        if (pipRenderer != null) {
            pipRenderer.clearImage();
        } else {
            AVCallActivity.LOG.error("AVCallActivity.switchRenderer: pipRenderer is null.");
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.clearImage();
        } else {
            AVCallActivity.LOG.error("AVCallActivity.switchRenderer: fullscreenRenderer is null.");
        }
        localProxyRenderer.setTarget(pipRenderer);
        remoteProxyRenderer.setTarget(fullscreenRenderer);
    }

    /**
     * Audio-only calls switch to the contact-picture layout. Video calls switch back to the
     * default layout only if a tap left the local stream fullscreen.
     */
    final void setConnectedRenderer() {
        if (call_CloneWithoutMediaObjects != null && call_CloneWithoutMediaObjects.isAudioOnly()) {
            setAudioRenderer();
        } else {
            if (localProxyRenderer.getTarget() == fullscreenRenderer) {
                switchRenderer();
            }
        }
    }

    /**
     * Shows the contact picture only when a bitmap exists for the contact. The overlay is disabled
     * and hidden because no local video is shown.
     */
    private void setAudioRenderer() {
        if (call_CloneWithoutMediaObjects != null && call_CloneWithoutMediaObjects.getRemoteContact() != null) {
            Bitmap bitmap = Images.getContactImageBitmap(call_CloneWithoutMediaObjects.getRemoteContact());
            if (bitmap != null) {
                ContactViewItemAdapter.setContactImage((ImageView) findViewById(R.id.contact_image), call_CloneWithoutMediaObjects.getRemoteContact(), true, true);
            }
        } else {
            AVCallActivity.LOG.error("AVCallActivity.setAudioRenderer: call_CloneWithoutMediaObjects is null. Or call_CloneWithoutMediaObjects.getRemoteContact() is null.");
        }
        if (pipRenderer != null) {
            pipRenderer.setEnabled(false);
            pipRenderer.setVisibility(View.GONE);
        } else {
            AVCallActivity.LOG.error("AVCallActivity.setAudioRenderer: pipRenderer is null.");
        }
    }
    /**
     * Opposite of setConnectedRenderer: it swaps only while the local stream is in the overlay,
     * leaving it fullscreen.
     */
    private void setUnconnectedRenderer() {
        if (localProxyRenderer.getTarget() == pipRenderer) {
            switchRenderer();
        }
    }

    /**
     * For video calls, attaches the local proxy and makes sure the overlay is visible.
     */
    final void setLocalRenderer() {
        if (call_CloneWithoutMediaObjects != null && !call_CloneWithoutMediaObjects.isAudioOnly()) {
            videoManager.setLocalRenderer(localProxyRenderer);
            if (pipRenderer != null) {
                pipRenderer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Audio-only calls return before any remote sink is set. For video calls the remote proxy is
     * handed to the manager.
     */
    final void createRemoteRenderer() {
        if (call_CloneWithoutMediaObjects != null) {
            if (!call_CloneWithoutMediaObjects.isAudioOnly()) {
                if (fullscreenRenderer != null && videoManager.getRootEglBase() != null) {
                    System.out.println("create gui Videocall");
                    System.out.println("end gui Videocall");
                } else {
                    AVCallActivity.LOG.error("AVCallActivity.createRemoteRenderer: fullscreenRenderer is null. Or videoManager.getRootEglBase() is null.");
                }
            }
            System.out.println("checked audio only Videocall");
            if (call_CloneWithoutMediaObjects.isAudioOnly()) {
                System.out.println();
                return;
            }
            System.out.println("checked peerconnection Videocall");
            videoManager.setRemoteRenderer(remoteProxyRenderer);
            System.out.println("added stream Videocall");
        }
    }

    private void requestPermissions(Boolean forAudioOnly, @Nonnull Callback<Boolean> callback) {
        // Set before the request starts, and cleared in the wrapper before the caller's callback
        // runs.
        waitingForPermission = true;
        Callback<Boolean> wrapperCallback = (granted) -> {
            if (!granted) {
                LOG.error("Missing (microphone/camera) permission");
                // A denial shows a long toast before the caller decides to reject or finish.
                UIHelper.showToast(Localization.localize(R.string.IDS_DENIED_ACCESS_TO_MEDIA_HARDWARE), Toast.LENGTH_LONG);
            }
            waitingForPermission = false;
            callback.call(granted);
        };
        // The request is posted to the UI thread, since this is also called from manager
        // callbacks.
        UIThread.run(() -> {
            if (forAudioOnly) {
                requestMicrophonePermission(wrapperCallback);
            } else {
                requestCameraAndMicrophonePermission(wrapperCallback);
            }
        });
    }

    /**
     * Forwards each frame to whichever view is its current target. onFrame and setTarget are
     * synchronized so a swap never lands mid-frame, and the weak reference keeps the proxy from
     * holding a view alive.
     */
    private static class ProxyVideoSink implements VideoSink {
        private WeakReference<VideoSink> targetSink;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            VideoSink target = getTarget();
            // With no target set, or a view already collected, frames are dropped.
            if (target == null) {
                LOG.debug("Dropping frame in proxy because target is null.");
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.targetSink = new WeakReference<>(target);
        }

        synchronized public VideoSink getTarget() {
            return this.targetSink != null ? this.targetSink.get() : null;
        }
    }

    /**
     * Static, so it holds no reference to the activity. Ringing is ignored; off-hook pauses the
     * call and idle resumes it.
     */
    static class CallActivityPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    ProcallApp.getInstance().getVideoManager().setCallPaused(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    ProcallApp.getInstance().getVideoManager().setCallPaused(true);
                    break;
            }
        }
    }

    /**
     * Static, so it can travel as an intent extra without carrying the activity. Each key press
     * sends its value as DTMF through the manager.
     */
    public static class SoftphoneDtmfClickListner implements OnNumpadButtonClickListener {
        @Override
        public void onButtonClicked(int idOfClickedButton, @Nullable String valueOfClickedButton, AbstractFragment targetFragment) {
            ProcallApp.getInstance().getVideoManager().sendDTMF(valueOfClickedButton);
        }
    }
}
