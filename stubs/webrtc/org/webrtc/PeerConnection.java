// Stand-in for the WebRTC media engine (org.webrtc; no media is captured, sent or played): a peer connection that
// negotiates offers and answers in SDP text, gathers a host candidate and, once both descriptions and a remote
// candidate of the remote session are there, reports ICE as checking and then connected. Its observer is called on the
// factory's signalling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Keeps offer/answer state on the factory's signalling thread as WebRTC does, but its SDP and ICE
 * are simulated: nothing below touches the network, and the SDP it writes and reads is only as
 * rich as the few lines checked here.
 */
public class PeerConnection
{
	public enum TcpCandidatePolicy
	{
		ENABLED
	}

	public enum BundlePolicy
	{
		BALANCED, MAXBUNDLE
	}

	public enum RtcpMuxPolicy
	{
		REQUIRE
	}

	public enum ContinualGatheringPolicy
	{
		GATHER_ONCE, GATHER_CONTINUALLY
	}

	public enum KeyType
	{
		ECDSA
	}

	public enum SdpSemantics
	{
		UNIFIED_PLAN
	}

	public enum IceConnectionState
	{
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum IceGatheringState
	{
		NEW, GATHERING, COMPLETE
	}

	public enum SignalingState
	{
		STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
	}

	public enum PeerConnectionState
	{
		NEW, CONNECTING, CONNECTED, CLOSED
	}

	public static class IceServer
	{
		final String uri;

		/**
		 * The username and password are dropped here, unlike WebRTC, which keeps them to log in to
		 * TURN servers.
		 */
		public IceServer(String uri, String username, String password)
		{
			this.uri = uri;
		}
	}

	public static class RTCConfiguration
	{
		public List<IceServer> iceServers;
		public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
		public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
		public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
		public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
		public KeyType keyType = KeyType.ECDSA;
		public Boolean enableDtlsSrtp;
		public SdpSemantics sdpSemantics;

		public RTCConfiguration(List<IceServer> iceServers)
		{
			this.iceServers = iceServers;
		}
	}

	public interface Observer
	{
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		default void onStandardizedIceConnectionChange(IceConnectionState newState)
		{
		}

		default void onConnectionChange(PeerConnectionState newState)
		{
		}

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event)
		{
		}

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams)
		{
		}

		default void onTrack(RtpTransceiver transceiver)
		{
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private final Executor signaling;
	private final Observer observer;
	private RTCConfiguration configuration;
	private final List<RtpTransceiver> transceivers = new ArrayList<>();
	private final List<IceCandidate> localCandidates = new ArrayList<>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<>();
	private final String ufrag = UUID.randomUUID().toString().substring(0, 4);
	private final String icePassword = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	private final StringBuilder fingerprint = new StringBuilder();
	private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
	private int sessionVersion = 1;
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private SignalingState signalingState = SignalingState.STABLE;
	private IceGatheringState gatheringState = IceGatheringState.NEW;
	private IceConnectionState iceState = IceConnectionState.NEW;

	PeerConnection(Executor signaling, RTCConfiguration configuration, Observer observer)
	{
		this.signaling = signaling;
		this.configuration = configuration;
		this.observer = observer;
		// The fingerprint is 32 random bytes, not the SHA-256 of a DTLS certificate as in WebRTC,
		// so no handshake can match it.
		for (int i = 0; i < 32; i++)
		{
			fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
		}
	}

	/** Takes an unused transceiver of the track's kind (one the remote offer made) or adds one. */
	public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds)
	{
		RtpTransceiver transceiver = null;
		for (RtpTransceiver candidate : transceivers)
		{
			if (transceiver == null && candidate.kind.equals(track.kind()) && candidate.sender.track() == null)
			{
				transceiver = candidate;
			}
		}
		if (transceiver == null)
		{
			transceiver = new RtpTransceiver(track.kind(), null, streamIds.get(0), this);
			transceivers.add(transceiver);
		}
		transceiver.sender.setTrack(track, false);
		signaling.execute(observer::onRenegotiationNeeded);
		return transceiver.sender;
	}

	public synchronized List<RtpSender> getSenders()
	{
		List<RtpSender> senders = new ArrayList<>();
		transceivers.forEach(transceiver -> senders.add(transceiver.sender));
		return senders;
	}

	public synchronized List<RtpTransceiver> getTransceivers()
	{
		return new ArrayList<>(transceivers);
	}

	/** The offer has a media section for each transceiver and for each kind the constraints ask to receive. */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints)
	{
		signaling.execute(() -> create(sdpObserver, constraints, SessionDescription.Type.OFFER));
	}

	/** The answer has the remote offer's media sections, in its order. */
	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints)
	{
		signaling.execute(() -> create(sdpObserver, constraints, SessionDescription.Type.ANSWER));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description)
	{
		signaling.execute(() -> apply(sdpObserver, description, true));
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description)
	{
		signaling.execute(() -> apply(sdpObserver, description, false));
	}

	public synchronized SessionDescription getLocalDescription()
	{
		return localDescription;
	}

	public synchronized SessionDescription getRemoteDescription()
	{
		return remoteDescription;
	}

	/** Takes a candidate ("candidate:..." line) of a media section and ICE session of the remote description. */
	public synchronized boolean addIceCandidate(IceCandidate candidate)
	{
		String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
		if (signalingState == SignalingState.CLOSED || remoteDescription == null || !line.startsWith("candidate:")
				|| !values(remoteDescription.description, "a=mid:").contains(candidate.sdpMid)
				|| line.contains(" ufrag ") && !line.contains(" ufrag " + values(remoteDescription.description, "a=ice-ufrag:").get(0)))
		{
			return false;
		}
		remoteCandidates.add(candidate);
		signaling.execute(this::check);
		return true;
	}

	/** Takes new ICE servers; the stand-in gathers host candidates only. */
	public synchronized boolean setConfiguration(RTCConfiguration configuration)
	{
		// Only the ICE server list is taken; every other field of the new configuration is
		// ignored, unlike WebRTC, which applies the other settings too.
		this.configuration.iceServers = configuration.iceServers;
		return true;
	}

	public void getStats(RTCStatsCollectorCallback callback)
	{
		String stats;
		synchronized (this)
		{
			// The report is one text summary of the ICE state and candidate counts, not the
			// per-object statistics WebRTC delivers.
			stats = "transport: " + iceState + ", local candidates: " + localCandidates.size() + ", remote candidates: " + remoteCandidates.size();
		}
		signaling.execute(() -> callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, stats)));
	}

	public synchronized IceConnectionState iceConnectionState()
	{
		return iceState;
	}

	public synchronized IceConnectionState standardizedIceConnectionState()
	{
		return iceState;
	}

	/** The observer is not called after close. */
	public synchronized void close()
	{
		signalingState = SignalingState.CLOSED;
		iceState = IceConnectionState.CLOSED;
	}

	/** Both descriptions are applied and the remote one has this codec. */
	synchronized boolean negotiated(String codec)
	{
		return signalingState == SignalingState.STABLE && localDescription != null && remoteDescription != null && remoteDescription.description.contains(codec);
	}

	private synchronized void create(SdpObserver sdpObserver, MediaConstraints constraints, SessionDescription.Type type)
	{
		boolean offer = type == SessionDescription.Type.OFFER;
		if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER))
		{
			sdpObserver.onCreateFailure("Cannot create " + type + " in state " + signalingState);
			return;
		}
		List<RtpTransceiver> sections = new ArrayList<>();
		if (offer)
		{
			for (String kind : new String[] {"audio", "video"})
			{
				if (constraints.isTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo") && transceivers.stream().noneMatch(transceiver -> transceiver.kind.equals(kind)))
				{
					transceivers.add(new RtpTransceiver(kind, null, "ARDAMS", this));
				}
			}
			for (RtpTransceiver transceiver : transceivers)
			{
				transceiver.mid = transceiver.mid != null ? transceiver.mid : String.valueOf(transceivers.indexOf(transceiver));
			}
			sections.addAll(transceivers);
		}
		else
		{
			values(remoteDescription.description, "a=mid:").forEach(mid -> sections.add(transceiver(null, mid)));
		}
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
		sections.forEach(section -> sdp.append(' ').append(section.mid));
		sdp.append("\r\na=msid-semantic: WMS\r\n");
		for (RtpTransceiver section : sections)
		{
			boolean audio = section.kind.equals("audio");
			MediaStreamTrack track = section.sender.track();
			boolean send = track != null && (offer || !section.remoteDirection.equals("sendonly"));
			boolean receive = offer || !section.remoteDirection.equals("recvonly");
			// Every section offers a fixed codec list: Opus (111) and telephone-event (126) for
			// audio, VP8 (96) for video. WebRTC instead lists the codecs its encoder and decoder
			// factories support.
			sdp.append("m=").append(section.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111 126" : " 9 UDP/TLS/RTP/SAVPF 96")
					.append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(icePassword)
					.append("\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(offer ? "actpass" : "active")
					.append("\r\na=mid:").append(section.mid).append("\r\na=").append(send ? receive ? "sendrecv" : "sendonly" : receive ? "recvonly" : "inactive")
					.append("\r\na=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\na=rtpmap:126 telephone-event/8000\r\n" : "a=rtpmap:96 VP8/90000\r\n");
			if (send)
			{
				sdp.append("a=msid:").append(section.sender.streamId).append(' ').append(track.id()).append("\r\n");
			}
		}
		sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
	}

	private synchronized void apply(SdpObserver sdpObserver, SessionDescription description, boolean local)
	{
		boolean offer = description.type == SessionDescription.Type.OFFER;
		SignalingState expected = offer ? SignalingState.STABLE : local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
		// A description is checked only for its first line and an ICE ufrag, where WebRTC parses
		// the whole text and rejects malformed or unsupported lines.
		if (signalingState != expected || !description.description.startsWith("v=0") || values(description.description, "a=ice-ufrag:").isEmpty())
		{
			sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + description.type + " sdp in state " + signalingState);
			return;
		}
		if (local)
		{
			localDescription = description;
		}
		else
		{
			remoteDescription = description;
			String[] sections = description.description.split("\r?\nm=");
			for (int i = 1; i < sections.length; i++)
			{
				receive(sections[i].substring(0, sections[i].indexOf(' ')), sections[i]);
			}
		}
		signalingState = offer ? local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
		observer.onSignalingChange(signalingState);
		sdpObserver.onSetSuccess();
		if (local && gatheringState == IceGatheringState.NEW)
		{
			gather();
		}
		check();
	}

	/** Binds a remote media section to a transceiver (one of its kind not yet bound, or a new one); a sending remote side adds a track. */
	private void receive(String kind, String section)
	{
		String mid = values(section, "a=mid:").get(0);
		RtpTransceiver transceiver = transceiver(null, mid);
		if (transceiver == null)
		{
			transceiver = transceiver(kind, null);
		}
		if (transceiver == null)
		{
			transceiver = new RtpTransceiver(kind, null, "ARDAMS", this);
			transceivers.add(transceiver);
		}
		transceiver.mid = mid;
		for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"})
		{
			transceiver.remoteDirection = section.contains("\na=" + direction) ? direction : transceiver.remoteDirection;
		}
		List<String> streams = values(section, "a=msid:");
		if (!transceiver.receiving && !streams.isEmpty() && !transceiver.remoteDirection.matches("recvonly|inactive"))
		{
			transceiver.receiving = true;
			observer.onAddTrack(transceiver.getReceiver(), new MediaStream[] {new MediaStream(streams.get(0).split(" ")[0])});
			observer.onTrack(transceiver);
		}
	}

	/** With GATHER_CONTINUALLY gathering goes on, so it never reports COMPLETE. */
	private void gather()
	{
		gatheringState = IceGatheringState.GATHERING;
		observer.onIceGatheringChange(gatheringState);
		List<String> mids = values(localDescription.description, "a=mid:");
		for (int i = 0; i < (configuration.bundlePolicy == BundlePolicy.MAXBUNDLE ? 1 : mids.size()); i++)
		{
			// Candidates use the loopback address and a random port that is never bound, where
			// WebRTC gathers the device's own interface addresses and, with servers, reflexive and
			// relay ones.
			IceCandidate candidate = new IceCandidate(mids.get(i), i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 "
					+ (49152 + RANDOM.nextInt(16384)) + " typ host generation 0 ufrag " + ufrag + " network-id 1");
			localCandidates.add(candidate);
			observer.onIceCandidate(candidate);
		}
		if (configuration.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY)
		{
			gatheringState = IceGatheringState.COMPLETE;
			observer.onIceGatheringChange(gatheringState);
		}
	}

	/** Pairs the first local and remote candidates once both descriptions are there. */
	private synchronized void check()
	{
		// No connectivity check runs. The state moves to connected as soon as both sides have a
		// candidate, and it never becomes FAILED, DISCONNECTED or COMPLETED, unlike WebRTC.
		if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && !localCandidates.isEmpty() && !remoteCandidates.isEmpty())
		{
			changeIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
			observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(localCandidates.get(0), remoteCandidates.get(0)));
			changeIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
			observer.onIceConnectionReceivingChange(true);
		}
	}

	private void changeIce(IceConnectionState state, PeerConnectionState connectionState)
	{
		iceState = state;
		observer.onIceConnectionChange(state);
		observer.onStandardizedIceConnectionChange(state);
		observer.onConnectionChange(connectionState);
	}

	/** The transceiver of this kind not yet bound to a media section, or the one bound to this mid. */
	private RtpTransceiver transceiver(String kind, String mid)
	{
		for (RtpTransceiver transceiver : transceivers)
		{
			if (kind != null ? transceiver.kind.equals(kind) && transceiver.mid == null : mid.equals(transceiver.mid))
			{
				return transceiver;
			}
		}
		return null;
	}

	private static List<String> values(String sdp, String prefix)
	{
		List<String> values = new ArrayList<>();
		for (String line : sdp.split("\r?\n"))
		{
			if (line.startsWith(prefix))
			{
				values.add(line.substring(prefix.length()).trim());
			}
		}
		return values;
	}
}
