/*
 * Runs WebRTC audio and video calls whose signalling travels as ASN operations over the web
 * service connector. Every call is kept in a map keyed by call ID, and the call named by
 * currentCallID is treated as the one call that owns the shared media objects: capturer, sources,
 * tracks and renderers. Outgoing calls pass through offerCall, createPeerConnection, createOffer,
 * sdpObserver.onCreateSuccess and sendAVMakeCallToServer, after which the server-assigned ID
 * replaces the temporary one. Incoming calls arrive as AsnAVNewCall events, are alerted back to
 * the server and are answered through acceptCall, setRemoteDescription, createAnswer and
 * sendAVConnectToServer. ICE candidates in both directions are queued, on the call or by call ID,
 * until endpoint IDs and both session descriptions exist. State is changed inside execute, where
 * private helpers assert checkIfRunningSyncWithCommandQueue, while public getters take tryLock and
 * return copies made by cloneCall.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnAVAlertArgument;
import com.evvenex.asn.AsnAVAlertOperation;
import com.evvenex.asn.AsnAVCallAndConnectionID;
import com.evvenex.asn.AsnAVCallHoldOperation;
import com.evvenex.asn.AsnAVCallMessageArgument;
import com.evvenex.asn.AsnAVCallMessageICE;
import com.evvenex.asn.AsnAVCallMessageOperation;
import com.evvenex.asn.AsnAVCallRetrieveOperation;
import com.evvenex.asn.AsnAVCallStateChangedArgument;
import com.evvenex.asn.AsnAVCallStateChangedOperation;
import com.evvenex.asn.AsnAVConnectArgument;
import com.evvenex.asn.AsnAVConnectOperation;
import com.evvenex.asn.AsnAVDropCallArgument;
import com.evvenex.asn.AsnAVDropCallOperation;
import com.evvenex.asn.AsnAVMakeCallArgument;
import com.evvenex.asn.AsnAVMakeCallOperation;
import com.evvenex.asn.AsnAVNewCallArgument;
import com.evvenex.asn.AsnAVNewCallOperation;
import com.evvenex.asn.AsnAVTransferArgument;
import com.evvenex.asn.AsnAVTransferStartOperation;
import com.evvenex.asn.AsnConfigSTUNandTURN;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnCtiNotifyLineCallInformationChangedArgument;
import com.evvenex.asn.AsnCtiNotifyLineCallInformationChangedOperation;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnRequestSTUNandTURNArgument;
import com.evvenex.asn.AsnRequestSTUNandTURNOperation;
import com.evvenex.asn.AsnSTUNandTURNConfigChangedOperation;
import com.evvenex.asn.AsnSetClientCapabilitiesArgument;
import com.evvenex.asn.AsnSetClientCapabilitiesOperation;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallCapability;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterface;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterfaceExternalCallStateListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallState;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.AVCameraDeviceInfo;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;
import com.evvenex.asnconnector.manager.objectwrapper.AVMessageType;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.FixedList;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Subclass of AbstractManager that overrides its lifecycle hooks loggedIn, loggedOut,
 * readPersistedData, clearPersistedData, registerForWebserviceEvents and getRevisionKey. Each
 * fireEvent call in this class sends a one-element list holding a call copy, with Action ADDED,
 * CHANGED or REMOVED.
 */
public class VideoManager extends AbstractManager {
    /**
     * Track ID given to the local audio track in createAudioTrack.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Capability string sent as u8sCaps in both AsnAVMakeCall and AsnAVConnect. supportsCapability
     * splits strings of this form on commas, semicolons and whitespace, so a string like this one
     * yields the tokens HOLD and MakeCall.
     */
    @Nonnull
    private static final String CALL_CAPS = "HOLD, MakeCall";
    /**
     * Content type set on outgoing call messages, alerts, connects and make-calls. An incoming
     * AsnAVAlert body is taken as remote SDP only when its content type equals this value.
     */
    @Nonnull
    private static final String CONTENT_TYPE_SDP = "application/sdp";
    /**
     * Chooses the branch taken in sendAVDropCallToServer when the drop request finishes. With
     * false, a Busy drop also records the call ID in alreadyDroppedCallId before the local call is
     * destroyed.
     */
    @Nonnegative
    private static final boolean DROP_COMPLETE_SECOUND_CALL_COMPLETELY = false;
    /**
     * Capture format requested by createVideoTrack and startVideo: 1280 x 720 at 30 frames per
     * second.
     */
    private static final int HD_VIDEO_FPS = 30;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int HD_VIDEO_WIDTH = 1280;

    /**
     * Enable/Disable collection of WebRTC Trace Information
     */
    static final boolean ENABLE_WEBRTC_TRACE = false;
    /**
     * Time in ms to wait for the local ice candidate gathering to complete
     */
    public static final int ICE_GATHERING_LOCAL_TIMEOUT_MS = 5000;
    /**
     * Time in ms to wait for media when a call is established
     */
    public static final int MEDIA_TIMEOUT_MS = 15000;
    /**
     * Identifier for the video track of a call.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Kind string compared with each RtpSender's track kind, to find the video sender in
     * findVideoSender and createVideoCapturerAndConnectRenderer.
     */
    @Nonnull
    public static final String VIDEO_TRACK_TYPE = "video";

    @Nonnull
    static final Logger LOG = LoggerFactory.getLogger(VideoManager.class);
    /**
     * Static, so one value is shared by every VideoManager. The constructor's setup task
     * overwrites it with the media interface's answer and sets it back to false when no EglBase is
     * available.
     */
    public static boolean HW_ACCELERATED = false;
    /**
     * Line separator for the SDP body of ICE candidate messages. The receive handler splits bodies
     * on it, and sendLocalIceCandidateToUCServer ends each candidate line with it.
     */
    @Nonnull
    private static final String ICE_CANDIDATE_DELIMITER = "\n";
    /**
     * Key returned by getRevisionKey; clearPersistedData resets the revision stored for it to 0.
     */
    @Nonnull
    private static final String REVISION_KEY = "videoRevision";

    /**
     * The media fields below are shared by all calls but belong to the current call.
     * createPeerConnection and its helpers fill them, and disposeAudioVideo clears them when the
     * current call is destroyed.
     */
    @Nullable
    private transient AudioSource audioSource;
    @Nullable
    private AudioTrack localAudioTrack;
    @Nullable
    private VideoSink localRenderer;
    @Nullable
    private VideoTrack localVideoTrack;
    @Nullable
    private AsnContact ownContact;
    /**
     * Created by the setup task queued in the constructor. While it is still null, offerCall and
     * acceptCall only log.
     */
    @Nullable
    private PeerConnectionFactory peerConnectionFactory;
    @Nullable
    AudioTrack remoteAudioTrack;
    /**
     * The renderer sinks are set by setRemoteRenderer and setLocalRenderer and attached whenever a
     * matching track exists. disposeAudioVideo clears both references, so they have to be set
     * again for the next call.
     */
    @Nullable
    VideoSink remoteRenderer;
    @Nullable
    VideoTrack remoteVideoTrack;
    @Nullable
    private EglBase rootEglBase;
    @Nullable
    private transient VideoCapturer videoCapturer;
    @Nullable
    private transient VideoSource videoSource;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Timer to enforce a timeout of ice candidate gathering if not completed previously
     */
    @Nonnull
    Timer iceGatheringLocalTimer = new Timer("IceGatheringTimeout");
    /**
     * Live calls, keyed by call ID. An outgoing call is first stored under the clone's getId() in
     * offerCall and is moved to the server call ID in sendAVMakeCallToServerWithOperation.
     */
    @Nonnull
    private HashMap<String, AVCallContainer> calls = new HashMap<>();
    /**
     * Holds an outgoing call under the ID it had before the server assigned one. This lets
     * getCallByIDInternal, and through it dropCall(String) and sendAVDropCallToServer, still find
     * the call by its old ID.
     */
    @Nonnull
    private HashMap<String, AVCallContainer> tempCalls = new HashMap<>();
    /**
     * ID of the call that owns the shared media. getCurrentCall_Private looks it up in calls,
     * isCurrentCall compares against it, and destroyLocalCall clears it when that call goes away.
     */
    @Nullable
    private String currentCallID = null;
    /**
     * Make-call request held while the connector is offline, with its expiry set 10 seconds after
     * caching. loggedIn sends it if the expiry has not passed, otherwise destroys the current call
     * with GeneralError, and in both cases clears both fields.
     */
    @Nullable
    AsnAVMakeCallOperation cachedAsnAVMakeCallOperation = null;
    @Nullable
    Date cachedAsnAVMakeCallOperationTimeout = null;

    /**
     * Remote ICE candidates that arrived for a call ID with no entry in calls, for example before
     * an outgoing call has its server ID. sendAVMakeCallToServerWithOperation merges them once a
     * call is stored under that ID, and destroyLocalCall sets the entry to null.
     */
    @Nonnull
    private HashMap<String, List<IceCandidate>> queuedCandidatesMappedByCallId = new HashMap<>();
    /**
     * ID that the user accepted, set by acceptCallByID and acceptCall. The AsnAVNewCall handler
     * accepts a matching call automatically, and didReceiveDropCallPush keeps such a call instead
     * of rejecting it. The audio-only flag below is the choice reused for that automatic accept.
     */
    @Nullable
    private String autoAcceptedCallID = null;
    private boolean autoAcceptedCallAudioOnly = false;
    /**
     * ID of the last call whose Busy drop request finished. A later AsnAVNewCall with that ID is
     * rejected at once instead of being offered to the user.
     */
    @Nullable
    private String alreadyDroppedCallId = null;
    /**
     * ICE servers used for new peer connections; handleStunTurnConfigChanged replaces the whole
     * list.
     */
    @Nonnull
    private List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
    /**
     * destroyLocalCall adds each destroyed call here after removing it from calls. The list is
     * created with the argument 5.
     */
    @Nonnull
    private FixedList<AVCallContainer> removedCalls = new FixedList<>(5);
    /**
     * Camera side used by createVideoCapturerAndConnectRenderer. createPeerConnection resets it to
     * front for each new connection, and setVideoCameraFacing changes it.
     */
    @Nonnull
    private AVCameraDeviceInfo.CAM_FACING facing = AVCameraDeviceInfo.CAM_FACING.front;
    /**
     * Set while setVideoCameraFacing rebuilds the capturer. A camera request that finds it set is
     * ignored.
     */
    private boolean facingChangeInProgress = false;
    @Nonnull
    private AVCallMediaInterface mediaInterface;
    /**
     * Registered with mediaInterface in the constructor. Its callback runs through execute and
     * rejects a current call that cannot coexist with an external call.
     */
    @Nonnull
    private AVCallMediaInterfaceExternalCallStateListener externalCallListener;

    /**
     * Wires the external call listener first, then queues the media setup through execute (init,
     * EglBase, audio device, codec factories, PeerConnectionFactory) and calls init().
     * peerConnectionFactory stays null until that queued task has run.
     */
    public VideoManager(@Nonnull WebServiceConnector webServiceConnector, @Nonnull final AVCallMediaInterface mediaInterface) {
        super(webServiceConnector);
        this.mediaInterface = mediaInterface;
        externalCallListener =  new AVCallMediaInterfaceExternalCallStateListener() {
            @Override
            public void onExternalCallStarted() {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        // if another call is in progress
                        AVCallContainer call = getCurrentCall_Private();
                        // A call that canRunInParallalWithExternalCall allows, meaning a softphone
                        // call with connection service integration, is left running.
                        if (call != null && !canRunInParallalWithExternalCall(call)) {
                            // reject incoming and broadcast consume outgoing
                            if (call.getLocalEndpointId() == null) {
                                dropCall(call, AVDropReason.Reject);
                            }
                            else {
                                // drop only the local endpoint
                                dropCall(call, AVDropReason.Reject, call.getLocalEndpointId());
                            }
                        }
                    }
                });
            }
        };
        mediaInterface.setExternalCallListener(externalCallListener);
        execute(new Runnable() {
            @Override
            public void run() {
                mediaInterface.init();

                rootEglBase = mediaInterface.getEglBase();

                mediaInterface.tracingDirectoryName();

                AudioDeviceModule audioDeviceModule = mediaInterface.createJavaAudioDevice();
                HW_ACCELERATED = mediaInterface.supportsVideoHwAcceleration();
                final VideoEncoderFactory encoderFactory;
                final VideoDecoderFactory decoderFactory;

                // Hardware codecs need an EGL context. When the platform reports no hardware
                // support or no EglBase exists, software factories are used and HW_ACCELERATED is
                // forced to false, so supportsVideoHwAcceleration reports the codecs actually in
                // use.
                if (HW_ACCELERATED && rootEglBase != null) {
                    // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8
                    // encoder and H.264 High Profile.
                    encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true,  true);
                    decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
                } else {
                    HW_ACCELERATED = false;
                    encoderFactory = new SoftwareVideoEncoderFactory();
                    decoderFactory = new SoftwareVideoDecoderFactory();
                }

                // Create peer connection factory.
                final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // Assigned last, so a non-null peerConnectionFactory means the whole setup task
                // has completed.
                peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(audioDeviceModule)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory();

            }
        });
        init();
    }

    /**
     * Runs on the command queue after login. The STUN/TURN list that came with login is applied
     * first, so any peer connection created afterwards uses it; the capability announcement and a
     * fresh STUN/TURN request follow. A make-call cached while offline is replayed for the current
     * call only if the time is still before its expiry. For example, a request cached at t is sent
     * by a login at t + 8 s but dropped by a login at t + 12 s.
     */
    @Override
    protected void loggedIn(@Nonnull AsnContact ownContact, @Nullable AsnConfigSTUNandTURNList stunAndTurnList, boolean firstTime) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        this.ownContact = ownContact;
        if (stunAndTurnList != null) {
            handleStunTurnConfigChanged(stunAndTurnList);
        }
        sendCapabilitiesToServer();
        requestStunTurnConfigFromServer();
        if (cachedAsnAVMakeCallOperation != null) {
            // there is a call to be made, check if queue time is still valid, and then enqueue it
            AVCallContainer call = getCurrentCall_Private();
            if (call != null) {
                if (cachedAsnAVMakeCallOperationTimeout != null && new Date().before(cachedAsnAVMakeCallOperationTimeout)) {
                    sendAVMakeCallToServerWithOperation(call, cachedAsnAVMakeCallOperation);
                }
                else {
                    // if call is too old, then take the chance to drop it directly
                    AVDropReason dropReason = AVDropReason.GeneralError;
                    call.setDropReason(dropReason);
                    destroyLocalCall(call, dropReason);
                }
            }
            // Both cache fields are cleared whether the request was replayed, expired, or found no
            // current call.
            cachedAsnAVMakeCallOperation = null;
            cachedAsnAVMakeCallOperationTimeout = null;

        }
    }

    /**
     * Iterates over a copy of the values because destroyLocalCall removes each call from calls
     * while the loop runs.
     */
    @Override
    public void loggedOut() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        // Every call is destroyed locally before the map is cleared, so getCurrentCall_Private
        // returns null afterwards.
        for (AVCallContainer call : new ArrayList<>(calls.values())) {
            destroyLocalCall(call, AVDropReason.NoCause);
        }
        calls.clear();
    }

    @Override
    protected void readPersistedData() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
    }

    /**
     * Only the revision counter is reset; the calls held in memory are not touched here.
     */
    @Override
    protected void clearPersistedData() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        setRevisionOfRuntimeData(0);
    }

    /**
     * Each subscriber passes its work to execute, so every handler below reads and writes calls,
     * currentCallID and the media fields on the command queue. All handlers look only at the first
     * operation of a batch, except the STUN/TURN handler, which processes every operation in
     * order.
     */
    @Override
    protected void registerForWebserviceEvents() {
        webServiceConnector.addSubscriber(new EventListener<AsnAVNewCallOperation>(AsnAVNewCallOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVNewCallOperation> asnAVNewCallOperations) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        // The event may announce a fresh incoming call, or an ID that is already
                        // current, such as a call first stored by didReceiveNewCallPush.
                        // isCurrentCall below tells the two apart.
                        AsnAVNewCallArgument argument = asnAVNewCallOperations.get(0).getAsnArgument();

                        ContactWrapper remoteContact = null;

                        if (argument.getNewCallParams() != null && argument.getNewCallParams().getAsnRemoteContact() != null) {
                            remoteContact = new ContactWrapper(argument.getNewCallParams().getAsnRemoteContact());
                        }

                        // When ownContact is not yet known, an empty string is passed in its
                        // place.
                        AVCallContainer newCall = new AVCallContainer(argument, remoteContact,
                                argument.getU8sUriFrom(),
                                (ownContact != null) ? ownContact.getAsnRemoteContact().getU8sSIPAddress() : "");
                        newCall.setCtiConnectionID(argument.getU8sCTIConnectionID());
                        newCall.setRemoteUri(argument.getU8sUriFrom());
                        newCall.setLocalUri(argument.getU8sUriTo());
                        // The body of the new-call event is the remote offer SDP; acceptCall later
                        // applies it as an OFFER description.
                        newCall.setRemoteSdp(argument.getU8sBody());

                        AVCallContainer currentCall = getCurrentCall_Private();
                        boolean isCurrentCall = currentCall != null && currentCall.getId() != null &&
                                currentCall.getId().equals(newCall.getId());
                        boolean canBeParallel = canRunInParallalWithExternalCall(newCall);

                        if (newCall.getId() != null) {
                            if (!isCurrentCall && currentCall != null && currentCall.isReceivedViaPushChannel()) {
                                // a call received via socket replaces the one received via push
                                destroyLocalCall(currentCall, AVDropReason.NoCause);
                                currentCall = null;
                            }

                            // && binds tighter than ||, so the call is refused as Busy when a
                            // different call is current, or when an external call is in progress
                            // and this call cannot run beside it. For example, current call A with
                            // new call B gives Busy. No current call, a non-softphone call B and a
                            // running external call also give Busy.
                            if (currentCall != null && !isCurrentCall || !canBeParallel && mediaInterface.isExternalCallInProgress()) {
                                // the first call has preference, the second one is dropped as busy
                                calls.put(argument.getCallAndConnectionID().getU8sCallID(), newCall);
                                dropCall(newCall, AVDropReason.Busy, argument.getCallAndConnectionID().getU8sEndpointID());
                            }
                            else if (alreadyDroppedCallId != null && newCall.getId().equals(alreadyDroppedCallId)) {
                                // A call whose Busy drop finished earlier is rejected again
                                // without alerting the user.
                                LOG.debug("Ignoring call with ID " + newCall.getId() + " because it has already been dropped locally");
                                calls.put(argument.getCallAndConnectionID().getU8sCallID(), newCall);
                                dropCall(newCall, AVDropReason.Reject, null);
                            }
                            else {
                                // Reverse desktop sharing is never accepted. It is rejected for
                                // this endpoint only and stays in the calls map only until the
                                // drop completes.
                                if (newCall.getCallType() != AVCallType.ReverseDesktopSharing) {
                                    // A container stored earlier under the same ID is replaced
                                    // here, so its media is released first.
                                    if (isCurrentCall && currentCall != null && currentCall.getPeerConnection() != null) {
                                        // This can be the peer connection left behind when
                                        // acceptCall ended early because no remote SDP existed
                                        // yet.
                                        currentCall.dispose();
                                    }
                                    calls.put(argument.getCallAndConnectionID().getU8sCallID(), newCall);
                                    currentCallID = newCall.getId();
                                    // CHANGED tells listeners that a call they already know was
                                    // updated; ADDED announces a call they have not seen.
                                    Action action = isCurrentCall ? Action.CHANGED : Action.ADDED;
                                    fireEvent(action, Collections.singletonList(
                                            cloneCall(newCall)));
                                    LOG.info("Received new AVCall with ID '" + newCall.getId() + "' and SDP: " + argument.getU8sBody());
                                    // Reports back to the server that this device is alerting for
                                    // the call.
                                    sendAVAlertToServer(newCall);
                                    // Completes an accept the user issued before this event
                                    // arrived, reusing the audio-only choice saved at that time.
                                    if (autoAcceptedCallID != null && autoAcceptedCallID.equals(currentCallID)) {
                                        acceptCall(newCall, autoAcceptedCallAudioOnly, new Callback<AVCallContainer>() {
                                            @Override
                                            public void call(AVCallContainer argument) {
                                                // just do nothing
                                            }
                                        });
                                    }
                                }
                                else {
                                    calls.put(argument.getCallAndConnectionID().getU8sCallID(), newCall);
                                    dropCall(newCall, AVDropReason.Reject, argument.getCallAndConnectionID().getU8sEndpointID());
                                }

                            }
                        }
                        else {
                            LOG.error("Ignoring call without ID");
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVCallStateChangedOperation>(AsnAVCallStateChangedOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVCallStateChangedOperation> asnAVCallStateChangedOperations) {
                execute(() -> {
                    AsnAVCallStateChangedArgument asnArgument = asnAVCallStateChangedOperations.get(0).getAsnArgument();

                    AVCallContainer call = calls.get(asnArgument.getU8sCallID());

                    // Maps the raw state to the AVCallState whose rawValue matches; if nothing
                    // matches, nothing happens. A call already in Connect keeps that state, but
                    // listeners still receive a CHANGED copy. Unknown calls and calls without a
                    // state yet are skipped.
                    for (AVCallState state : AVCallState.values()) {
                        if (state.rawValue.equals(asnArgument.getCallState())) {
                            if (call != null && call.getCallState() != null) {
                                if (!call.getCallState().equals(AVCallState.Connect))
                                    call.setCallState(state);
                                fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(call)));
                            }
                            break;
                        }
                    }



                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVCallMessageOperation>(AsnAVCallMessageOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVCallMessageOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        if (objects != null && !objects.isEmpty()) {
                            AsnAVCallMessageArgument argument = objects.get(0).getAsnArgument();
                            if (argument != null) {
                                // A candidate arrives either in structured form or as an SDP body;
                                // the structured form is used when both are present.
                                if (argument.getMessageType().equals(AVMessageType.ICECandidateSDP.rawValue)) {
                                    if (argument.getIceCandidate() != null) {
                                        IceCandidate remoteCandidate = new IceCandidate(
                                                argument.getIceCandidate().getSdpMid(),
                                                argument.getIceCandidate().getSdpMLineIndex(),
                                                argument.getIceCandidate().getCandidate());
                                        addRemoteCandidate(argument, remoteCandidate);
                                    }
                                    else if (argument.getU8sBody() != null) {
                                        String body = argument.getU8sBody();
                                        // The first line names the media ID, and each later line
                                        // becomes one candidate with m-line index 0. For example,
                                        // a body of a=mid:0 followed by two candidate lines gives
                                        // media ID 0 and two IceCandidate objects.
                                        String[] candidateList = body.split(ICE_CANDIDATE_DELIMITER);
                                        if (candidateList.length > 0) {
                                            String mediaId = candidateList[0];
                                            // Strips an a= prefix and then a mid: prefix, so both
                                            // a=mid:0 and mid:0 become 0. A line with neither
                                            // prefix is used unchanged.
                                            if (mediaId.startsWith("a=")) {
                                                mediaId = mediaId.substring(2).trim();
                                            }
                                            if (mediaId.startsWith("mid:")) {
                                                mediaId = mediaId.substring(4).trim();
                                            }
                                            for (int indexCandidate = 1; indexCandidate < candidateList.length; indexCandidate++) {
                                                String mediaCandidate = candidateList[indexCandidate];
                                                IceCandidate remoteCandidate = new IceCandidate(mediaId, 0, mediaCandidate);
                                                addRemoteCandidate(argument, remoteCandidate);
                                            }
                                        }
                                    }
                                }
                                else if (argument.getMessageType().equals(AVMessageType.RenegotiateOffer.rawValue)) {
                                    // Renegotiation offers are answered with a decline; no
                                    // description is applied locally.
                                    onRenegotiateOffer(argument);
                                }
                            }
                            else {
                                LOG.error("VideoManager.run: argument is null.");
                            }
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVConnectOperation>(AsnAVConnectOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVConnectOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        AsnAVConnectOperation asnAVConnectOperation = objects.get(0);

                        AVCallContainer callContainer = calls.get(asnAVConnectOperation.getAsnArgument().getU8sCallID());
                        // Only the current call with a peer connection is handled. AVConnect
                        // answers an outgoing call, so its body is applied here as the ANSWER
                        // unless an earlier AVAlert already supplied remote SDP.
                        if (callContainer != null && isCurrentCall(callContainer) && callContainer.getPeerConnection() != null) {

                            LOG.info("Received AVConnect for ID '" + callContainer.getId() + "'");

                            if (callContainer.getRemoteSdp() == null || callContainer.getRemoteSdp().equals("")) {
                                String remoteSdp = asnAVConnectOperation.getAsnArgument().getU8sBody();
                                callContainer.setRemoteSdp(remoteSdp);
                                callContainer.getPeerConnection().setRemoteDescription(sdpObserver,
                                        new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp));
                            }
                            callContainer.setRemoteEndpointId(asnAVConnectOperation.getAsnArgument().getConnectedEndPointID());
                            // supportsCapability and supportsBlindTransfer later test this caps
                            // string.
                            callContainer.capabilites = asnAVConnectOperation.getAsnArgument().getU8sCaps();
                            callContainer.setCallState(AVCallState.Connect);
                            // The Connect state is reported back to the server before listeners
                            // receive the updated copy.
                            sendAVCallStateChange(callContainer);
                            fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(callContainer)));

                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVAlertOperation>(AsnAVAlertOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVAlertOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {

                        LOG.debug("Other party is ringing");

                        AsnAVAlertOperation asnAVAlertOperation = objects.get(0);

                        AVCallContainer callContainer = calls.get(asnAVAlertOperation.getAsnArgument().getU8sCallID());
                        // Acts only while no remote SDP is known, so a repeated alert changes
                        // nothing. The body is applied as the answer only when it is non-empty SDP
                        // and a peer connection exists; the state becomes Alert either way.
                        if (callContainer != null && isCurrentCall(callContainer)) {
                            if (callContainer.getRemoteSdp() == null) {
                                String remoteSdp = asnAVAlertOperation.getAsnArgument().getU8sBody();
                                if (!remoteSdp.equals("") && asnAVAlertOperation.getAsnArgument().getU8sContentType().equals(CONTENT_TYPE_SDP)) {
                                    if (callContainer.getPeerConnection() != null) {
                                        callContainer.setRemoteSdp(remoteSdp);
                                        callContainer.getPeerConnection().setRemoteDescription(sdpObserver,
                                                new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp));
                                    }
                                }
                                callContainer.setCallState(AVCallState.Alert);
                                fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(callContainer)));
                            }
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVDropCallOperation>(AsnAVDropCallOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVDropCallOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        AsnAVDropCallOperation asnAVDropCallOperation = objects.get(0);

                        // The drop target names the call either through a connection ID (call plus
                        // endpoint) or through a bare call ID. The call ID is taken from whichever
                        // form is present.
                        String callId = asnAVDropCallOperation.getAsnArgument().getDropTarget().getConnectionID() != null ?
                                asnAVDropCallOperation.getAsnArgument().getDropTarget().getConnectionID().getU8sCallID() :
                                asnAVDropCallOperation.getAsnArgument().getDropTarget().getU8sCallID();
                        AVCallContainer callContainer = calls.get(callId);
                        if (callContainer != null && isCurrentCall(callContainer)) {
                            LOG.info("received avdropcall for ID " + asnAVDropCallOperation.getAsnArgument().getDropTarget().getU8sCallID());

                            // Falls back to NormalCallClearing when the raw reason matches no
                            // AVDropReason.
                            AVDropReason reason = AVDropReason.NormalCallClearing;
                            for (AVDropReason r : AVDropReason.values()) {
                                if (r.rawValue.equals(asnAVDropCallOperation.getAsnArgument().getIAvDropReason())) {
                                    reason = r;
                                    break;
                                }
                            }
                            callContainer.setDropReason(reason);
                            // The server already dropped the call, so only local teardown runs and
                            // no drop request is sent.
                            destroyLocalCall(callContainer, reason);
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnCtiNotifyLineCallInformationChangedOperation>(AsnCtiNotifyLineCallInformationChangedOperation.class) {

            @Override
            public void onEvent(Action action, final List<AsnCtiNotifyLineCallInformationChangedOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        AsnCtiNotifyLineCallInformationChangedArgument arg = objects.get(0).getAsnArgument();

                        // Matched on the CTI connection ID recorded from the new-call event or the
                        // make-call result, not on the AV call ID.
                        String connectionId = arg.getCallinformation().getU8sConnectionID();
                        AVCallContainer currentCall = getCurrentCall_Private();

                        if (currentCall != null && currentCall.getCtiConnectionID() != null && currentCall.getCtiConnectionID().equals(connectionId)) {

                            currentCall.setCtiRemoteNumberSC(arg.getCallinformation().getU8sRemoteNumberSC());
                            AsnNetDatabaseContact contact = arg.getCallinformation().getPRemoteContact();
                            // A missing contact clears the previous one, so listeners see the
                            // remote party as unknown.
                            if (contact != null) {
                                currentCall.setRemoteContact(new ContactWrapper(contact));
                            }
                            else {
                                currentCall.setRemoteContact(null);
                            }

                            fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(currentCall)));

                        }
                        else {
                            String currentCallCtiConnectionId = "No current call";
                            if (currentCall != null) {
                                currentCallCtiConnectionId = currentCall.getCtiConnectionID() != null ?
                                        currentCall.getCtiConnectionID() :
                                        "No CTIConnectionID availabe";
                            }
                            LOG.warn("Ignored AsnCtiNotifyLineCallInformationChanged - the call ID of the event '" +
                                    connectionId + "' did not match the one of the current call - " + currentCallCtiConnectionId);
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnSTUNandTURNConfigChangedOperation>(AsnSTUNandTURNConfigChangedOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnSTUNandTURNConfigChangedOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each list replaces iceServerList in turn, so with several operations in
                        // one batch the last one determines the servers.
                        for (AsnSTUNandTURNConfigChangedOperation asnSTUNandTURNConfigChangedOperation : objects) {
                            handleStunTurnConfigChanged(asnSTUNandTURNConfigChangedOperation.getAsnArgument().getListConfigSTUNandTURN());
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVCallHoldOperation>(AsnAVCallHoldOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVCallHoldOperation> objects) {
                execute(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVCallHoldOperation>(AsnAVCallHoldOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVCallHoldOperation> objects) {
                execute(() -> {

                    // Applies only to the current call: the tracks returned by
                    // getLocalTracks(false, true) are disabled and the waiting tone is started.
                    AVCallContainer call = getCurrentCall_Private();
                    if (call != null && objects.get(0).getAsnArgument().getU8sCallID().equals(call.getId())) {
                        for (MediaStreamTrack mediaStreamTrack : call.getLocalTracks(false, true)) {
                            mediaStreamTrack.setEnabled(false);
                        }
                        mediaInterface.setWaitingTonePlaying(true);
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnAVCallRetrieveOperation>(AsnAVCallRetrieveOperation.class) {
            @Override
            public void onEvent(Action action, final List<AsnAVCallRetrieveOperation> objects) {
                execute(() -> {
                    // Reverse of the hold handler: the tone stops before the tracks are enabled
                    // again.
                    AVCallContainer call = getCurrentCall_Private();
                    if (call != null && objects.get(0).getAsnArgument().getU8sCallID().equals(call.getId())) {
                        mediaInterface.setWaitingTonePlaying(false);
                        for (MediaStreamTrack mediaStreamTrack : call.getLocalTracks(false, true)) {
                            mediaStreamTrack.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers a call announced by push before the server's AsnAVNewCall arrives. An earlier
     * push-only call is destroyed first, which clears currentCallID so the check that follows sees
     * no current call. The new call becomes current and is announced as ADDED only when
     * shouldUserBeNotifiedForCall agrees. When the socket event later brings the same ID, the
     * AsnAVNewCall handler treats it as the current call and replaces the container.
     */
    public void didReceiveNewCallPush(@Nonnull final AVCallContainer call, boolean isSoftphoneCall, boolean softphoneDevice) {
        execute(new Runnable() {
            @Override
            public void run() {

                AVCallContainer currentCall = getCurrentCall_Private();
                if (currentCall != null && currentCall.isReceivedViaPushChannel()) {
                    destroyLocalCall(currentCall, AVDropReason.NoCause);
                }

                boolean callNotificationFurtherNeeded = shouldUserBeNotifiedForCall(isSoftphoneCall, softphoneDevice);

                if (callNotificationFurtherNeeded) {
                    calls.put(call.getId(), call);
                    LOG.debug("PUSH: Current call ID: " + currentCallID);
                    currentCallID = call.getId();
                    LOG.debug("PUSH: Adding call ID: " + call.getId());
                    fireEvent(Action.ADDED, Collections.singletonList(cloneCall(call)));
                } else {
                    LOG.debug("AVCALLEVENT: Ignored new push call - already another call in progress. New call ID was: "  +
                            call.getId());
                }
            }
        });
    }

    /**
     * Checks run in order: a softphone call on a device not set up as softphone returns false; any
     * current call returns false; a softphone call with connection service integration returns
     * true even during an external call; otherwise the answer is whether no external call is
     * running. For example, softphone call and device, no current call, integration off and an
     * external call running gives false.
     */
    private boolean shouldUserBeNotifiedForCall(boolean isSoftphoneCall, boolean softphoneDevice) {
        // cancel if softphone call but not with softphone device selected
        if (isSoftphoneCall && !softphoneDevice) {
            return false;
        }
        // we have a current call, return false
        if (getCurrentCall_Private() != null) {
            return false;
        }

        // an external call is possible, open the dialer is connection service mode
        if (mediaInterface.isConnectionServiceIntegrationEnabled() && isSoftphoneCall) {
            return true;
        }
        return !mediaInterface.isExternalCallInProgress();
    }

    /**
     * True only for softphone calls while connection service integration is enabled. It is used
     * both when an external call starts and when a new call arrives during one.
     */
    private boolean canRunInParallalWithExternalCall(@Nonnull AVCallContainer call) {
        // currently only with connection service
        return call.isSoftphoneCall() && mediaInterface.isConnectionServiceIntegrationEnabled();
    }

    /**
     * Handles a drop delivered by push for the current call. canBeDropped is true when the call is
     * connected or was accepted by the user, and in that case the push is ignored; otherwise the
     * call is rejected through dropCall. A push for an ID that is not current is ignored.
     */
    public void didReceiveDropCallPush(@Nonnull final String callId) {
        execute(() -> {
            AVCallContainer currentCall = getCurrentCall_Private();

            if (currentCall != null && currentCall.getId() != null && currentCall.getId().equals(callId)) {
                LOG.debug("PUSH: Received drop for call ID: " + callId);

                boolean canBeDropped = currentCall.getCallState() == AVCallState.Connect;

                // a call that was already accepted locally is not dropped by a push
                if (!canBeDropped && autoAcceptedCallID != null && autoAcceptedCallID.equals(callId)) {
                    canBeDropped = true;
                }

                if (canBeDropped) {
                    LOG.debug("PUSH: Call to drop was already accepted. Not dropping call ID: " + callId);
                }
                else {

                    dropCall(currentCall, AVDropReason.Reject);
                }
            }
        });
    }


    /**
     * Answers a renegotiation offer for the current call with RenegotiateDecline and an empty
     * body. Missing IDs or URI are logged and left unset on the reply, and offers for other call
     * IDs are only logged.
     */
    private void onRenegotiateOffer(@Nonnull AsnAVCallMessageArgument argument) {

        if (argument.getU8sCallID().equals(currentCallID)) {
            final AVCallContainer cachedCall = getCurrentCall_Private();
            if (cachedCall != null) {
                LOG.debug("sending ice candidate end signal (gathering complete) to server");
                AsnAVCallMessageArgument resp = new AsnAVCallMessageArgument();
                resp.setMessageType(AVMessageType.RenegotiateDecline.rawValue);
                resp.setU8sBody("");
                if (cachedCall.getId() != null) {
                    resp.setU8sCallID(cachedCall.getId());
                }
                else {
                    LOG.error("VideoManager.run: cachedCall.getId() is null.");
                }
                if (cachedCall.getRemoteEndpointId() != null) {
                    resp.setEndpointIDTo(cachedCall.getRemoteEndpointId());
                }
                else {
                    LOG.error("VideoManager.run: cachedCall.getRemoteEndpointId() is null.");
                }
                if (cachedCall.getLocalEndpointId() != null) {
                    resp.setEndpointIDFrom(cachedCall.getLocalEndpointId());
                }
                else {
                    LOG.error("VideoManager.run: cachedCall.getLocalEndpointId() is null.");
                }
                if (cachedCall.getRemoteUri() != null) {
                    resp.setU8sUriTo(cachedCall.getRemoteUri());
                }
                else {
                    LOG.error("VideoManager.run: cachedCall.getRemoteUri() is null.");
                }
                resp.setU8sContentType(CONTENT_TYPE_SDP);

                AsnAVCallMessageOperation op = new AsnAVCallMessageOperation();
                op.setAsnArgument(resp);

                webServiceConnector.execute(op, new RequestListener<AsnAVCallMessageOperation>() {
                    @Override
                    public void requestFinished(AsnAVCallMessageOperation operation, Exception e) {
                        checkResponse(operation, e, true, null);
                    }
                });
            }
        }
        else {
            LOG.warn("Ignoring RenegotiateOffer for invalid call id: " + argument.getU8sCallID());
        }
    }


    /**
     * Builds an Idle outgoing call without server IDs. The random UUID temp ID is the key
     * cachedCall falls back to while the call has no server call ID. Nothing is stored or sent
     * here; the caller passes the result to offerCall.
     */
    @Nonnull
    public AVCallContainer generateAVCallContainerForOutgoingCall(@Nonnull final String contactURI,
                                                                  @Nullable final ContactWrapper remoteContact,
                                                                  @Nonnull final AVCallType callType,
                                                                  final String externalCallInProgress) {
        final String tempId = UUID.randomUUID().toString();
        AsnAVCallAndConnectionID callAndConnectionID = new AsnAVCallAndConnectionID();

        AVCallContainer newCall = new AVCallContainer(callType, AVCallState.Idle, callAndConnectionID,
                null, remoteContact, contactURI, externalCallInProgress, "","",false);
        newCall.setTempId(tempId);
        return newCall;
    }

    /**
     * Builds the container and offers it in one step. The returned object is that new container,
     * not the clone that offerCall stores.
     */
    @Nonnull
    public AVCallContainer offerCall(@Nonnull final String contactURI,
                                     @Nullable final ContactWrapper remoteContact,
                                     @Nonnull final AVCallType callType,
                                     String externalCallInProgress,
                                     @Nonnull final Callback<AVCallContainer> callback) {
        AVCallContainer preparedCall = generateAVCallContainerForOutgoingCall(contactURI, remoteContact, callType, externalCallInProgress);

        return offerCall(preparedCall, callback);
    }

    /**
     * Works on a clone: the clone is stored in calls, made current and given the peer connection,
     * while the caller's object is returned untouched. The offer is created asynchronously, and
     * its SDP reaches sdpObserver.onCreateSuccess, which sends the make-call. The callback and the
     * ADDED event each receive a fresh copy. If peerConnectionFactory is still null, the request
     * is only logged, with no callback and no event.
     */
    @Nonnull
    public AVCallContainer offerCall(AVCallContainer callToOffer, @Nonnull final Callback<AVCallContainer> callback) {

        final AVCallContainer clone = cloneCall(callToOffer);

        execute(() -> {
            if (peerConnectionFactory != null) {

                calls.put(clone.getId(), clone);
                currentCallID = clone.getId();

                PeerConnection peerConnection = createPeerConnection(peerConnectionFactory, clone);
                if (peerConnection != null) {
                    boolean audioOnly = clone.isAudioOnly();
                    peerConnection.createOffer(sdpObserver, createMediaConstraints(audioOnly));
                }
                else {
                    LOG.error("Failed to create peer connection. Can not createOffer");
                    // A failed peer connection is dropped with GeneralError, yet the callback and
                    // ADDED event below still run for the clone.
                    dropCall(clone, AVDropReason.GeneralError);
                }

                callback.call(cloneCall(clone));
                fireEvent(Action.ADDED, Collections.singletonList(cloneCall(clone)));

            }
            else {
                LOG.error("VideoManager.offerCall: peerConnectionFactory is null.");
            }
        });
        return callToOffer;
    }

    /**
     * With audioOnly true the mandatory pair is OfferToReceiveAudio true and OfferToReceiveVideo
     * false; with false both are true. DtlsSrtpKeyAgreement is added as optional in both cases.
     */
    @Nonnull
    private static MediaConstraints createMediaConstraints(boolean audioOnly) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(!audioOnly)));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return mediaConstraints;
    }

    /**
     * Builds a peer connection for the call from the current iceServerList and attaches the shared
     * media. Video calls get a new capturer and local video track, plus the remote video track
     * from the receiving transceiver; every call gets a new local audio track. The result is
     * stored on the call before returning, including a null from the factory.
     */
    @Nullable
    private PeerConnection createPeerConnection(@Nonnull PeerConnectionFactory factory, @Nonnull AVCallContainer call) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        // Each new connection starts with the front camera, whatever the previous call used.
        facing = AVCameraDeviceInfo.CAM_FACING.front;

        // Prepare for a new peer connection
        PeerConnection.RTCConfiguration peerconfig = new PeerConnection.RTCConfiguration(iceServerList);

        // Max-bundle with required RTCP mux puts all media on one transport. Unified Plan gives
        // each added track its own transceiver, which getRemoteVideoTracks relies on when reading
        // receivers.
        peerconfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        peerconfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        peerconfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        peerconfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        peerconfig.keyType = PeerConnection.KeyType.ECDSA;
        peerconfig.enableDtlsSrtp = true;
        peerconfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Create a new PeerConnection
        PeerConnection newPeerConnection = factory.createPeerConnection(peerconfig, this.peerConnectionObserver);

        // Turns on native WebRTC logging at info level each time a connection is created.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);

        boolean hasVideoTrack = !call.isAudioOnly();

        // add video track to receive remote video, if requested
        if (hasVideoTrack && newPeerConnection != null) {
            // this call will send the local video as well as request receiving remote video
            createVideoCapturerAndConnectRenderer(newPeerConnection);
            if (localVideoTrack != null) {
                call.addLocalTrack(localVideoTrack);
            }

            // Once the local video track has been added, the connection has a video transceiver
            // whose receiver already carries a remote track. Exactly one is expected; it is
            // enabled and attached to remoteRenderer if one is set.
            List<VideoTrack> remoteVideoTracks = getRemoteVideoTracks(newPeerConnection);
            if (remoteVideoTracks.size() == 1) {
                for (VideoTrack videoTrack: remoteVideoTracks) {
                    remoteVideoTrack = videoTrack;
                    if (videoTrack != null) {
                        videoTrack.setEnabled(true);
                        if (remoteRenderer != null) {
                            addSinkSafely(remoteVideoTrack, remoteRenderer);
                        }
                    }
                    else {
                        LOG.warn("No remote video track found");
                    }
                }
            }
            else {
                LOG.error("Invalid number of remote video tracks: " + remoteVideoTracks.size());
            }
        }

        // create the local audio track, it is enabled right away
        AudioTrack track = createAudioTrack(factory);

        // Audio is added after video. When either the connection or the track is missing, only an
        // error is logged.
        if (newPeerConnection != null && track != null) {
            newPeerConnection.addTrack(track, getMediaStreamLabels());
            call.addLocalTrack(track);
        }
        else {
            LOG.error("audio track was not created");
        }

        if (hasVideoTrack && newPeerConnection != null) {
            findVideoSender(newPeerConnection);
        }

        call.setPeerConnection(newPeerConnection);

        return newPeerConnection;
    }

    /**
     * Every local track joins the same stream label.
     */
    private List<String> getMediaStreamLabels() {
        return Collections.singletonList("ARDAMS");
    }

    /**
     * Method starts the local video
     * @param peerConnection the connection the local video track is added to
     */
    private void createVideoCapturerAndConnectRenderer(@Nonnull final PeerConnection peerConnection) {

        // Releases the old capturer, source and texture helper, then makes a new capturer for the
        // current facing. If the connection already has a video sender, as after a camera switch,
        // the new track replaces that sender's track; otherwise it is added as a new sender.
        // Without a factory, capturer or track, only a warning is logged.
        findVideoSender(peerConnection);

        // Stop and release old video capturer
        releaseVideoCapture();

        // Create video capturer
        if (peerConnectionFactory != null) {
            videoCapturer = mediaInterface.createVideoCapturer(facing);
            if (videoCapturer != null) {
                localVideoTrack = createVideoTrack(peerConnectionFactory, videoCapturer);
                if (localVideoTrack != null) {

                    boolean wasAdded = false;
                    for (final RtpSender sender : peerConnection.getSenders()) {
                        if (sender.track() != null) {
                            String trackType = sender.track().kind();
                            if (trackType.equals(VIDEO_TRACK_TYPE)) {
                                wasAdded = true;
                                // setTrack with true hands ownership of the track to the existing
                                // sender, instead of adding a second video sender.
                                sender.setTrack(localVideoTrack, true);
                            }
                        }
                    }
                    if (!wasAdded) {
                        peerConnection.addTrack(localVideoTrack, getMediaStreamLabels());
                    }
                    localVideoTrack.setEnabled(true);
                }
                else {
                    LOG.warn("No local video track available");
                }
            }
            else {
                LOG.warn("No video capturer available");
            }
        }
    }

    @Nonnull
    private List<VideoTrack> getRemoteVideoTracks(@Nonnull final PeerConnection peerConnection) {
        // Collects the receiver track of every transceiver that is a video track and skips audio
        // receivers. An empty list means no video transceiver exists.
        List<VideoTrack> videoTracks = new ArrayList<>();

        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {

            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                videoTracks.add((VideoTrack) track);
            }
        }
        return videoTracks;
    }

    @Nullable
    private VideoTrack createVideoTrack(@Nonnull PeerConnectionFactory factory, @Nonnull VideoCapturer capturer) {
        // The source comes from the media interface. Capture starts at 1280 x 720 and 30 fps only
        // when a surface texture helper could be created, but the track is created and enabled
        // either way and fed to localRenderer when one is set. The helper is kept so
        // releaseVideoCapture can dispose it.
        videoSource = mediaInterface.createVideoSource(factory, capturer);
        if (videoSource != null) {

            final SurfaceTextureHelper helper = createSurfaceTextureHelper();
            surfaceTextureHelper = helper;
            if (videoCapturer != null && helper != null) {
                videoCapturer.initialize(helper, mediaInterface.getContext(), videoSource.getCapturerObserver());
                videoCapturer.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, HD_VIDEO_FPS);
            }
            final VideoTrack newVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            newVideoTrack.setEnabled(true);
            if (localRenderer != null) {
                addSinkSafely(newVideoTrack, localRenderer);
            }
            return newVideoTrack;
        }
        return null;
    }

    @Nullable
    private SurfaceTextureHelper createSurfaceTextureHelper() {
        // Needs the media interface's EglBase. Without one no helper exists, and createVideoTrack
        // does not start capture.
        EglBase eglBase = mediaInterface.getEglBase();

        if (eglBase != null) {
            return SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        }
        return null;
    }
    @Nullable
    private AudioTrack createAudioTrack(@Nonnull PeerConnectionFactory factory) {
        // The source and track are kept in fields, so disposeAudioVideo can release the source and
        // setOutgoingAudioEnabled can mute the track. Echo cancellation is requested as an
        // optional constraint.
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        this.audioSource = factory.createAudioSource(constraints);

        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(true);

        return localAudioTrack;
    }



    @Nullable
    private RtpSender findVideoSender(@Nonnull final PeerConnection pc) {
        // Returns the first sender whose track kind is video, or null when no sender has such a
        // track.
        for (final RtpSender sender : pc.getSenders()) {
            if (sender.track() != null) {
                final String trackType = sender.track().kind();
                if (trackType.equals(VIDEO_TRACK_TYPE)) {
                    LOG.debug("Found video sender.");
                    return sender;
                }
            }
        }
        return null;
    }

    /**
     * Looks the ID up in calls and then tempCalls. A known call goes through dropCall(call,
     * reason); an unknown ID is still sent to the server as a drop request, even without a local
     * container. A null ID is only logged.
     */
    public void dropCall(@Nullable final String callId, @Nonnull final AVDropReason reason) {
        execute(() -> {
            if (callId != null) {
                AVCallContainer call = getCallByIDInternal(callId);
                if (call == null) {
                    LOG.debug("AVCALLEVENT: No call available yet with ID " + callId);
                    sendAVDropCallToServer(callId, reason, null);
                }
                else {
                    LOG.debug("AVCALLEVENT: Found call to drop with ID " + callId);
                    dropCall(call, reason);
                }
            }
            else {
                LOG.debug("AVCALLEVENT: Call ID was null, therefore not able to drop call.");
            }
        });
    }

    public void dropCall(@Nullable final AVCallContainer call, @Nonnull final AVDropReason reason) {
        dropCall(call, reason, null);
    }

    /**
     * Marks the stored call as dropped by this device, a flag the media timeout callback checks
     * before dropping the call itself, and sends the drop request. Local teardown happens when
     * that request finishes. When dropThisLocalEndpointOnly is set, only that endpoint is named as
     * the drop target.
     */
    public void dropCall(@Nullable final AVCallContainer call, @Nonnull final AVDropReason reason, @Nullable final String dropThisLocalEndpointOnly) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    AVCallContainer cachedCall = cachedCall(call);

                    if (cachedCall != null) {
                        cachedCall.setIDropped(true);
                        String callId = cachedCall.getId();
                        if (callId != null) {
                            sendAVDropCallToServer(callId, reason, dropThisLocalEndpointOnly);
                        }
                        else {
                            LOG.debug("Cannot drop a call without ID");
                        }
                    }
                    else {
                        LOG.debug("No cached call found therefore not able to drop call ID: " + call.getId());
                    }
                }
                else {
                    LOG.debug("Call to drop was null. Not able to drop call.");
                }

            }
        });
    }

    /**
     * Mutes or unmutes the shared tracks locally before telling the server. hold true disables
     * local audio, remote audio, local video and remote video, and false enables them. The call is
     * matched through cachedCall, so a call known only by its temp ID works too.
     */
    public void setHold(@Nullable final AVCallContainer call, boolean hold) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    AVCallContainer cachedCall = cachedCall(call);

                    if (cachedCall != null) {
                        String callId = cachedCall.getId();
                        if (callId != null) {
                            setOutgoingAudioEnabled(!hold);
                            if (remoteAudioTrack != null) {
                                remoteAudioTrack.setEnabled(!hold);
                            }

                            if (localVideoTrack != null) {
                                localVideoTrack.setEnabled(!hold);
                            }

                            if (remoteVideoTrack != null) {
                                remoteVideoTrack.setEnabled(!hold);
                            }

                            sendHoldInfoToServer(callId, cachedCall, hold);

                        }
                        else {
                            LOG.debug("Cannot drop a call without ID");
                        }
                    }
                    else {
                        LOG.debug("No cached call found therefore not able to setHold call ID: " + call.getId());
                    }
                }
                else {
                    LOG.debug("Call to setHold was null.");
                }

            }
        });
    }

    /**
     * Builds one MyDeviceState message for both directions and sends it as AsnAVCallHold when
     * holding or AsnAVCallRetrieve when resuming. Missing endpoint IDs or URI are logged and left
     * unset.
     */
    private void sendHoldInfoToServer(@Nonnull String callId, @Nonnull AVCallContainer cachedCall, boolean hold) {

        AsnAVCallMessageArgument holdAsnArgument = new AsnAVCallMessageArgument();
        holdAsnArgument.setU8sCallID(callId);

        if (cachedCall.getRemoteEndpointId() != null) {
            holdAsnArgument.setEndpointIDTo(cachedCall.getRemoteEndpointId());
        }
        else {
            LOG.error("VideoManager.setHold: cachedCall.getRemoteEndpointId() is null.");
        }
        if (cachedCall.getLocalEndpointId() != null) {
            holdAsnArgument.setEndpointIDFrom(cachedCall.getLocalEndpointId());
        }
        else {
            LOG.error("VideoManager.setHold: cachedCall.getLocalEndpointId() is null.");
        }
        if (cachedCall.getRemoteUri() != null) {
            holdAsnArgument.setU8sUriTo(cachedCall.getRemoteUri());
        }
        else {
            LOG.error("VideoManager.setHold: cachedCall.getRemoteUri() is null.");
        }
        holdAsnArgument.setU8sContentType(CONTENT_TYPE_SDP);
        holdAsnArgument.setMessageType(AVMessageType.MyDeviceState.rawValue);

        if (hold) {
            AsnAVCallHoldOperation op = new AsnAVCallHoldOperation();
            op.setAsnArgument(holdAsnArgument);

            webServiceConnector.execute(op, new RequestListener<AsnAVCallHoldOperation>() {
                @Override
                public void requestFinished(AsnAVCallHoldOperation operation, Exception e) {
                    execute(() -> {
                        // the result is not evaluated
                    });
                }
            });
        } else {
            AsnAVCallRetrieveOperation op = new AsnAVCallRetrieveOperation();
            op.setAsnArgument(holdAsnArgument);

            webServiceConnector.execute(op, new RequestListener<AsnAVCallRetrieveOperation>() {
                @Override
                public void requestFinished(AsnAVCallRetrieveOperation operation, Exception e) {
                    execute(() -> {

                        // the result is not evaluated

                    });
                }
            });
        }
    }

    /**
     * Finds the live container behind a copy handed out earlier: first by call ID, then by temp
     * ID, which matters for outgoing calls before the server assigns an ID. Returns null when
     * neither key is stored.
     */
    @Nullable
    private AVCallContainer cachedCall(@Nonnull AVCallContainer call) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        AVCallContainer cachedCall = calls.get(call.getId());
        if (cachedCall == null) {
            cachedCall = calls.get(call.getTempId());
        }
        return cachedCall;
    }

    /**
     * Looks in calls first and then in tempCalls, so an outgoing call can still be found by the ID
     * it had before re-keying.
     */
    @Nullable
    private AVCallContainer getCallByIDInternal(String id) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        AVCallContainer call = calls.get(id);
        if (call == null) {
            call = tempCalls.get(id);
        }
        return call;
    }

    /**
     * Returns a copy, or null either when the ID is unknown or when tryLock does not succeed.
     */
    @Nullable
    public AVCallContainer getCallByID(String id) {
        AVCallContainer ret = null;
        if (tryLock()) {
            ret = cloneCall(getCallByIDInternal(id));
            unlock();
        }
        return ret;
    }

    /**
     * Copies through AVCallContainer.copy, so listeners and callers get snapshots instead of the
     * live container; null stays null.
     */
    final AVCallContainer cloneCall(AVCallContainer call) {
        return call != null ? call.copy() : null;
    }


    /**
     * Records the accept before looking for the call, so if the container is not stored yet the
     * AsnAVNewCall handler performs the accept when the call arrives. For example, answering from
     * a notification before the socket event stores the ID here, and the later event calls
     * acceptCall with the saved audio-only flag.
     */
    public void acceptCallByID(@Nonnull final String callID, final boolean audioOnly) {
        execute(new Runnable() {
            @Override
            public void run() {
                autoAcceptedCallID = callID;
                autoAcceptedCallAudioOnly = audioOnly;
                AVCallContainer call = calls.get(callID);
                if (call != null) {
                    acceptCall(call, audioOnly, new Callback<AVCallContainer>() {
                        @Override
                        public void call(AVCallContainer argument) {
                            //nothing to do here
                        }
                    });
                }
            }
        });
    }


    /**
     * Answers the current incoming call: creates the peer connection, applies the stored remote
     * SDP as an OFFER and sets the state to Connect. The answer SDP then comes from sdpObserver,
     * where onSetSuccess calls createAnswer and onCreateSuccess sends AsnAVConnect. Requests are
     * only logged when the call is not current, not stored or already connected, or when the
     * factory does not exist yet.
     */
    public void acceptCall(@Nonnull final AVCallContainer contactCall, final boolean audioOnly, @Nonnull final Callback<AVCallContainer> callback) {
        execute(new Runnable() {
            @Override
            public void run() {

                // make sure we are handling the right call id ...
                // there cannot be any parallel call
                if (currentCallID == null || !currentCallID.equals(contactCall.getId())) {
                    LOG.warn("Ignored to accept call wit id '" + contactCall.getId() + "' - another call was already in progress");
                    return;
                }

                AVCallContainer cachedCall = cachedCall(contactCall);

                if (peerConnectionFactory == null || cachedCall == null || cachedCall.getCallState() == AVCallState.Connect) {
                    LOG.warn("Ignored to accept call wit id '" + contactCall.getId() + "' - does not exist or was already accepted");
                    return;
                }

                // first mark the call as auto accepted
                autoAcceptedCallID = contactCall.getId();
                autoAcceptedCallAudioOnly = audioOnly;


                // Set before createPeerConnection, which decides on video from call.isAudioOnly().
                if (audioOnly) {
                    cachedCall.setCallType(AVCallType.AudioOnly);
                }

                PeerConnection peerConnection = createPeerConnection(peerConnectionFactory, cachedCall);
                if (peerConnection != null) {
                    String remoteSdp = cachedCall.getRemoteSdp();
                    // Without remote SDP the accept stops after creating the peer connection. The
                    // callback gets the live container, and the autoAcceptedCallID set above lets
                    // the later AsnAVNewCall finish the accept.
                    if (remoteSdp == null || remoteSdp.equals("")) {
                        LOG.warn("Call was locally accepted but remote SDP does not exist - seems like we did not receive asnAVNewCall yet...");
                        // abort accept call (don't trigger call events) until the new call event is received
                        callback.call(cachedCall);
                        return;

                    }
                    peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(SessionDescription.Type.OFFER, cachedCall.getRemoteSdp()));
                }
                // Connect is set locally at once, before the server confirms.
                // sendAVConnectToServer changes the state only if it is no longer Connect by then.
                cachedCall.setCallState(AVCallState.Connect);

                // Sends local candidates that were queued while the call had no local endpoint ID,
                // provided that ID is known now.
                drainLocalCandidates(cachedCall);

                // The callback receives the live container, while listeners get a copy.
                callback.call(cachedCall);

                AVCallContainer clonedCall = cloneCall(cachedCall);
                fireEvent(Action.CHANGED, Collections.singletonList(clonedCall));
            }
        });
    }

    /**
     * Uses the audio sender of the current call; if several senders carry audio, the last one
     * found is used.
     */
    public void sendDTMF(@Nonnull final String dtmf) {
        execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer call = getCurrentCall_Private();
                if (call != null && call.getPeerConnection() != null) {
                    if (call.getPeerConnection().getSenders() != null && call.getPeerConnection().getSenders().size() > 0) {
                        DtmfSender dtmfSender = null;
                        for (RtpSender sender : call.getPeerConnection().getSenders()) {
                            if (sender.track() != null && "audio".equals(sender.track().kind())) {
                                dtmfSender = sender.dtmf();
                            }
                        }
                        if (dtmfSender != null) {
                            // Tones go through the DTMF sender of the audio RTP sender. Each tone
                            // plays 400 ms followed by a 50 ms gap, so "123" occupies roughly 1.35
                            // s.
                            dtmfSender.insertDtmf(dtmf, 400, 50);
                        }
                        else {
                            LOG.error("Failed to send DTMF tone '" + dtmf + "' no dtmf sender available");
                        }
                    }
                    else {
                        LOG.error("Failed to send DTMF tone '" + dtmf + "' no sender available");
                    }
                }
                else {
                    LOG.error("Failed to send DTMF tone '" + dtmf + "' no call available");
                }
            }
        });
    }

    /**
     * Matching compares whole tokens of the raw capability string, separated by commas, semicolons
     * or whitespace. A call without capabilities supports nothing.
     */
    public static boolean supportsCapability(@Nonnull AVCallContainer call, @Nonnull AVCallCapability avCallCapability) {
        if (call.capabilites !=null) {
            // For example, caps HOLD, MakeCall split into HOLD and MakeCall, so a capability whose
            // rawValue is HOLD matches while one of Make does not.
            for (String capability : call.capabilites.split("[,;\\s]+")) {
                if (capability.equals(avCallCapability.rawValue)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * A connected call needs the BTRANS capability. A call in Alert qualifies only when it is
     * incoming and the remote side lists EBTRANS. Any other state returns false.
     */
    public static boolean supportsBlindTransfer(@Nonnull AVCallContainer call) {
        if (call.getCallState() == AVCallState.Connect && supportsCapability(call, AVCallCapability.BTRANS)) {
            return true;
        }
        else if (call.getCallState() == AVCallState.Alert) {
            return call.isIncoming() && supportsCapability(call, AVCallCapability.EBTRANS);
        }
        return false;
    }

    /**
     * Checks the current call under tryLock. Returns false when there is no call or the lock is
     * not obtained.
     */
    public boolean supportsBlindTransfer() {
        boolean ret = false;
        if (tryLock()) {
            AVCallContainer call = getCurrentCall_Private();
            if (call != null) {
                ret = supportsBlindTransfer(call);
            }
            unlock();
        }
        return ret;
    }

    /**
     * Starts a transfer of the current call from its local URI and local endpoint to transferTo.
     * Nothing is sent when the call, its local URI, ID or endpoint is missing. The result is only
     * logged, and no call state changes here.
     */
    public void transferCall(@Nonnull String transferTo) {
        execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer call = getCurrentCall_Private();
                if (call != null) {
                    String uriFrom = call.getLocalUri();
                    String callId = call.getId();
                    String endpointId = call.getLocalEndpointId();
                    if (uriFrom != null && callId != null && endpointId != null) {
                        AsnAVTransferArgument argument = new AsnAVTransferArgument();
                        argument.setU8sUriTransferTo(transferTo);
                        argument.setU8sUriTransferFrom(uriFrom);
                        argument.setU8sCallID(callId);
                        argument.setEndpointIDFrom(endpointId);

                        AsnAVTransferStartOperation op = new AsnAVTransferStartOperation();
                        op.setAsnArgument(argument);

                        webServiceConnector.execute(op, new RequestListener<AsnAVTransferStartOperation>() {
                            @Override
                            public void requestFinished(@Nullable AsnAVTransferStartOperation operation, Exception exception) {
                                if (exception != null) {
                                    LOG.error("Call transfer failed", exception);
                                }
                                else {
                                    LOG.debug("Call transfer completed");
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Flattens the configuration into one IceServer per URI, each carrying its entry's username
     * and password; an entry with two URIs gives two servers with the same credentials. Later peer
     * connections use the list, and if the current call has a peer connection, the new list is
     * applied to it at once through setConfiguration.
     */
    private void handleStunTurnConfigChanged(@Nonnull AsnConfigSTUNandTURNList list) {

        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        List<PeerConnection.IceServer> newList = new ArrayList<>();
        for (AsnConfigSTUNandTURN config : list) {
            for (String uri : config.getListURIs()) {
                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(uri, config.getU8sUsername(), config.getU8sPassword() );
                newList.add(iceServer);
            }
        }

        iceServerList = newList;

        AVCallContainer call = getCurrentCall_Private();

        if (call != null && call.getPeerConnection() != null) {
            PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(newList);
            // The other settings must match those used in createPeerConnection.
            configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            configuration.keyType = PeerConnection.KeyType.ECDSA;
            configuration.enableDtlsSrtp = true;
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            call.getPeerConnection().setConfiguration(configuration);
        }
    }

    /**
     * Starts the media connection timeout check of the call
     * @param call the call which should be checked
     * @param timeoutInMillis time of the check in ms
     */
    final void startMediaConnectionTimeoutChecker(@Nonnull final AVCallContainer call, final int timeoutInMillis) {
        // The container runs the timer. When it fires, the call is dropped with
        // MediaConnectionTimeout unless this device has already asked to drop it.
        // sdpObserver.onSetSuccess starts the timer with MEDIA_TIMEOUT_MS once both descriptions
        // are set.
        execute(new Runnable() {
            @Override
            public void run() {
                call.startTimeoutChecker(new Callback<Void>() {
                    @Override
                    public void call(Void argument) {

                        if (!call.getIDropped()) {
                            dropCall(call, AVDropReason.MediaConnectionTimeout);
                        }
                    }
                }, timeoutInMillis);
            }
        });
    }

    /**
     * Publishes a PIDF presence document for the own contact ID that declares audio and video
     * under the AVChat tuple; without an own contact the entity is empty. The response is passed
     * to checkResponse.
     */
    private void sendCapabilitiesToServer() {

        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        AsnSetClientCapabilitiesOperation op = new AsnSetClientCapabilitiesOperation();

        AsnSetClientCapabilitiesArgument arg = new AsnSetClientCapabilitiesArgument();
        String contactId = ownContact != null ? ownContact.getU8sContactId() : "";

        LOG.info("VideoManager: sendCapabilitiesToServer: ownContact: " + ownContact);

                arg.setOsXMLContent("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
                        + "<presence entity=\"" + contactId
                        + "\" xmlns=\"urn:ietf:params:xml:ns:pidf\">\r\n"
                        + "<tuple id=\"AVChat\">\r\n"
                        + "<status/>\r\n"
                        + "<caps:servcaps xmlns:caps=\"urn:ietf:params:xml:ns:pidf:caps\">\r\n"
                        + "<caps:audio>true</caps:audio>\r\n"
                        + "<caps:video>true</caps:video>\r\n"
                        + "</caps:servcaps>\r\n"
                        + "</tuple>\r\n"
                        + "</presence>\r\n");
        op.setAsnArgument(arg);

        webServiceConnector.execute(op, new RequestListener<AsnSetClientCapabilitiesOperation>() {
            @Override
            public void requestFinished(AsnSetClientCapabilitiesOperation operation, Exception e) {
                checkResponse(operation, e, true, null);
            }
        });
    }

    /**
     * Sends an empty STUN/TURN request and passes only the response status to checkResponse.
     * Server lists reach handleStunTurnConfigChanged through loggedIn and the
     * AsnSTUNandTURNConfigChanged event.
     */
    private void requestStunTurnConfigFromServer() {
        execute(new Runnable() {
            @Override
            public void run() {

                AsnRequestSTUNandTURNOperation op = new AsnRequestSTUNandTURNOperation();
                AsnRequestSTUNandTURNArgument arg = new AsnRequestSTUNandTURNArgument();
                op.setAsnArgument(arg);
                webServiceConnector.execute(op, new RequestListener<AsnRequestSTUNandTURNOperation>() {
                    @Override
                    public void requestFinished(AsnRequestSTUNandTURNOperation operation, Exception e) {
                        checkResponse(operation, e, true, null);
                    }
                });
            }
        });
    }

    /**
     * There are three outcomes. A stored call with a non-null queue collects the candidate; a
     * stored call with a peer connection and remote SDP applies it at once; an unknown call ID has
     * it kept in queuedCandidatesMappedByCallId until a call is stored under that ID. A stored
     * call that has neither only logs, and the candidate is lost.
     */
    private void addRemoteCandidate(@Nonnull AsnAVCallMessageArgument argument, @Nonnull IceCandidate iceCandidate) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        AVCallContainer call = calls.get(argument.getU8sCallID());

        if (call != null) {
            if (!isCurrentCall(call)) {
                LOG.warn("Addind remote ICE candidate for call '" + call.getId() + "' which is not the current active call");
            }
            if (call.queuedRemoteCandidates != null) {
                call.queuedRemoteCandidates.add(iceCandidate);
            } else if (call.getPeerConnection() != null && call.getRemoteSdp() != null) {
                call.getPeerConnection().addIceCandidate(iceCandidate);
            }
            else {
                LOG.error("remote ICE candidate for call '" + call.getId() + "' should be added but peerconnection is not ready");
            }
        } else {
            // get returns null both for an unseen ID and for an entry that destroyLocalCall set to
            // null; both cases start a fresh list.
            List<IceCandidate> candidates = queuedCandidatesMappedByCallId.get(argument.getU8sCallID());
            if (candidates == null) {
                candidates = new ArrayList<>();
            }
            candidates.add(iceCandidate);
            queuedCandidatesMappedByCallId.put(argument.getU8sCallID(), candidates);
        }
    }

    /**
     * Applies queued remote candidates only once both local and remote SDP are known and a peer
     * connection exists. It then sets the queue to null, so addRemoteCandidate applies later
     * candidates directly.
     */
    private void drainRemoteCandidatesIfReady(@Nonnull final AVCallContainer call) {
        execute(new Runnable() {
            @Override
            public void run() {

                if (call.getRemoteSdp() != null && call.getLocalSdp() != null) {
                    List<IceCandidate> queuedRemoteCandidates = call.queuedRemoteCandidates;
                    if (queuedRemoteCandidates != null) {
                        if (call.getPeerConnection() != null) {
                            for (IceCandidate candidate : queuedRemoteCandidates) {
                                call.getPeerConnection().addIceCandidate(candidate);
                            }
                            call.queuedRemoteCandidates = null;
                        }
                        else {
                            LOG.warn("remote ICE candidate for call '" + call.getId() + "' should be drained but peerconnection is not ready");
                        }
                    }
                }
                else {
                    LOG.debug("call '" + call.getId() + "' was not yet ready for draining candidates");
                }
            }
        });
    }

    /**
     * Takes one locally gathered candidate. While the call still has a queue, the candidate waits
     * there. Without a queue, it is sent if the local endpoint ID is known and is logged and lost
     * otherwise.
     */
    final void addLocalCandidate(@Nonnull IceCandidate iceCandidate, @Nullable AVCallContainer call) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        if (call != null) {
            AVCallContainer cachedCall = cachedCall(call);
            if (cachedCall != null) {

                if (cachedCall.queuedLocalCandidates != null) {
                    cachedCall.queuedLocalCandidates.add(iceCandidate);
                }
                else if (!StringUtils.isNullOrEmpty(cachedCall.getLocalEndpointId())) {
                    sendLocalIceCandidateToUCServer(cachedCall, iceCandidate);
                }
                else {
                    LOG.error("local ICE candidate for call '" + cachedCall.getId() + "' should be sent but LocalEndpointId is unknown");
                }
            } else {
                LOG.error("local ICE candidate for call '" + call.getId() + "' could not be processed because call seems to be invalid");
            }
        }
        else {
            LOG.error("VideoManager.addLocalCandidate: call is null.");
        }
    }

    /**
     * Sends the queued local candidates once the local endpoint ID is known, then sets the passed
     * container's queue to null, after which addLocalCandidate sends new candidates directly.
     * Without the endpoint ID, the queue is kept for a later drain.
     */
    final void drainLocalCandidates(@Nonnull final AVCallContainer call) {

        execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer cachedCall = cachedCall(call);
                if (cachedCall != null) {
                    if (!StringUtils.isNullOrEmpty(cachedCall.getLocalEndpointId())) {
                        List<IceCandidate> queuedLocalCandidates = call.queuedLocalCandidates;
                        if (queuedLocalCandidates != null) {
                            for (IceCandidate candidate : queuedLocalCandidates) {
                                sendLocalIceCandidateToUCServer(cachedCall, candidate);
                            }
                            call.queuedLocalCandidates = null;
                        }
                    }
                    else {
                        LOG.warn("local ICE candidate for call '" + call.getId() + "' should be drained but LocalEndpointId is unknown");
                    }
                }
            }
        });
    }


    /**
     * Sends ICECandidateEND with an empty body to mark the end of local gathering.
     * sendAVMakeCallToServerWithOperation also calls it after re-keying if gathering had already
     * finished, since the call only then has the IDs the message carries.
     */
    final void sendIceGatheringCompletedToServer(@Nonnull final AVCallContainer call) {
        execute(new Runnable() {
            @Override
            public void run() {
                final AVCallContainer cachedCall = cachedCall(call);
                if (cachedCall != null) {

                    AsnAVCallMessageArgument arg = new AsnAVCallMessageArgument();
                    LOG.debug("sending ice candidate end signal (gathering complete) to server");
                    arg.setMessageType(AVMessageType.ICECandidateEND.rawValue);
                    arg.setU8sBody("");
                    if (cachedCall.getId() != null) {
                        arg.setU8sCallID(cachedCall.getId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getId() is null.");
                    }
                    if (cachedCall.getRemoteEndpointId() != null) {
                        arg.setEndpointIDTo(cachedCall.getRemoteEndpointId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getRemoteEndpointId() is null.");
                    }
                    if (cachedCall.getLocalEndpointId() != null) {
                        arg.setEndpointIDFrom(cachedCall.getLocalEndpointId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getLocalEndpointId() is null.");
                    }
                    if (cachedCall.getRemoteUri() != null) {
                        arg.setU8sUriTo(cachedCall.getRemoteUri());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getRemoteUri() is null.");
                    }
                    arg.setU8sContentType(CONTENT_TYPE_SDP);
                    AsnAVCallMessageOperation op = new AsnAVCallMessageOperation();
                    op.setAsnArgument(arg);
                    webServiceConnector.execute(op, new RequestListener<AsnAVCallMessageOperation>() {
                        @Override
                        public void requestFinished(AsnAVCallMessageOperation operation, Exception e) {
                            checkResponse(operation, e, true, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends one candidate both as an SDP body and as a structured AsnAVCallMessageICE. The body is
     * a=mid: plus the media ID and a newline, followed by the candidate line with a= prefixed and
     * a newline appended if missing. For sdpMid 0 and sdp candidate:1 1 udp, the body is a=mid:0,
     * newline, a=candidate:1 1 udp, newline.
     */
    private void sendLocalIceCandidateToUCServer(@Nonnull final AVCallContainer call, @Nullable final IceCandidate iceCandidate) {
        execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer cachedCall = cachedCall(call);
                if (cachedCall != null && iceCandidate != null) {
                    AsnAVCallMessageArgument arg = new AsnAVCallMessageArgument();
                    LOG.debug("sending local ice candidate to server: " + iceCandidate.toString());
                    String iceCandidateLine = iceCandidate.sdp;
                    if (!iceCandidateLine.startsWith("a=")) {
                        iceCandidateLine = "a=" + iceCandidateLine;
                    }
                    if (!iceCandidateLine.endsWith("\n")) {
                        iceCandidateLine = iceCandidateLine + "\n";
                    }

                    // the candidate is sent structured in addition to the SDP body
                    AsnAVCallMessageICE messageIce = new AsnAVCallMessageICE();
                    messageIce.setCandidate(iceCandidate.sdp);
                    messageIce.setSdpMid(iceCandidate.sdpMid);
                    messageIce.setSdpMLineIndex(iceCandidate.sdpMLineIndex);

                    arg.setU8sBody("a=mid:" + iceCandidate.sdpMid + "\n" + iceCandidateLine);
                    arg.setMessageType(AVMessageType.ICECandidateSDP.rawValue);
                    arg.setIceCandidate(messageIce);
                    if (cachedCall.getId() != null) {
                        arg.setU8sCallID(cachedCall.getId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getId() is null.");
                    }
                    if (cachedCall.getRemoteEndpointId() != null) {
                        arg.setEndpointIDTo(cachedCall.getRemoteEndpointId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getRemoteEndpointId() is null.");
                    }
                    if (cachedCall.getLocalEndpointId() != null) {
                        arg.setEndpointIDFrom(cachedCall.getLocalEndpointId());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getLocalEndpointId() is null.");
                    }
                    if (cachedCall.getRemoteUri() != null) {
                        arg.setU8sUriTo(cachedCall.getRemoteUri());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getRemoteUri() is null.");
                    }
                    arg.setU8sContentType(CONTENT_TYPE_SDP);

                    AsnAVCallMessageOperation op = new AsnAVCallMessageOperation();
                    op.setAsnArgument(arg);
                    webServiceConnector.execute(op, new RequestListener<AsnAVCallMessageOperation>() {
                        @Override
                        public void requestFinished(AsnAVCallMessageOperation operation, Exception e) {
                            checkResponse(operation, e, true, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the offer SDP as AsnAVMakeCall with the call type, both URIs and CALL_CAPS. When the
     * connector is offline, the operation is cached with a deadline 10 seconds ahead for loggedIn
     * to replay; a newer cache replaces an older one.
     */
    private void sendAVMakeCallToServer(@Nonnull final AVCallContainer call) {
        execute(new Runnable() {
            @Override
            public void run() {
                final AVCallContainer cachedCall = cachedCall(call);
                if (cachedCall != null) {
                    AsnAVMakeCallArgument arg = new AsnAVMakeCallArgument();
                    if (cachedCall.getCallType() != null) {
                        arg.setCallType(cachedCall.getCallType().rawValue);
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getCallType() is null.");
                    }
                    if (cachedCall.getLocalUri() != null) {
                        arg.setU8sUriFrom(cachedCall.getLocalUri());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getLocalUri() is null.");
                    }
                    if (cachedCall.getRemoteUri() != null) {
                        arg.setU8sUriTo(cachedCall.getRemoteUri());
                    }
                    else {
                        LOG.error("VideoManager.run: cachedCall.getRemoteUri() is null.");
                    }
                    arg.setU8sContentType(CONTENT_TYPE_SDP);
                    arg.setU8sCaps(CALL_CAPS);
                    arg.setU8sBody((cachedCall.getLocalSdp() != null) ? cachedCall.getLocalSdp() : "");

                    AsnAVMakeCallOperation op = new AsnAVMakeCallOperation();
                    op.setAsnArgument(arg);
                    if (webServiceConnector.isConnected()) {
                        sendAVMakeCallToServerWithOperation(cachedCall, op);
                    }
                    else {
                        // we cache the call, so that it can be executed once everything logged in again
                        LOG.info("Caching asnAVMakeCall for later, because we are not connected at the moment");
                        cachedAsnAVMakeCallOperation = op;
                        // make sure you take care of waiting too long and the outgoing call isn't started any more
                        cachedAsnAVMakeCallOperationTimeout = new Date(new Date().getTime() + 10000L);
                    }
                }
            }
        });
    }

    /**
     * On success the call is re-keyed to the server ID: it is parked in tempCalls under its old ID
     * and removed from calls, then given the server call ID, CTI connection ID and local endpoint
     * ID, announced as CHANGED, stored under the new ID and made current. Candidates queued under
     * that ID are merged, both queues are drained, and the gathering-complete message is sent if
     * gathering had already finished. Any exception or missing result destroys the call locally
     * with GeneralError.
     */
    private void sendAVMakeCallToServerWithOperation(@Nonnull final AVCallContainer call, @Nonnull AsnAVMakeCallOperation operation) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        webServiceConnector.execute(operation, new RequestListener<AsnAVMakeCallOperation>() {
            @Override
            public void requestFinished(AsnAVMakeCallOperation op, Exception e) {
                if (e == null && op.getAsnResult() != null) {
                    execute(() -> {
                        // Order matters here: the old key has to be read from call.getId() before
                        // setId replaces it.
                        tempCalls.put(call.getId(), call);
                        calls.remove(call.getId());

                        String callId = op.getAsnResult().getCallAndConnectionID().getU8sCallID();

                        // the call gets the ID assigned by the server
                        call.setId(op.getAsnResult().getCallAndConnectionID());
                        call.setCtiConnectionID(op.getAsnResult().getU8sCTIConnectionID());

                        call.setLocalEndpointId(op.getAsnResult().getCallAndConnectionID().getU8sEndpointID());
                        // manual propagation of ID changed
                        fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(call)));

                        calls.put(callId, call);
                        currentCallID = callId;

                        List<IceCandidate> candidates = queuedCandidatesMappedByCallId.get(callId);
                        // Merged only while the call still has its own remote queue; otherwise the
                        // list stays in the map.
                        if (candidates != null && call.queuedRemoteCandidates != null) {
                            call.queuedRemoteCandidates.addAll(candidates);
                        }

                        drainLocalCandidates(call);
                        drainRemoteCandidatesIfReady(call);
                        if (call.isCandidatesGathered()) {
                            sendIceGatheringCompletedToServer(call);
                        }
                    });
                } else {
                    execute(() -> {
                        AVDropReason dropReason = AVDropReason.GeneralError;
                        call.setDropReason(dropReason);
                        destroyLocalCall(call, dropReason);
                    });
                }
            }
        });
    }

    /**
     * Runs directly, without execute, because its caller is the AsnAVNewCall handler, which
     * already runs inside execute. Missing IDs or URI are logged and left unset.
     */
    private void sendAVAlertToServer(@Nonnull AVCallContainer newCall) {
        AsnAVAlertArgument arg = new AsnAVAlertArgument();
        if (newCall.getId() != null) {
            arg.setU8sCallID(newCall.getId());
        } else {
            LOG.error("VideoManager.run: newCall.getId() is null.");
        }
        if (newCall.getRemoteEndpointId() != null) {
            arg.setEndpointIDTo(newCall.getRemoteEndpointId());
        } else {
            LOG.error("VideoManager.run: newCall.getRemoteEndpointId() is null.");
        }
        if (newCall.getLocalEndpointId() != null) {
            arg.setEndpointIDFrom(newCall.getLocalEndpointId());
        } else {
            LOG.error("VideoManager.run: newCall.getLocalEndpointId() is null.");
        }
        if (newCall.getRemoteUri() != null) {
            arg.setU8sUriTo(newCall.getRemoteUri());
        } else {
            LOG.error("VideoManager.run: newCall.getRemoteUri() is null.");
        }
        arg.setU8sContentType(CONTENT_TYPE_SDP);
        AsnAVAlertOperation op = new AsnAVAlertOperation();
        op.setAsnArgument(arg);
        webServiceConnector.execute(op, new RequestListener<AsnAVAlertOperation>() {
            @Override
            public void requestFinished(AsnAVAlertOperation operation, Exception e) {
                checkResponse(operation, e, true, null);
            }
        });
    }

    /**
     * Sends the answer SDP for an incoming call with CALL_CAPS. The response is checked inside
     * execute; on success the call moves to Connect and listeners get a CHANGED copy, unless it is
     * already in Connect as acceptCall leaves it.
     */
    private void sendAVConnectToServer(@Nonnull final AVCallContainer call) {
        execute(() -> {

            final AVCallContainer cachedCall = cachedCall(call);
            if (cachedCall != null) {
                AsnAVConnectArgument arg = new AsnAVConnectArgument();
                if (cachedCall.getId() != null) {
                    arg.setU8sCallID(cachedCall.getId());
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getId() is null.");
                }
                if (cachedCall.getRemoteEndpointId() != null) {
                    arg.setEndpointIDTo(cachedCall.getRemoteEndpointId());
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getRemoteEndpointId() is null.");
                }
                if (cachedCall.getLocalEndpointId() != null) {
                    arg.setConnectedEndPointID(cachedCall.getLocalEndpointId());
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getLocalEndpointId() is null.");
                }
                if (cachedCall.getCallType() != null) {
                    arg.setCallType(cachedCall.getCallType().rawValue);
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getCallType() is null.");
                }
                if (cachedCall.getRemoteUri() != null) {
                    arg.setU8sUriTo(cachedCall.getRemoteUri());
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getRemoteUri() is null.");
                }
                arg.setU8sContentType(CONTENT_TYPE_SDP);
                arg.setU8sCaps(CALL_CAPS);
                if (cachedCall.getLocalSdp() != null) {
                    arg.setU8sBody(cachedCall.getLocalSdp());
                }
                else {
                    LOG.error("VideoManager.sendAVConnectToServer: cachedCall.getLocalSdp() is null.");
                }
                AsnAVConnectOperation op = new AsnAVConnectOperation();
                op.setAsnArgument(arg);
                webServiceConnector.execute(op, new RequestListener<AsnAVConnectOperation>() {
                            @Override
                            public void requestFinished(AsnAVConnectOperation operation, Exception e) {
                                execute(() -> checkResponse(operation, e, true, (op1) -> {
                                    if (cachedCall.getCallState() != AVCallState.Connect) {
                                        cachedCall.setCallState(AVCallState.Connect);
                                        fireEvent(Action.CHANGED, Collections.singletonList(cloneCall(cachedCall)));
                                    }
                                }));
                            }
                        });
            }
        });
    }

    /**
     * Reports the call's current state with both URIs and both endpoint IDs; the AVConnect handler
     * uses it after switching an outgoing call to Connect. The response is not evaluated.
     */
    private void sendAVCallStateChange(@Nonnull final AVCallContainer call) {
        execute(() -> {

            final AVCallContainer cached = cachedCall(call);
            if (cached != null) {
                AsnAVCallStateChangedArgument arg = new AsnAVCallStateChangedArgument();
                if (cached.getId() != null) {
                    arg.setU8sCallID(cached.getId());
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getId() is null.");
                }
                if (cached.getRemoteEndpointId() != null) {
                    arg.setEndpointIDTo(cached.getRemoteEndpointId());
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getRemoteEndpointId() is null.");
                }
                if (cached.getLocalEndpointId() != null) {
                    arg.setEndpointIDFrom(cached.getLocalEndpointId());
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getLocalEndpointId() is null.");
                }
                if (cached.getRemoteUri() != null) {
                    arg.setU8sUriTo(cached.getRemoteUri());
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getRemoteUri() is null.");
                }
                if (cached.getLocalUri() != null) {
                    arg.setU8sUriFrom(cached.getLocalUri());
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getLocalUri() is null.");
                }
                if (cached.getCallState() != null) {
                    arg.setCallState(cached.getCallState().rawValue);
                }
                else {
                    LOG.error("VideoManager.sendAVCallStateChange: cached.getCallState() is null.");
                }
                AsnAVCallStateChangedOperation op = new AsnAVCallStateChangedOperation();
                op.setAsnArgument(arg);

                webServiceConnector.execute(op, new RequestListener<AsnAVCallStateChangedOperation>() {
                    @Override
                    public void requestFinished(AsnAVCallStateChangedOperation operation, Exception e) {
                        execute(() -> {
                            // the result is not evaluated
                        });
                    }
                });
            }
        });
    }

    /**
     * For an ID not found in calls or tempCalls the request is still sent, but there is no local
     * call to destroy. When the request finishes, a known local call is destroyed whether or not
     * the server reported an error.
     */
    private void sendAVDropCallToServer(@Nonnull final String callId, @Nonnull final AVDropReason reason,
                                        @Nullable final String dropThisLocalEndpointOnly) {

        // The call is looked up once when the request is built, and that reference is reused when
        // the response arrives, even if the maps changed in between. The drop reason is set first,
        // so the container carries it before teardown.
        execute(() -> {
            AVCallContainer call = getCallByIDInternal(callId);
            if (call != null) {
                call.setDropReason(reason);
            }
            else {
                LOG.warn("Sending AsnAVDropCall for a call that is unknown locally");
            }
                AsnAVDropCallArgument argument = new AsnAVDropCallArgument();
                argument.setIAvDropReason(reason.rawValue);
                argument.setU8sCause(reason.description());

                // drop only the given local endpoint
                if (dropThisLocalEndpointOnly != null) {
                    AsnAVCallAndConnectionID id = new AsnAVCallAndConnectionID();
                    id.setU8sCallID(callId);
                    id.setU8sEndpointID(dropThisLocalEndpointOnly);
                    argument.getDropTarget().setConnectionID(id);
                }
                else {
                    // this would drop all endpoints
                    argument.getDropTarget().setU8sCallID(callId);
                }

                AsnAVDropCallOperation op = new AsnAVDropCallOperation();
                op.setAsnArgument(argument);

                webServiceConnector.execute(op, new RequestListener<AsnAVDropCallOperation>() {
                    @Override
                    public void requestFinished(AsnAVDropCallOperation operation, Exception e) {
                        execute(() -> {

                            if (call == null) {
                                return;
                            }
                            // With the flag false the else branch runs. Both of its cases destroy
                            // the call, and a Busy drop also records the ID so that a repeated
                            // AsnAVNewCall for it is rejected.
                            if (DROP_COMPLETE_SECOUND_CALL_COMPLETELY) {
                                destroyLocalCall(call, reason);
                            } else {
                                if (reason == AVDropReason.Busy) {
                                    // Still drop local call but remember it as already dropped
                                    alreadyDroppedCallId = callId;
                                    destroyLocalCall(call, reason);
                                } else {
                                    destroyLocalCall(call, reason);
                                }
                            }
                        });
                    }
                });
        });
    }

    /**
     * Registers the listener and passes AbstractManager.addSubscriber a runnable that sends one
     * ADDED event with copies of all stored calls when any exist. A late subscriber thereby learns
     * about calls already in progress.
     */
    @Nonnull
    public UUID addCallSubscriber(@Nonnull final EventListener<AVCallContainer> listener) {
        return super.addSubscriber(listener, () -> {
            if (calls.values().size() > 0) {
                List<AVCallContainer> list = new ArrayList<>();
                for (final AVCallContainer call: calls.values()) {
                    list.add(cloneCall(call));
                }
                listener.onEvent(Action.ADDED, list);
            }
        });
    }


    /**
     * Tears one call down locally without contacting the server. Stats are requested and logged,
     * the state becomes Destroyed, and the call moves from calls to removedCalls. Media owned by
     * the current call is released, listeners receive REMOVED, and a report goes out through
     * ErrorReportUtil.
     */
    final void destroyLocalCall(@Nonnull AVCallContainer call, @Nonnull AVDropReason dropReason) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        if (call.getPeerConnection() != null) {
            call.getPeerConnection().getStats(new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport report) {
                    LOG.info("RTC Stats received: " + report.toString());
                }
            });
        }
        else {
            LOG.info("RTC Stats not received: No peer connection exists");
        }

        // Shared media state belongs to the current call. Destroying another call leaves it alone.
        boolean destroysCurrentCall = getCurrentCall_Private() == call;
        // destroysCurrentCall is taken before calls.remove below, because getCurrentCall_Private
        // can no longer find the call afterwards.
        if (destroysCurrentCall) {
            mediaInterface.setCallInProgress(false);
        }

        String callId = call.getId();

        // Retain the call object.
        call.setCallState(AVCallState.Destroyed);
        calls.remove(call.getId());
        removedCalls.add(call);

        String currentCallIDCandidate = currentCallID;
        if (currentCallIDCandidate != null && callId != null && currentCallIDCandidate.equals(callId)) {
            currentCallID = null;
        }

        // Both connection flags are read before call.dispose() runs and are then used in the
        // report.
        boolean callConnected = call.isConnected();

        boolean callWasConnectedOnce = call.wasConnectedOnce();

        if (destroysCurrentCall) {
            disposeAudioVideo();
        }

        call.dispose();
        // Storing null instead of removing the key keeps the ID in the map but makes later lookups
        // find no queued candidates.
        queuedCandidatesMappedByCallId.put(call.getId(), null);

        if (destroysCurrentCall) {
            mediaInterface.setWaitingTonePlaying(false);
        }

        // The REMOVED copy carries the Destroyed state set above.
        fireEvent(Action.REMOVED, Collections.singletonList(cloneCall(call)));

        ErrorReportUtil.Level messageLevel = ErrorReportUtil.Level.INFO;
        String message = "";

        // The server ID, server version and unique device ID feed the report; a missing server ID
        // or version becomes an empty string.
        String serverId = webServiceConnector.getServerID();
        String serverVersion = "";
        if (serverId != null) {
            serverId = webServiceConnector.getServerID();
        } else {
            serverId = "";
        }
        String uniqueDeviceID = webServiceConnector.getUniqueDeviceID();
        String fetchedServerVersion = webServiceConnector.getServerVersion();
        if (fetchedServerVersion != null) {
            serverVersion = fetchedServerVersion;
        }
        boolean isUc = webServiceConnector.isUCConnectEnabled();

        // The reason and the connection history choose the message and level. For example,
        // NormalCallClearing on a call that was never connected gives WARNING with the
        // never-connected text, while Busy gives INFO as canceled or rejected. Any reason not
        // listed falls through to WARNING.
        if (dropReason == AVDropReason.MediaConnectionTimeout) {
            message = "Media Timeout on Audio/Video call";
            messageLevel = ErrorReportUtil.Level.ERROR;
        }
        else if (dropReason == AVDropReason.ConnectTimeout) {
            message = "Connect Timeout Audio/Video call";
            messageLevel = ErrorReportUtil.Level.ERROR;
        }
        else if (dropReason == AVDropReason.GeneralError) {
            message = "General Error on Audio/Video call";
            messageLevel = ErrorReportUtil.Level.ERROR;
        }
        else if (dropReason == AVDropReason.NormalCallClearing && callWasConnectedOnce) {
            message = "Successfully connected Audio/Video call";
            messageLevel = ErrorReportUtil.Level.INFO;
        }
        else if (dropReason == AVDropReason.NormalCallClearing && !callWasConnectedOnce) {
            message = "Audio/Video call ended but never was connected";
            messageLevel = ErrorReportUtil.Level.WARNING;
        }
        else if (dropReason == AVDropReason.Reject || dropReason == AVDropReason.Busy || dropReason == AVDropReason.OtherPartyGotTheCall) {
            message = "Audio/Video call was canceled/rejected (by user or system)";
            messageLevel = ErrorReportUtil.Level.INFO;
        }
        else {
            message = "Audio/Video call ended with non-normal reason";
            messageLevel = ErrorReportUtil.Level.WARNING;
        }

        // The message is prefixed UCConnect: or OnPremise: depending on isUCConnectEnabled.
        ErrorReportUtil.sendMessage(
                (isUc ? "UCConnect: " : "OnPremise: ") + message, messageLevel,
                new ErrorReportUtil.Extra("DateTime", DateUtils.getFormattedDateTime(new Date())),
                new ErrorReportUtil.Extra("reasonDescription", dropReason.description(), true),
                new ErrorReportUtil.Extra("reasonCode", dropReason.rawValue),
                new ErrorReportUtil.Extra("callConnected", callConnected),
                new ErrorReportUtil.Extra("callId", StringUtils.getNonnull(call.getId())),
                new ErrorReportUtil.Extra("callWasConnectedOnce", callWasConnectedOnce),
                new ErrorReportUtil.Extra("callDirectionIncoming", call.isIncoming()),
                new ErrorReportUtil.Extra("isSIPAVCall", call.isSoftphoneCall()),
                new ErrorReportUtil.Extra("isAudioOnlyType", call.isAudioOnly()),
                new ErrorReportUtil.Extra("callType", (call.getCallType() != null) ? call.getCallType().rawValue : "unknown"),
                new ErrorReportUtil.Extra("ucConnectEnabled", isUc),
                new ErrorReportUtil.Extra("serverID", serverId, true),
                new ErrorReportUtil.Extra("uniqueDeviceID", uniqueDeviceID, true),
                new ErrorReportUtil.Extra("serverVersion", serverVersion, true));
    }

    /**
     * isCurrentCall returns false for a call without an ID.
     */
    private boolean isCurrentCall(@Nonnull AVCallContainer call) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        String callId = call.getId();

        if (callId != null) {
            return isCurrentCall(callId);
        }

        return false;
    }

    private boolean isCurrentCall(@Nonnull String id) {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        String idCandidate = currentCallID;
        return idCandidate != null && idCandidate.equals(id);
    }

    /**
     * Returns the live container, not a copy, so it is meant for code running inside execute;
     * public callers use getActiveCall instead.
     */
    @Nullable
    final AVCallContainer getCurrentCall_Private() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        return calls.get(currentCallID);
    }

    /**
     * Copy of the current call, or null when there is none or tryLock fails.
     */
    @Nullable
    public AVCallContainer getActiveCall() {
        AVCallContainer ret = null;
        if (tryLock()) {
            ret = cloneCall(getCurrentCall_Private());
            unlock();
        }
        return ret;
    }

    /**
     * Unlike getActiveCall, this does not use tryLock; the answer is delivered to the callback
     * from the runnable passed to execute.
     */
    public void hasActiveCall(@Nonnull final Callback<Boolean> callback) {
        execute(new Runnable() {
            @Override
            public void run() {

                Boolean active = getCurrentCall_Private() != null;
                callback.call(active);
            }
        });
    }

    /**
     * Changes the live stored call directly under tryLock. Nothing changes when the lock is not
     * obtained or the ID is unknown, and no event is fired in any case.
     */
    public void setCallType(String callID, @Nonnull AVCallType callType) {
        if (tryLock()) {
            AVCallContainer cachedCall = calls.get(callID);
            if (cachedCall != null) {
                cachedCall.setCallType(callType);
            }
            unlock();
        }
    }

    public final boolean isExternalCallInProgress() {
       return mediaInterface.isExternalCallInProgress();
    }

    public void stopVideoAsync() {
        execute(() -> stopVideoInternal());
    }

    /**
     * The synchronous variant skips the work entirely when tryLock fails.
     */
    public void stopVideoSync() {
        if (tryLock()) {
            stopVideoInternal();
            unlock();
        }
    }

    /**
     * Pauses video without releasing anything: capture stops but the capturer and local track stay
     * for startVideo, and the remote video track is disabled while a call is current. If disabling
     * throws IllegalStateException, the reference is dropped so later code does not touch that
     * track again.
     */
    public void stopVideoInternal() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        // first, stop local video
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                LOG.error("Failed to stop capture", e);
            }
        }

        // second, business as usual - handle any other tasks
        if (remoteVideoTrack != null && getCurrentCall_Private() != null) {
            try {
                remoteVideoTrack.setEnabled(false);
            } catch (IllegalStateException ise) {
                LOG.warn("Touched remoteVideoTrack in illegal state", ise);
                remoteVideoTrack = null;
            }
        }
    }

    /**
     * Counterpart to stopVideoInternal. Capture restarts at 1280 x 720 and 30 fps when both a
     * capturer and a local track exist, and the remote track is enabled again. A remote track that
     * can no longer be enabled is removed from the call and forgotten before call.startVideo()
     * runs.
     */
    public void startVideo() {
        execute(() -> {

            // first - restart capture
            if (videoCapturer != null && localVideoTrack != null) {
                videoCapturer.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, HD_VIDEO_FPS);
                localVideoTrack.setEnabled(true);
            }

            // second, business as usual - handle any other tasks
            AVCallContainer call = getCurrentCall_Private();
            if (call != null) {

                if (remoteVideoTrack != null) {
                    boolean wasAdded = setVideoTrackEnabledSafely(remoteVideoTrack, true);
                    if (!wasAdded) {
                        call.removeRemoteTrack(remoteVideoTrack);
                        remoteVideoTrack = null;
                    }
                }

                call.startVideo();
            }
        });
    }

    /** Stops the capturer and releases it, the video source and the capturer's texture helper, each if present. */
    private void releaseVideoCapture() {
        // Capture is stopped before dispose, and an interrupted stop is only logged, so disposal
        // still goes ahead.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                LOG.error("Failed to stop video capture", e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    /**
     * Releases the shared media of the current call: capturer, source and helper through
     * releaseVideoCapture when both a video source and a capturer exist, then the audio source.
     * Tracks and renderers are only dereferenced here, so the next call needs new renderers from
     * setLocalRenderer and setRemoteRenderer.
     */
    private void disposeAudioVideo() {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        if (videoSource != null) {
            if (videoCapturer != null) {
                releaseVideoCapture();
            }
        }

        if (localRenderer != null) {
            localRenderer = null;
        }

        if (remoteRenderer != null) {
            remoteRenderer = null;
        }

        localVideoTrack = null;
        remoteVideoTrack = null;

        localAudioTrack = null;
        remoteAudioTrack = null;
        if (audioSource != null) {
            audioSource.dispose();
        }
        audioSource = null;
    }

    @Override
    @Nonnull
    protected String getRevisionKey() {
        return REVISION_KEY;
    }

    @Nullable
    public EglBase getRootEglBase() {
        return rootEglBase;
    }

    /**
     * Reflects the decision made during media setup. It is false until that task has run, and also
     * when software codecs were chosen.
     */
    public boolean supportsVideoHwAcceleration() {
        return HW_ACCELERATED;
    }

    /**
     * Mutes or unmutes sending without removing the track. Nothing changes when tryLock fails or
     * no local track exists.
     */
    public void setOutgoingVideoEnabled(boolean enabled) {
        if (tryLock()) {
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enabled);
            }
            unlock();
        }
    }

    /**
     * Same pattern for the local audio track; setHold uses it to mute and unmute the microphone.
     */
    public void setOutgoingAudioEnabled(boolean enabled) {
        if (tryLock()) {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enabled);
            }
            unlock();
        }
    }

    /**
     * Support to Switch the camera for the video call
     * @param facing the facing for the preview wanted to display
     */
    public void setVideoCameraFacing(@Nonnull final AVCameraDeviceInfo.CAM_FACING facing) {
        // Switches cameras on the current call. The local renderer is detached from the old track,
        // the tracks from getLocalTracks(true, false) are removed from the call, and
        // createVideoCapturerAndConnectRenderer builds a capturer for the new side and swaps its
        // track into the existing video sender. createVideoTrack reattaches localRenderer, and the
        // new track is registered with the call. The requested side is stored even when the call
        // has no peer connection.
        execute(new Runnable() {
            @Override
            public void run() {

                AVCallContainer call = getCurrentCall_Private();
                if (call != null && !facingChangeInProgress) {
                    facingChangeInProgress = true;
                    VideoManager.this.facing = facing;
                    if (localVideoTrack != null && localRenderer!= null) {
                        localVideoTrack.removeSink(localRenderer);
                    }
                    if (call.getPeerConnection() != null) {
                        for (MediaStreamTrack track : call.getLocalTracks(true, false)) {
                            call.removeLocalTrack(track);
                        }
                        createVideoCapturerAndConnectRenderer(call.getPeerConnection());
                        if (localVideoTrack != null) {
                            call.addLocalTrack(localVideoTrack);
                        }
                    }
                    facingChangeInProgress = false;
                }
            }
        });
    }

    /**
     * Delegates to the current call's pause or resume; nothing happens without a current call.
     */
    public void setCallPaused(final boolean paused) {
        execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer call = getCurrentCall_Private();
                if (call != null) {
                    if (paused) {
                        call.pause();
                    }
                    else {
                        call.resume();
                    }
                }
            }
        });
    }

    /**
     * Checks if a remote video track is present
     */
    public boolean hasRemoteVideoTrack() {
        // Under tryLock, true when the current call's peer connection has at least one video
        // receiver track; a video call without one is logged as a warning. Returns false when the
        // lock is not obtained.
        boolean ret = false;
        if (tryLock()) {
            AVCallContainer call = getCurrentCall_Private();
            if (call != null && call.getPeerConnection() != null) {
                int size = getRemoteVideoTracks(call.getPeerConnection()).size();
                if (size > 0) {
                    ret = true;
                }
                if (!ret && !call.isAudioOnly()) {
                    LOG.warn("Missing video track in call");
                }
            }
                unlock();
        }
        return ret;
    }

    /**
     * The renderer is stored even without a call, so createPeerConnection can attach it later.
     * With a current call and a remote track, it is attached at once.
     */
    public void setRemoteRenderer(@Nonnull final VideoSink renderer) {
        execute(new Runnable() {
            @Override
            public void run() {
                remoteRenderer = renderer;

                if (getCurrentCall_Private() != null && remoteVideoTrack != null) {
                    addSinkSafely(remoteVideoTrack, renderer);
                }
            }
        });
    }

    /**
     * Sets the sink that displays the image captured from the camera
     * @param renderer the sink for the local video
     */
    public void setLocalRenderer(@Nonnull final VideoSink renderer) {
        // Stored so that createVideoTrack attaches it to future local tracks. It is attached now
        // only while a call is current and a local track exists.
        execute(new Runnable() {
            @Override
            public void run() {
                localRenderer = renderer;
                AVCallContainer call = getCurrentCall_Private();
                if (call != null) {
                        localRenderer = renderer;
                        if (localVideoTrack != null) {
                            addSinkSafely(localVideoTrack, renderer);
                        }
                }
            }
        });
    }

    /**
     * Turns an IllegalStateException from addSink into a logged error and a false result.
     */
    private static boolean addSinkSafely(@Nonnull VideoTrack track, @Nonnull VideoSink sink) {
        try {
            track.addSink(sink);
            return true;
        } catch (IllegalStateException ise) {
            LOG.error("Failed to add sink on VideoTrack", ise);
        }
        return false;
    }

    /**
     * Returns false when setEnabled throws IllegalStateException; startVideo then drops the track.
     */
    private static boolean setVideoTrackEnabledSafely(@Nonnull VideoTrack track, boolean enabled) {
        try {
            track.setEnabled(enabled);
            return true;
        } catch (IllegalStateException ise) {
            LOG.error("Failed to VideoTrack.setEnabled() to " + enabled, ise);
        }
        return false;
    }

    /**
     * WebRTC reports peer connection events on its own threads; PeerObserver hands each to the
     * command queue. There is one observer for all peer connections, so every handler acts on
     * whatever call is current when it runs.
     */
    @Nonnull
    private PeerConnection.Observer peerConnectionObserver = new PeerObserver(this);

    /**
     * One observer serves every offer, answer and description set, and each callback acts on
     * whichever call is current when its runnable runs. Outgoing: createOffer succeeds, the offer
     * is set locally and sent by AsnAVMakeCall, and onSetSuccess creates nothing because a local
     * description exists; once AVAlert or AVConnect sets the answer, onSetSuccess sees both
     * descriptions and starts the media timeout. Incoming: setting the remote offer triggers
     * onSetSuccess with no local description, so createAnswer runs, and its success sets the
     * answer locally and sends AsnAVConnect.
     */
    @Nonnull
    private SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            final SdpObserver observer = this;
            execute(new Runnable() {
                @Override
                public void run() {
                    final AVCallContainer call = getCurrentCall_Private();
                    if (call != null && call.getPeerConnection() != null) {
                        // setCallInProgress(true) runs for every created description, before the
                        // duplicate check below.
                        mediaInterface.setCallInProgress(true);

                        // A second description for a call that already has local SDP is only
                        // logged, so at most one offer or answer per call is set locally and sent
                        // to the server.
                        if (call.getLocalSdp() != null && !call.getLocalSdp().equals("")) {
                            LOG.warn("Multiple sessionDescriptions created for call '" + call.getId() + "'");
                        }
                        else {
                            call.getPeerConnection().setLocalDescription(observer, sessionDescription);
                            call.setLocalSdp(sessionDescription.description);

                            if (sessionDescription.type == SessionDescription.Type.OFFER) {
                                sendAVMakeCallToServer(call);
                            } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                                sendAVConnectToServer(call);
                            }
                        }

                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    AVCallContainer call = getCurrentCall_Private();
                    if (call != null) {
                        PeerConnection currentPeerConnection = call.getPeerConnection();
                        if (currentPeerConnection != null) {
                            // Called for local and remote sets alike; draining only goes ahead
                            // once both SDP strings are stored on the call.
                            drainRemoteCandidatesIfReady(call);
                        }
                        if (currentPeerConnection != null && currentPeerConnection.getRemoteDescription() != null && currentPeerConnection.getLocalDescription() != null) {
                            startMediaConnectionTimeoutChecker(call, MEDIA_TIMEOUT_MS);
                        }
                        // No local description yet means a remote offer was just applied, so the
                        // answer is created now.
                        if (currentPeerConnection != null && currentPeerConnection.getLocalDescription() == null) {
                            MediaConstraints constraints = createMediaConstraints(call.isAudioOnly());
                            currentPeerConnection.createAnswer(sdpObserver, constraints);
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String s) {
            execute(new Runnable() {
                @Override
                public void run() {
                    LOG.error("Failed to create session description: " + s);
                    // Failures drop the active call with GeneralError. getActiveCall supplies a
                    // copy, which dropCall maps back to the stored call through cachedCall.
                    dropCall(getActiveCall(), AVDropReason.GeneralError);
                }
            });
        }

        @Override
        public void onSetFailure(final String s) {
            execute(new Runnable() {
                @Override
                public void run() {
                    LOG.error("Failed to set session description: " + s);
                    dropCall(getActiveCall(), AVDropReason.GeneralError);
                }
            });
        }
    };

}
