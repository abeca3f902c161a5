package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnAVCallAndConnectionID;
import com.evvenex.asn.AsnAVNewCallArgument;
import com.evvenex.asnconnector.connection.LocalizationProvider;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

/**
 * Class to contain an audio/video call.
 */
public class AVCallContainer implements Serializable {
    /**
     * Media connection timeout in milliseconds, 30000 ms = 30 s.
     */
    public static final int MEDIA_TIMEOUT_MS = 30000;

    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(AVCallContainer.class);
    /**
     * Set on the first setConnected(true) and never cleared by this class, so it stays true after
     * a later disconnect.
     */
    private boolean wasConnectedOnce = false;


    //region member

    @Nullable private transient Timer timeoutChecker;
    private boolean incoming = false;
    @Nullable private AsnAVCallAndConnectionID id; // The id of this call
    @Nullable private String tempId; // A temporary id, used when no call id is available

    private boolean connected = false;
    private boolean isSoftphoneLocalOverride = false;
    private boolean candidatesGathered = false;

    private boolean iDropped = false;

    @Nullable public String capabilites;

    @Nullable private String remoteUri;
    @Nullable private String localUri;
    @Nullable private String remoteEndpointId;
    @Nullable private String localEndpointId;
    @Nullable private String ctiConnectionID;
    @Nullable private String ctiRemoteNumberSC;
    @Nullable private ContactWrapper remoteContact;
    @Nullable private String localSdp;
    @Nullable private String remoteSdp;
    @Nullable private AVCallType callType;
    @Nullable private AVCallState callState;
    @Nullable private AVDropReason dropReason;

    // common members
    @Nullable private transient PeerConnection peerConnection;
    /**
     * Transient fields are not serialized, and their initializers do not run on Java
     * deserialization, so these can be null afterwards; copy() checks for that.
     */
    @Nullable public transient List<IceCandidate> queuedRemoteCandidates = new ArrayList<IceCandidate>();
    @Nullable public transient List<IceCandidate> queuedLocalCandidates = new ArrayList<IceCandidate>();
    @Nullable private transient DataChannel dataChannel;

    //endregion

    // Empty constructor
    public AVCallContainer() {
    }

    public AVCallContainer(@Nonnull AVCallType callType, @Nullable AVCallState callState, @Nonnull AsnAVCallAndConnectionID id, @Nullable String remoteSdp, @Nullable ContactWrapper remoteContact, @Nonnull String remoteUri, @Nullable String localUri, @Nullable String remoteEndpointId, @Nullable String localEndpointId, boolean incoming) {
        setCallType(callType);
        setCallState(callState);
        setId(id);
        this.remoteSdp = remoteSdp;

        this.remoteContact = remoteContact;
        this.remoteEndpointId = remoteEndpointId;
        this.localEndpointId = localEndpointId;
        this.remoteUri = remoteUri;
        this.localUri = localUri;
        this.incoming = incoming;
    }

    public AVCallContainer(@Nonnull AsnAVNewCallArgument asnAVNewCallArgument, @Nullable ContactWrapper ctiRemoteVisualContact, @Nonnull String remoteUri, @Nullable String localUri) {
        // A call built from a new-call argument is always incoming, has no call state yet, and
        // takes its local endpoint ID from the call-and-connection ID.
        this(AVCallType.fromRaw(asnAVNewCallArgument.getCallType()), null, asnAVNewCallArgument.getCallAndConnectionID(), asnAVNewCallArgument.getU8sBody(), ctiRemoteVisualContact, remoteUri, localUri, asnAVNewCallArgument.getEndpointIDFrom(), asnAVNewCallArgument.getCallAndConnectionID().getU8sEndpointID(), true);
        capabilites = asnAVNewCallArgument.getU8sCaps();
    }

    /**
     * Make a copy of the object. The PeerConnection is shared with the copy, the candidate, track and stream lists are copied.
     * @return the copy
     */
    public AVCallContainer copy(){
        // The PeerConnection is assigned explicitly so that the copy and the original share the
        // same instance.
        AVCallContainer ret = CloneUtil.INSTANCE.clone(this);
        ret.peerConnection = peerConnection;
        ret.dataChannel = dataChannel;

        // Fresh lists and maps mean adding to or removing from one container's collections does
        // not affect the other, though the candidates, tracks and streams inside are still shared.
        if(queuedLocalCandidates != null)
            ret.queuedLocalCandidates = new ArrayList<IceCandidate>(queuedLocalCandidates);
        if(queuedRemoteCandidates != null)
            ret.queuedRemoteCandidates = new ArrayList<IceCandidate>(queuedRemoteCandidates);

        if(localMediaTracks != null)
            ret.localMediaTracks = new ArrayList<MediaStreamTrack>(localMediaTracks);

        if(remoteMediaTracks != null)
            ret.remoteMediaTracks = new ArrayList<MediaStreamTrack>(remoteMediaTracks);

        if(remoteMediaStreams != null)
            ret.remoteMediaStreams = new HashMap<String, MediaStream[]>(remoteMediaStreams);

        return ret;
    }

    //region gettersetter

    /**
     * Get the {@link PeerConnection} associated with this call
     * @return called {@link PeerConnection}
     */
    @Nullable
    public final PeerConnection getPeerConnection() {
        return peerConnection;
    }

    /**
     * Sets the {@link PeerConnection} associated with this call
     */
    public final void setPeerConnection(@Nullable PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    /**
     * Returns true if the call is audio-only
     * @return true if audio-only, otherwise false
     */
    public final boolean isAudioOnly() {
        return callType == AVCallType.AudioOnly;
    }

    public final void setId(@Nonnull AsnAVCallAndConnectionID id){
        this.id = id;
    }

    @Nullable
    public String getCtiConnectionID() {
        return ctiConnectionID;
    }

    /**
     * Set the Call&ConnectionID of a call this user is a part of.
     * @param ctiConnectionID
     */
    public void setCtiConnectionID(@Nullable String ctiConnectionID) {
        this.ctiConnectionID = ctiConnectionID;
    }

    @Nullable
    public String getCtiRemoteNumberSC() {
        return ctiRemoteNumberSC;
    }

    public void setCtiRemoteNumberSC(@Nullable String ctiRemoteNumberSC) {
        this.ctiRemoteNumberSC = ctiRemoteNumberSC;
    }

    /**
     * Get the number of the remote user: ctiRemoteNumberSC if available, otherwise the remote URI formatted for the user.
     * @return the number, or null if neither is available
     */
    @Nullable
    public String getBestRemoteNumberSC() {
        // An empty ctiRemoteNumberSC is returned as is; only null falls through to the remote URI.
        if (ctiRemoteNumberSC != null) {
            return ctiRemoteNumberSC;
        }
        if (remoteUri != null) {
            return ContactWrapper.formatSipAddressForUser(remoteUri);
        }
        return null;
    }

    @Nullable
    public final String getLocalUri() {
        return localUri;
    }

    public final void setLocalUri(@Nullable String localDisplayName) {
        this.localUri = localDisplayName;
    }

    @Nullable
    public String getRemoteUri() {
        return remoteUri;
    }

    public final void setRemoteUri(@Nullable String remoteDisplayName) {
        this.remoteUri = remoteDisplayName;
    }

    @Nullable
    public final String getLocalEndpointId() {
        return localEndpointId;
    }

    public final void setLocalEndpointId(@Nullable String localEndpointId) {
        this.localEndpointId = localEndpointId;
    }

    @Nullable
    public final String getRemoteEndpointId() {
        return remoteEndpointId;
    }

    public final void setRemoteEndpointId(@Nullable String remoteEndpointId) {
        this.remoteEndpointId = remoteEndpointId;
    }

    @Nullable
    public final AVDropReason getDropReason(){
        return dropReason;
    }

    public final void setDropReason(@Nullable AVDropReason dropReason){
        this.dropReason = dropReason;
    }

    @Nullable
    public ContactWrapper getRemoteContact() {
        return remoteContact;
    }

    /**
     * Get the display name for the remote user
     */
    @Nullable
    public final String getDisplayName() {
        // Order of preference: contact name, non-empty CTI number, formatted remote URI, then the
        // localized unknown text.
        if (getRemoteContact() != null)
            return getRemoteContact().getDisplayName();
        if (!StringUtils.isNullOrEmpty(getCtiRemoteNumberSC()))
            return getCtiRemoteNumberSC();
        if (!StringUtils.isNullOrEmpty(getRemoteUri())) {
            String ret = getRemoteUri();
            // The softphone check wins over the "sip:" prefix check, so a softphone URI is never
            // passed to the SIP formatter.
            if (isSoftphoneCall())
                ret = ContactWrapper.formatSoftphoneAddressForUser(ret);
            else if (ret.startsWith("sip:"))
                ret = ContactWrapper.formatSipAddressForUser(ret);
            return ret;
        }
        return LocalizationProvider.localize("IDS_UNKNOWN");
    }

    public final void setRemoteContact(@Nullable ContactWrapper remoteContact) {
        this.remoteContact = remoteContact;
    }

    @Nullable
    public final String getLocalSdp() {
        return localSdp;
    }

    public final void setLocalSdp(@Nullable String localSdp) {
        this.localSdp = localSdp;
    }

    @Nullable
    public final String getRemoteSdp() {
        return remoteSdp;
    }

    public final void setRemoteSdp(@Nullable String remoteSdp) {
        this.remoteSdp = remoteSdp;
    }

    @Nullable
    public final AVCallType getCallType() {
        return callType;
    }

    public final void setCallType(@Nonnull AVCallType callType) {
        this.callType = callType;
    }

    @Nullable
    public final AVCallState getCallState() {
        return callState;
    }

    public final void setCallState(@Nullable AVCallState callState) {
        this.callState = callState;
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
        if(connected && timeoutChecker != null)
            stopTimeoutChecker();

        if(connected)
            wasConnectedOnce = true;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean wasConnectedOnce() {
        return wasConnectedOnce;
    }

    /**
     * Return true if the local override is set or the local URI marks a softphone (";phys=SIPAV")
     */
    public boolean isSoftphoneCall() {
        return isSoftphoneLocalOverride || (localUri != null && localUri.contains(";phys=SIPAV"));
    }

    public boolean isSoftphoneLocalOverride() {
        return isSoftphoneLocalOverride;
    }

    /**
     * Set this to true to indicate this phone is playing the soft phone local.
     * @param isSoftphoneLocalOverride
     */
    public void setSoftphoneLocalOverride(boolean isSoftphoneLocalOverride) {
        this.isSoftphoneLocalOverride = isSoftphoneLocalOverride;
    }

    /**
     * Return true if the call was received via push and not yet accepted.
     */
    public boolean isReceivedViaPushChannel() {
        // All conditions must hold: incoming, never connected, no call state, and no CTI
        // connection or endpoint IDs set in either direction.
        return (this.incoming && !wasConnectedOnce() && callState == null && StringUtils.isNullOrEmpty(ctiConnectionID) && StringUtils.isNullOrEmpty(localEndpointId) && StringUtils.isNullOrEmpty(remoteEndpointId));
    }

    //endregion

    /**
     * Return true if AVCallContainer Objects are the same to us.
     *
     * @param o other object
     */
    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof AVCallContainer))
            return false;

        // A shared non-null tempId counts as equal before call IDs are compared.
        if(tempId != null && ((AVCallContainer) o).tempId != null && tempId.equals(((AVCallContainer) o).tempId))
            return true;

        // getId() falls back to tempId, so two containers without a call ID compare by tempId here
        // as well.
        if(getId() != null)
            return getId().equals(((AVCallContainer) o).getId());

        // With neither a call ID nor a tempId, a container equals only itself.
        LOG.error("AVCallContainer.equals: getId() is null.");
        return false;
    }

    /**
     * Return the call ID for this call, or the temporary ID if no call ID is available.
     * @return call ID or temp ID
     */
    @Nullable
    public final String getId() {
        // A call ID that is present but empty counts as missing, and tempId is returned instead.
        if(id != null && !id.getU8sCallID().isEmpty())
            return id.getU8sCallID();
        else
            return tempId;
    }

    @Nullable
    public final String getTempId() {
        return tempId;
    }

    public final void setTempId(@Nullable String tempId) {
        this.tempId = tempId;
    }

    /**
     * A shared tempId makes two containers equal whatever their call IDs, so the tempId keys the
     * hash where there is one.
     */
    @Override
    public final int hashCode() {
        return tempId != null ? tempId.hashCode() : getId() != null ? getId().hashCode() : 0;
    }

    //region media handling

    @Nonnull
    private transient List<MediaStreamTrack> remoteMediaTracks = new ArrayList<>();
    @Nonnull
    private transient HashMap<String, MediaStream[]> remoteMediaStreams = new HashMap<>();
    @Nonnull
    private transient List<MediaStreamTrack> localMediaTracks = new ArrayList<>();

    public final void addRemoteTrack(@Nonnull MediaStreamTrack track, MediaStream[] streamList){
        // A duplicate track is not added twice, but its stream list below still replaces the one
        // stored under the track's id.
        if (!remoteMediaTracks.contains(track)) {
            remoteMediaTracks.add(track);
        } else {
            LOG.warn("Remote media track was already added");
        }

        remoteMediaStreams.put(track.id(), streamList);
    }

    /**
     * Obtain the remote streams stored for a track.
     *
     * @param track The media track
     * @return the streams, or an empty array if none are stored
     */
    @Nonnull
    public MediaStream[] getRemoteStreamsForTrack(@Nonnull MediaStreamTrack track) {
        MediaStream[] tmp = remoteMediaStreams.get(track.id());
        // Callers get an empty array rather than null for unknown tracks.
        if (tmp == null)
            return new MediaStream[0];

        return tmp;
    }

    /**
     * Obtain all remote tracks of this call
     */
    @Nonnull
    public List<MediaStreamTrack> getRemoteTracks(){
        return getRemoteTracks(false, false);
    }

    /**
     * Obtain remote tracks of this call
     * @param videoonly if true, don't return audio tracks
     * @param audioonly if true, don't return video tracks
     */
    @Nonnull
    public List<MediaStreamTrack> getRemoteTracks(boolean videoonly, boolean audioonly){
        return filterTracks(remoteMediaTracks, videoonly, audioonly);
    }

    public final void removeRemoteTrack(@Nonnull MediaStreamTrack track){
        remoteMediaTracks.remove(track);
    }

    @Nonnull
    public final List<MediaStreamTrack> getLocalTracks(){
        return getLocalTracks(false, false);
    }

    /**
     * Obtain local tracks of this call
     * @param videoonly if true, don't return audio tracks
     * @param audioonly if true, don't return video tracks
     */
    @Nonnull
    public final List<MediaStreamTrack> getLocalTracks(boolean videoonly, boolean audioonly){
        return filterTracks(localMediaTracks, videoonly, audioonly);
    }

        public final void addLocalTrack(@Nonnull MediaStreamTrack track){
        localMediaTracks.add(track);
    }

    public final void removeLocalTrack(@Nonnull MediaStreamTrack track){
        localMediaTracks.remove(track);
    }

    /**
     * A convenience method to filter a list of tracks.
     * @param tracks
     * @param videoonly If true, return only video tracks
     * @param audioonly If true, return only audio tracks
     * @return the filtered list
     */
    private static List<MediaStreamTrack> filterTracks(@Nonnull List<MediaStreamTrack> tracks, boolean videoonly, boolean audioonly){
        // If both flags are true, videoonly wins and only video tracks are returned.
        if (videoonly || audioonly) {
            String tracktype = videoonly ? "video" : "audio";
            List<MediaStreamTrack> ret = new ArrayList<>();
            for (MediaStreamTrack t : tracks) {
                if (t.kind().equals(tracktype))
                    ret.add(t);
            }
            return ret;
        }
        else // No filter: return the list itself
            return tracks;
    }

    //endregion

    public final boolean isIncoming() {
        return incoming;
    }

    public final boolean isCandidatesGathered() {
        return candidatesGathered;
    }

    public final void setCandidatesGathered(boolean candidatesGathered) {
        this.candidatesGathered = candidatesGathered;
    }

    public final void dispose() {
        // Closing and clearing under the lock keeps concurrent dispose() calls from closing the
        // same PeerConnection twice.
        synchronized (this) {
            if (peerConnection != null) {
                peerConnection.close();
                // The timeout checker is stopped only when a PeerConnection exists.
                stopTimeoutChecker();
                peerConnection = null;
                LOG.debug("PeerConnection: successfully closed id:" + StringUtils.getNonnull(getId()));
            } else {
                LOG.warn("PeerConnection: not found id:" + StringUtils.getNonnull(getId()));
            }
        }
    }

    public final synchronized void stopTimeoutChecker() {
        if(timeoutChecker != null){
            timeoutChecker.cancel();
            timeoutChecker = null;
        }
    }

    /**
     * Does nothing if already connected or if a checker is already running; the first caller's
     * callback and delay stay in effect.
     */
    public final synchronized void startTimeoutChecker(@Nonnull final Callback<Void> callback, final int delay) {
        if(connected)
            return;
        if(timeoutChecker != null)
            return;

        // The callback runs on this Timer's own thread after delay milliseconds, not on the
        // caller's thread.
        final Timer timer = new Timer("MediaConnectionTimeout");
        timeoutChecker = timer;
        timeoutChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.call(null);
                timer.cancel();
                // Cleared after the callback so that a later startTimeoutChecker() can schedule a
                // new one.
                synchronized (AVCallContainer.this) {
                    if (timeoutChecker == timer)
                        timeoutChecker = null;
                }
            }
        }, delay);
    }

    public final void setIDropped(boolean val){
        iDropped = val;
    }

    public final boolean getIDropped(){
        return iDropped;
    }

    public final void stopVideo() {
        setVideoEnabled(false);
    }

    public final void startVideo(){
        setVideoEnabled(true);
    }

    public final void setVideoEnabled(boolean enabled){
        // Affects only tracks of kind "video", both remote and local; audio tracks keep their
        // state.
        for(MediaStreamTrack track : getRemoteTracks(true, false))
            track.setEnabled(enabled);

        for(MediaStreamTrack track : getLocalTracks(true, false))
            track.setEnabled(enabled);
    }

    public final void stopAudio() {
        setAudioEnabled(false);
    }

    public final void startAudio(){
        setAudioEnabled(true);
    }

    public final void setAudioEnabled(boolean enabled){
        // Affects only tracks of kind "audio", both remote and local; video tracks keep their
        // state.
        for(MediaStreamTrack track : getRemoteTracks(false, true))
            track.setEnabled(enabled);

        for(MediaStreamTrack track : getLocalTracks(false, true))
            track.setEnabled(enabled);
    }

    public final void setDataChannel(@Nonnull DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    /**
     * Disables tracks without touching the PeerConnection, so resume() can re-enable them.
     */
    public final void pause(){
        stopAudio();
        stopVideo();
    }

    public final void resume(){
        startAudio();
        startVideo();
    }

}
