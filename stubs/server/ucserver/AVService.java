package ucserver;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnAVAlertOperation;
import com.evvenex.asn.AsnAVCallAndConnectionID;
import com.evvenex.asn.AsnAVCallHoldOperation;
import com.evvenex.asn.AsnAVCallMessageArgument;
import com.evvenex.asn.AsnAVCallMessageOperation;
import com.evvenex.asn.AsnAVCallRetrieveOperation;
import com.evvenex.asn.AsnAVCallStateChangedOperation;
import com.evvenex.asn.AsnAVConnectArgument;
import com.evvenex.asn.AsnAVConnectOperation;
import com.evvenex.asn.AsnAVDropCallArgument;
import com.evvenex.asn.AsnAVDropCallOperation;
import com.evvenex.asn.AsnAVMakeCallArgument;
import com.evvenex.asn.AsnAVMakeCallOperation;
import com.evvenex.asn.AsnAVMakeCallResult;
import com.evvenex.asn.AsnAVNewCallArgument;
import com.evvenex.asn.AsnAVNewCallOperation;
import com.evvenex.asn.AsnAVNewCallParams;
import com.evvenex.asn.AsnAVTransferArgument;
import com.evvenex.asn.AsnAVTransferStartOperation;
import com.evvenex.asn.AsnAVTransferStartResult;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;

/**
 * Server replacement (a stand-in for the real communication server): audio/video call signalling between the parties'
 * sessions. asnAVMakeCall offers the call (its SDP) to each session of the callee as asnAVNewCall, one endpoint each,
 * which rings until one connects (the others are dropped as answered elsewhere) or the ring time ends (ConnectTimeout
 * for all); a call to the user's softphone (its address with ";phys=SIPAV") reaches its sessions under that address. Alert
 * and connect go to the caller; call messages (SDP, ICE), hold, retrieve and state changes to the other
 * party; a drop ends the call for the others (or, for one endpoint of several ringing, that endpoint only); a transfer
 * drops the transferring party and offers the call of the other party to the new callee. Each call that ends (or is
 * transferred) makes both parties' journal entries. Drop reasons are numbered as the client's AVDropReason.
 */
public class AVService implements Domain
{
	private static final int NO_CAUSE = 0;
	private static final int NORMAL_CALL_CLEARING = 1;
	private static final int CONNECT_TIMEOUT = 4;
	private static final int ANSWERED_ELSEWHERE = 6;

	/** How long a call rings before it ends with ConnectTimeout. */
	public long ringMillis = 45_000;

	private record Endpoint(String id, Session session, String sdp)
	{
	}

	private static class Call
	{
		final String id = UUID.randomUUID().toString();
		Integer type;
		String caps;
		Endpoint caller;
		Directory.User callee;
		List<Endpoint> callees = new ArrayList<>();
		Endpoint connected;
		Instant start;
		Instant connectedAt;
	}

	private UcServer server;
	private final Map<String, Call> calls = new HashMap<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		operations.register(AsnAVMakeCallOperation::new, this::makeCall);
		operations.register(AsnAVAlertOperation::new, (session, argument) ->
		{
			Call call = call(argument.getU8sCallID());
			Endpoint alerting = party(call, session);
			if (alerting != call.caller && call.connected == null)
			{
				Asn.with(argument, "endpointIDFrom", alerting.id, "endpointIDTo", call.caller.id, "u8sBody", Objects.requireNonNullElse(argument.getU8sBody(), ""));
				push(call.caller, new AsnAVAlertOperation(), argument);
			}
			return null;
		});
		operations.register(AsnAVConnectOperation::new, this::connect);
		operations.register(AsnAVCallMessageOperation::new, (session, argument) -> relay(session, argument, false, new AsnAVCallMessageOperation()));
		operations.register(AsnAVCallHoldOperation::new, (session, argument) -> relay(session, argument, true, new AsnAVCallHoldOperation()));
		operations.register(AsnAVCallRetrieveOperation::new, (session, argument) -> relay(session, argument, true, new AsnAVCallRetrieveOperation()));
		operations.register(AsnAVCallStateChangedOperation::new, (session, argument) ->
		{
			Call call = call(argument.getU8sCallID());
			Endpoint from = party(call, session);
			for (Endpoint to : others(call, from))
			{
				Asn.with(argument, "endpointIDFrom", from.id, "endpointIDTo", to.id);
				push(to, new AsnAVCallStateChangedOperation(), argument);
			}
			return null;
		});
		operations.register(AsnAVDropCallOperation::new, this::drop);
		operations.register(AsnAVTransferStartOperation::new, this::transfer);
	}

	@Override
	public void sessionClosed(Session session)
	{
		for (Call call : List.copyOf(calls.values()))
		{
			for (Endpoint endpoint : List.copyOf(call.callees))
			{
				if (endpoint.session == session)
				{
					leave(call, endpoint, NO_CAUSE);
				}
			}
			if (calls.containsKey(call.id) && call.caller.session == session)
			{
				end(call, call.caller, NO_CAUSE);
			}
		}
	}

	private AsnAVMakeCallResult makeCall(Session session, AsnAVMakeCallArgument argument) throws Operations.Failure
	{
		Call call = new Call();
		call.type = Asn.get(argument, "callType");
		call.caps = Asn.get(argument, "u8sCaps");
		offer(call, new Endpoint(UUID.randomUUID().toString(), session, Asn.get(argument, "u8sBody")), Asn.get(argument, "u8sUriTo"));
		AsnAVCallAndConnectionID id = id(call, call.caller);
		return Asn.with(new AsnAVMakeCallResult(), "callAndConnectionID", id);
	}

	/** Offers the caller's side of the call to each session of the callee and starts the ring time. */
	private void offer(Call call, Endpoint caller, String uri) throws Operations.Failure
	{
		String to = uri == null ? null : uri.startsWith("sip:") ? uri : "sip:" + uri;
		Directory.User callee = to == null ? null : server.directory().userBySip(to.split(";")[0]);
		if (callee == null || server.sessionsOf(callee).isEmpty())
		{
			throw new Operations.Failure(0, callee == null ? "no such user: " + uri : callee.sip() + " is not reachable");
		}
		calls.put(call.id, call);
		call.caller = caller;
		call.callee = callee;
		call.start = Instant.now();
		call.connected = null;
		call.callees = new ArrayList<>();
		for (Session session : server.sessionsOf(callee))
		{
			Endpoint endpoint = new Endpoint(UUID.randomUUID().toString(), session, null);
			call.callees.add(endpoint);
			AsnAVNewCallArgument newCall = Asn.with(new AsnAVNewCallArgument(), "callAndConnectionID", id(call, endpoint), "callType", call.type,
					"endpointIDFrom", call.caller.id, "newCallParams", Asn.with(new AsnAVNewCallParams(), "asnRemoteContact", call.caller.session.user.contact),
					"u8sBody", call.caller.sdp, "u8sCaps", call.caps, "u8sUriFrom", call.caller.session.user.sip(), "u8sUriTo", to.contains(";phys=SIPAV") ? to : callee.sip());
			push(endpoint, new AsnAVNewCallOperation(), newCall);
		}
		List<Endpoint> ringing = call.callees;
		server.later(() ->
		{
			if (calls.get(call.id) == call && call.callees == ringing && call.connected == null)
			{
				end(call, null, CONNECT_TIMEOUT);
			}
		}, ringMillis);
	}

	private Object connect(Session session, AsnAVConnectArgument argument) throws Operations.Failure
	{
		Call call = call(argument.getU8sCallID());
		Endpoint callee = party(call, session);
		if (callee == call.caller || call.connected != null)
		{
			throw new Operations.Failure(0, "call " + call.id + (call.connected != null ? " is already connected" : " cannot be connected by its caller"));
		}
		call.connected = new Endpoint(callee.id, session, argument.getU8sBody());
		call.connectedAt = Instant.now();
		for (Endpoint other : call.callees)
		{
			if (other != callee)
			{
				push(other, new AsnAVDropCallOperation(), dropArgument(call, other, ANSWERED_ELSEWHERE));
			}
		}
		call.callees = new ArrayList<>(List.of(call.connected));
		argument.setConnectedEndPointID(callee.id);
		Asn.with(argument, "endpointIDTo", call.caller.id);
		push(call.caller, new AsnAVConnectOperation(), argument);
		return null;
	}

	/** Relays a call message, hold or retrieve to the other party (hold and retrieve: of a connected call only). */
	private Object relay(Session session, AsnAVCallMessageArgument argument, boolean connectedOnly, AbstractAsnOperation<AsnAVCallMessageArgument, ?, ?> event) throws Operations.Failure
	{
		Call call = call(argument.getU8sCallID());
		Endpoint from = party(call, session);
		if (connectedOnly && call.connected == null)
		{
			throw new Operations.Failure(0, "call " + call.id + " is not connected");
		}
		for (Endpoint to : others(call, from))
		{
			argument.setEndpointIDFrom(from.id);
			argument.setEndpointIDTo(to.id);
			push(to, event, argument);
		}
		return null;
	}

	private Object drop(Session session, AsnAVDropCallArgument argument) throws Operations.Failure
	{
		AsnAVCallAndConnectionID target = argument.getDropTarget().getConnectionID();
		Call call = call(target != null ? target.getU8sCallID() : argument.getDropTarget().getU8sCallID());
		Endpoint from = party(call, session);
		int reason = Objects.requireNonNullElse(argument.getIAvDropReason(), NORMAL_CALL_CLEARING);
		if (target != null && from != call.caller)
		{
			leave(call, from, reason);
		}
		else
		{
			end(call, from, reason);
		}
		return null;
	}

	/** One endpoint of the callee leaves; the call ends when none is left. */
	private void leave(Call call, Endpoint endpoint, int reason)
	{
		call.callees.remove(endpoint);
		if (call.callees.isEmpty() || endpoint == call.connected)
		{
			end(call, endpoint, reason);
		}
	}

	/** Ends the call for every endpoint but the one that ended it. */
	private void end(Call call, Endpoint by, int reason)
	{
		calls.remove(call.id);
		journal(call);
		List<Endpoint> all = new ArrayList<>(call.callees);
		all.add(call.caller);
		for (Endpoint endpoint : all)
		{
			if (by == null || !endpoint.id.equals(by.id))
			{
				push(endpoint, new AsnAVDropCallOperation(), dropArgument(call, endpoint, reason));
			}
		}
	}

	/** The transferring party is dropped; the other party's side of the call is offered to the new callee. */
	private AsnAVTransferStartResult transfer(Session session, AsnAVTransferArgument argument) throws Operations.Failure
	{
		Call call = call(Asn.get(argument, "u8sCallID"));
		Endpoint from = party(call, session);
		Endpoint remaining = from == call.caller ? call.connected : call.caller;
		if (remaining == null)
		{
			throw new Operations.Failure(0, "call " + call.id + " is not connected");
		}
		List<Endpoint> leaving = from == call.caller ? List.of(from) : call.callees;
		journal(call);
		offer(call, remaining, Asn.get(argument, "u8sUriTransferTo"));
		leaving.forEach(endpoint -> push(endpoint, new AsnAVDropCallOperation(), dropArgument(call, endpoint, NORMAL_CALL_CLEARING)));
		return new AsnAVTransferStartResult();
	}

	/** Both parties' journal entries of the call (so far), answered or not. */
	private void journal(Call call)
	{
		AsnNetDatabaseJournalCallType type = Objects.equals(call.type, 1) ? AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT
				: Objects.equals(call.type, 2) ? AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOVIDEOCHAT : AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEVIDEOCHAT;
		int seconds = call.connectedAt == null ? 0 : (int) Duration.between(call.connectedAt, Instant.now()).toSeconds();
		server.domain(JournalService.class).addCallEntries(call.id, call.caller.session.user.sip(), call.callee.sip(), type, call.start, seconds);
	}

	private Call call(String id) throws Operations.Failure
	{
		Call call = calls.get(id);
		if (call == null)
		{
			throw new Operations.Failure(0, "no such call: " + id);
		}
		return call;
	}

	/** The session's endpoint in the call. */
	private static Endpoint party(Call call, Session session) throws Operations.Failure
	{
		if (call.caller.session == session)
		{
			return call.caller;
		}
		for (Endpoint endpoint : call.callees)
		{
			if (endpoint.session == session)
			{
				return endpoint;
			}
		}
		throw new Operations.Failure(0, "not a party of call " + call.id);
	}

	/** The caller's other party: the callee's endpoints (ringing or connected); the callee's: the caller. */
	private static List<Endpoint> others(Call call, Endpoint endpoint)
	{
		return endpoint == call.caller ? call.callees : List.of(call.caller);
	}

	private static AsnAVCallAndConnectionID id(Call call, Endpoint endpoint)
	{
		AsnAVCallAndConnectionID id = new AsnAVCallAndConnectionID();
		id.setU8sCallID(call.id);
		id.setU8sEndpointID(endpoint.id);
		return id;
	}

	private static AsnAVDropCallArgument dropArgument(Call call, Endpoint endpoint, int reason)
	{
		AsnAVDropCallArgument argument = new AsnAVDropCallArgument();
		argument.getDropTarget().setConnectionID(id(call, endpoint));
		argument.setIAvDropReason(reason);
		return argument;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void push(Endpoint endpoint, AbstractAsnOperation event, Object argument)
	{
		event.setAsnArgument(argument);
		endpoint.session.push(event);
	}
}
