/*
 * Receives WebRTC peer-connection callbacks for the video manager and turns the few that matter
 * into updates on the manager's current call. Callbacks that act do their work inside
 * manager.execute, so the current call container, the ICE gathering timer and the remote track
 * fields are changed there rather than in the callback itself. ICE connection changes set the
 * call's connected flag and fire CHANGED events. Gathering either completes on its own or is
 * forced after five seconds, after which local candidates are drained and completion is sent to
 * the server. Incoming tracks and data channels are attached to the current call; the other
 * callbacks only log.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

class PeerObserver implements PeerConnection.Observer {
    /**
     * Every acting callback resolves the call through getCurrentCall_Private inside the queued
     * task, so an event is applied to whichever call is current when the task runs, not when the
     * callback fired.
     */
    final VideoManager manager;

    PeerObserver(VideoManager manager) {
        this.manager = manager;
    }

    public void onSignalingChange(@Nonnull final PeerConnection.SignalingState state) {
        // Signaling state is only logged, directly in the callback and without manager.execute.
        VideoManager.LOG.info("signalingState changed to " + state.name());
    }

    public void onIceConnectionChange(@Nonnull final PeerConnection.IceConnectionState state) {
        VideoManager.LOG.debug("onIceConnectionChange " + state.name());
        // The state is captured as a final parameter and checked inside the queued task; nothing
        // happens when there is no current call.
        manager.execute(new Runnable() {
            public void run() {
                VideoManager.LOG.info("iceConnectionState changed to " + state.name());
                AVCallContainer container = manager.getCurrentCall_Private();
                if (container != null) {
                    // Live states split three ways: CONNECTED sets connected and fires CHANGED,
                    // CHECKING clears it and fires CHANGED, and any other state such as NEW or
                    // COMPLETED gives no update and no event.
                    if (state != PeerConnection.IceConnectionState.CLOSED
                            && state != PeerConnection.IceConnectionState.FAILED
                            && state != PeerConnection.IceConnectionState.DISCONNECTED) {
                        if (state == PeerConnection.IceConnectionState.CONNECTED) {
                            container.setConnected(true);
                            manager.fireEvent(Action.CHANGED, Collections.singletonList(manager.cloneCall(container)));
                        } else if (state == PeerConnection.IceConnectionState.CHECKING) {
                            container.setConnected(false);
                            manager.fireEvent(Action.CHANGED, Collections.singletonList(manager.cloneCall(container)));
                        }
                    } else {
                        // CLOSED, FAILED or DISCONNECTED mark the call as not connected, publish
                        // that, then start the manager's media connection timeout checker with
                        // 15000 ms, that is 15 seconds.
                        container.setConnected(false);
                        manager.fireEvent(Action.CHANGED, Collections.singletonList(manager.cloneCall(container)));
                        manager.startMediaConnectionTimeoutChecker(container, 15000);
                    }

                }
            }
        });
    }

    @Override
    public void onStandardizedIceConnectionChange(final PeerConnection.IceConnectionState state) {
        // The standardized ICE state, the overall connection state and the receiving flag are only
        // logged; connected handling uses onIceConnectionChange above.
        VideoManager.LOG.debug("onStandardizedIceConnectionChange " + state.name());
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        VideoManager.LOG.debug("onConnectionChange " + state.name());
    }

    public void onIceConnectionReceivingChange(final boolean b) {
        VideoManager.LOG.debug("onIceConnectionReceivingChange " + b);
    }

    public void onIceGatheringChange(@Nonnull final PeerConnection.IceGatheringState state) {
        VideoManager.LOG.debug("onIceGatheringChange " + state.name());
        manager.execute(new Runnable() {
            @Override
            public void run() {
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    // Cancel the pending gathering timeout and prepare a fresh timer
                    manager.iceGatheringLocalTimer.cancel();
                    // A cancelled java.util.Timer throws IllegalStateException on any later
                    // schedule, so a fresh instance is needed for the next GATHERING state.
                    manager.iceGatheringLocalTimer = new Timer("IceGatheringTimeout");

                    AVCallContainer container = manager.getCurrentCall_Private();
                    if (container != null) {
                        // Within these two paths, the candidatesGathered flag keeps draining and
                        // the completion message to once per container, whichever of COMPLETE or
                        // the 5 s fallback comes first; a late COMPLETE only logs a warning.
                        if (!container.isCandidatesGathered()) {
                            container.setCandidatesGathered(true);
                            manager.drainLocalCandidates(container);
                            manager.sendIceGatheringCompletedToServer(container);
                        } else {
                            VideoManager.LOG.warn("Gathering changed to COMPLETE - but seems already set");
                        }
                    }

                } else if (state == PeerConnection.IceGatheringState.GATHERING) {
                    // Force completion after 5 seconds if gathering has not completed by then
                    manager.iceGatheringLocalTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, so it queues back
                            // through manager.execute before touching the call.
                            manager.execute(new Runnable() {
                                @Override
                                public void run() {
                                    AVCallContainer container = manager.getCurrentCall_Private();
                                    // The call is read again when the timer fires; if there is
                                    // none, or its candidates are already marked gathered, nothing
                                    // is done.
                                    if (container != null && !container.isCandidatesGathered()) {
                                        container.setCandidatesGathered(true);
                                        manager.drainLocalCandidates(container);
                                        manager.sendIceGatheringCompletedToServer(container);
                                    }
                                }
                            });
                        }
                    }, 5000);
                }
            }
        });
    }

    public void onIceCandidate(@Nonnull final IceCandidate candidate) {
        VideoManager.LOG.debug("onIceCandidate");
        manager.execute(new Runnable() {
            public void run() {
                VideoManager.LOG.debug("Gathered local ice candidate. Mid: " + candidate.sdpMid + " index: " + candidate.sdpMLineIndex + " SDP: " + candidate.sdp);
                // Each local candidate goes to the manager with the call that is current when the
                // task runs, which can be null.
                manager.addLocalCandidate(candidate, manager.getCurrentCall_Private());
            }
        });
    }

    public void onIceCandidatesRemoved(@Nonnull IceCandidate[] candidates) {
        // Removed candidates, pair changes and stream add or remove callbacks only log; incoming
        // media is handled in onAddTrack.
        VideoManager.LOG.debug("onIceCandidatesRemoved");
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        VideoManager.LOG.debug("onSelectedCandidatePairChanged");
    }

    public void onAddStream(@Nonnull final MediaStream stream) {
        VideoManager.LOG.debug("onAddStream");
    }

    public void onRemoveStream(@Nonnull final MediaStream stream) {
        VideoManager.LOG.debug("onRemoveStream");
    }

    @Override
    public void onAddTrack(@Nonnull final RtpReceiver receiver, @Nonnull final MediaStream[] streams) {
        VideoManager.LOG.debug("onAddTrack");
        manager.execute(new Runnable() {
            @Override
            public void run() {
                AVCallContainer container = manager.getCurrentCall_Private();
                if (container != null) {
                    // A receiver with no track is logged as an error, and nothing is recorded or
                    // fired.
                    MediaStreamTrack track = receiver.track();
                    if (track != null) {
                        container.addRemoteTrack(track, streams);

                        // remoteVideoTrack is set before the renderer step below, so
                        // setRemoteRenderer runs after the new video track is stored; it is only
                        // called when a remoteRenderer is already set.
                        if (receiver.track() instanceof VideoTrack) {
                            manager.remoteVideoTrack = (VideoTrack) receiver.track();
                        }

                        if (manager.remoteRenderer != null) {
                            manager.setRemoteRenderer(manager.remoteRenderer);
                        }

                        // Audio tracks are kept in remoteAudioTrack in the same way.
                        if (receiver.track() instanceof AudioTrack) {
                            manager.remoteAudioTrack = (AudioTrack) receiver.track();
                        }

                        // One CHANGED event is fired per added track, carrying the result of
                        // cloneCall on the container.
                        manager.fireEvent(Action.CHANGED, Collections.singletonList(manager.cloneCall(container)));

                    } else {
                        VideoManager.LOG.error("Empty track in rtpReceiver");
                    }
                }
            }
        });
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        VideoManager.LOG.debug("onTrack");
        manager.execute(new Runnable() {
            public void run() {
                AVCallContainer container = manager.getCurrentCall_Private();
                if (container != null) {
                    // Nothing is added to the call here; the callback only fires another CHANGED
                    // event for the current call.
                    manager.fireEvent(Action.CHANGED, Collections.singletonList(manager.cloneCall(container)));
                }
            }
        });
    }

    public void onDataChannel(@Nonnull final DataChannel channel) {
        VideoManager.LOG.debug("onDataChannel");
        manager.execute(() -> {
            AVCallContainer container = manager.getCurrentCall_Private();
            if (container != null) {
                // The remote channel is stored on the call, and its observer only logs buffer,
                // state and message callbacks, so incoming messages are not read.
                container.setDataChannel(channel);
                channel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long l) {
                        VideoManager.LOG.debug("onDataChannel onBufferedAmountChange");
                    }

                    @Override
                    public void onStateChange() {
                        VideoManager.LOG.debug("onDataChannel onStateChange");
                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {
                        VideoManager.LOG.debug("onDataChannel onMessage");
                    }
                });
            } else {
                VideoManager.LOG.error("VideoManager.run: cached is null.");
            }
        });
    }

    public void onRenegotiationNeeded() {
        VideoManager.LOG.debug("onRenegotiationNeeded");
        manager.execute(() -> {
        });
    }
}
