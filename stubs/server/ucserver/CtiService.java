package ucserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evvenex.asn.AsnCallDirection;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallStatus;
import com.evvenex.asn.AsnCtiClearConnectionOperation;
import com.evvenex.asn.AsnCtiDialDigitsOperation;
import com.evvenex.asn.AsnCtiEnumerateLinesOperation;
import com.evvenex.asn.AsnCtiEnumerateLinesResult;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnCtiLineInfoList;
import com.evvenex.asn.AsnCtiLineOpenStatus;
import com.evvenex.asn.AsnCtiMakeCallOperation;
import com.evvenex.asn.AsnCtiNotifyLineCallInformationChangedOperation;
import com.evvenex.asn.AsnCtiRedirectCallOperation;
import com.evvenex.asn.AsnPhoneLine;
import com.evvenex.asn.EnumCallFeatures;
import com.evvenex.asn.EnumCallState;
import com.google.gson.JsonElement;

/**
 * Server replacement (a stand-in for the real communication server): the users' phone lines (the data file's "lines":
 * login, then its lines; a line's id is its u8sLinePhoneNumber) and calls between two parties (phone numbers). A
 * party that is a line sees the call there, as its owner's sessions get it in asnCtiNotifyLineCallInformationChanged:
 * alerting, outgoing or incoming, held when hold() holds it there (as the desk phone does), and on hook when the line
 * leaves the call. call() starts a call (for tests and other domains). asnCtiEnumerateLines gives a session its user's lines and the calls on them. asnCtiDialDigits keeps the
 * digits sent on a call; asnCtiRedirectCall hands the session's end of the call to a new destination, which rings.
 * asnCtiClearConnection ends the call on both ends; asnCtiMakeCall calls a number from one of the user's lines, which
 * can make another call while it holds one.
 */
public class CtiService implements Domain
{
	public static class Call
	{
		public final String id;
		public String from;
		public String to;
		public final StringBuilder digits = new StringBuilder();
		public String heldBy;

		Call(String id, String from, String to)
		{
			this.id = id;
			this.from = from;
			this.to = to;
		}
	}

	private UcServer server;
	private final Map<Directory.User, AsnCtiLineInfoList> lines = new HashMap<>();
	private final Map<String, Call> calls = new LinkedHashMap<>();
	private int callCount;

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		JsonElement section = server.directory().section("lines");
		if (section != null)
		{
			section.getAsJsonObject().entrySet().forEach(user -> lines.put(server.directory().user(user.getKey()),
					server.gson.fromJson(user.getValue(), AsnCtiLineInfoList.class)));
		}
		lines.values().forEach(list -> list.forEach(line -> line.setILineOpenStatus(AsnCtiLineOpenStatus.LINESTATUSOPEN.getValue())));
		operations.register(AsnCtiEnumerateLinesOperation::new, (session, argument) ->
		{
			AsnCtiEnumerateLinesResult result = new AsnCtiEnumerateLinesResult();
			result.getLineInfoList().addAll(lines.getOrDefault(session.user, new AsnCtiLineInfoList()));
			for (Call call : calls.values())
			{
				for (String party : List.of(call.from, call.to))
				{
					if (owner(party) == session.user)
					{
						result.getCallInformationList().add(information(call, party, false));
					}
				}
			}
			return result;
		});
		operations.register(AsnCtiDialDigitsOperation::new, (session, argument) ->
		{
			ownEnd(session, Asn.get(argument, "u8sConnectionID")).digits.append((String) Asn.get(argument, "u8sDigits"));
			return null;
		});
		operations.register(AsnCtiRedirectCallOperation::new, (session, argument) ->
		{
			String destination = Asn.get(argument, "u8sNewDestination");
			Call call = ownEnd(session, Asn.get(argument, "u8sConnectionID"));
			if (destination == null || destination.isBlank())
			{
				throw new Operations.Failure(0, "no destination");
			}
			boolean incoming = owner(call.to) == session.user;
			String left = incoming ? call.to : call.from;
			notify(call, left, true);
			call.to = incoming ? destination : call.to;
			call.from = incoming ? call.from : destination;
			notify(call, destination, false);
			notify(call, incoming ? call.from : call.to, false);
			return null;
		});
		operations.register(AsnCtiClearConnectionOperation::new, (session, argument) ->
		{
			Call call = ownEnd(session, Asn.get(argument, "u8sConnectionID"));
			calls.remove(call.id);
			notify(call, call.from, true);
			notify(call, call.to, true);
			return null;
		});
		operations.register(AsnCtiMakeCallOperation::new, (session, argument) ->
		{
			String destination = Asn.get(argument, "u8sDestination");
			AsnCtiLineInfo line = line(Asn.get(argument, "u8sLinePhoneNumber"));
			if (line == null || owner(line.getU8sPhoneNumber()) != session.user || destination == null || destination.isBlank())
			{
				throw new Operations.Failure(0, "no such line of the user's, or no destination");
			}
			call(line.getU8sPhoneNumber(), destination);
			return null;
		});
	}

	/** Starts a call from one number to another; each end that is a line alerts. */
	public Call call(String from, String to)
	{
		synchronized (server)
		{
			Call call = new Call("cti" + ++callCount, from, to);
			calls.put(call.id, call);
			notify(call, from, false);
			notify(call, to, false);
			return call;
		}
	}

	/** The party's phone holds the call. */
	public void hold(Call call, String party)
	{
		synchronized (server)
		{
			call.heldBy = party;
			notify(call, party, false);
		}
	}

	public Call call(String connectionId)
	{
		synchronized (server)
		{
			return calls.get(connectionId);
		}
	}

	/** The call, if one of its ends is a line of the session's user. */
	private Call ownEnd(Session session, String connectionId) throws Operations.Failure
	{
		Call call = calls.get(connectionId);
		if (call == null || owner(call.from) != session.user && owner(call.to) != session.user)
		{
			throw new Operations.Failure(0, "no such call on the user's lines: " + connectionId);
		}
		return call;
	}

	private AsnCtiLineInfo line(String number)
	{
		for (AsnCtiLineInfoList list : lines.values())
		{
			for (AsnCtiLineInfo line : list)
			{
				if (digits(line.getU8sPhoneNumber()).equals(digits(number)) || line.getU8sLinePhoneNumber().equals(number))
				{
					return line;
				}
			}
		}
		return null;
	}

	private Directory.User owner(String number)
	{
		AsnCtiLineInfo line = line(number);
		return lines.entrySet().stream().filter(entry -> entry.getValue().contains(line)).map(Map.Entry::getKey).findFirst().orElse(null);
	}

	private static String digits(String number)
	{
		return number == null ? "" : number.replaceAll("[^+0-9]", "");
	}

	/** The call as the line of this party sees it. */
	private AsnCtiCallInformation information(Call call, String party, boolean ended)
	{
		String lineId = line(party).getU8sLinePhoneNumber();
		boolean outgoing = party.equals(call.from);
		String remote = outgoing ? call.to : call.from;
		Directory.User remoteUser = owner(remote);
		AsnPhoneLine phoneLine = Asn.with(new AsnPhoneLine(), "id", lineId, "direction", outgoing ? AsnCallDirection.EMTOUTGOING : AsnCallDirection.EMTINCOMING);
		int features = ended ? 0 : EnumCallFeatures.ECFEATUREDIALDIGITS.getValue() | EnumCallFeatures.ECFEATUREHANGUP.getValue()
				| (outgoing ? 0 : EnumCallFeatures.ECFEATUREREDIRECT.getValue()) | (party.equals(call.heldBy) ? EnumCallFeatures.ECFEATUREMAKECALL.getValue() : 0);
		AsnCtiCallInformation information = Asn.with(new AsnCtiCallInformation(), "lineList", List.of(phoneLine),
				"status", ended ? AsnCtiCallStatus.EONHOOK : party.equals(call.heldBy) ? AsnCtiCallStatus.EHOLD : AsnCtiCallStatus.EALERTING, "iFeatures", features);
		information.setU8sConnectionID(call.id);
		information.setU8sLinePhoneNumber(lineId);
		information.setU8sRemoteNumberSC(remote);
		information.setBOutbound(outgoing);
		information.setICallState((ended ? EnumCallState.ECALLSTATEDISCONNECTED : party.equals(call.heldBy) ? EnumCallState.ECALLSTATEHOLD : EnumCallState.ECALLSTATEALERTING).getValue());
		information.setPRemoteContact(remoteUser != null ? remoteUser.contact : null);
		return information;
	}

	private void notify(Call call, String party, boolean ended)
	{
		Directory.User owner = owner(party);
		if (owner != null)
		{
			AsnCtiNotifyLineCallInformationChangedOperation event = new AsnCtiNotifyLineCallInformationChangedOperation();
			Asn.with(event.getAsnArgument(), "callinformation", information(call, party, ended));
			server.pushToUser(owner, event);
		}
	}
}
