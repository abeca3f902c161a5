package ucserver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import com.evvenex.asn.AsnAbsentState;
import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asn.AsnAbsentStateResetOperation;
import com.evvenex.asn.AsnAbsentStateSetUserOperation;
import com.evvenex.asn.AsnActualUserDynamicRights;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnContactCapabilities;
import com.evvenex.asn.AsnCustomNote;
import com.evvenex.asn.AsnCustomNoteSetOperation;
import com.evvenex.asn.AsnGetAndSubscribePresenceArgument;
import com.evvenex.asn.AsnGetAndSubscribePresenceOperation;
import com.evvenex.asn.AsnGetAndSubscribePresenceResult;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asn.AsnPresenceStateEnum;
import com.evvenex.asn.AsnPresenceStateFlags;
import com.evvenex.asn.AsnSetClientCapabilitiesOperation;
import com.evvenex.asn.AsnSetDynamicRightsArgument;
import com.evvenex.asn.AsnSetDynamicRightsOperation;
import com.evvenex.asn.AsnSettingsDynamicRightsChangedOperation;
import com.evvenex.asn.AsnSystemTime;
import com.evvenex.asn.AsnUpdatePresenceOperation;
import com.evvenex.asn.AsnUserDynamicRights;
import com.evvenex.asn.UTF8StringList;

/**
 * Server replacement (a stand-in for the real communication server): presence. A user is online while he has a
 * session; his absent state (reset when its end time passes), note and the A/V capabilities of his sessions make up
 * his presence, which a viewer sees as far as the rights the user grants him allow (blocked: offline, nothing else).
 * asnGetAndSubscribePresence answers and subscribes; each change goes to the subscribed sessions as asnUpdatePresence,
 * a change of rights also to the owner's sessions as asnSettingsDynamicRightsChanged.
 */
public class PresenceService implements Domain
{
	private static final int DEFAULT_RIGHTS = AsnPresenceCommonRights.ECOMPANY.getValue();
	private static final Pattern AUDIO = Pattern.compile("<(\\w+:)?audio>\\s*true", Pattern.CASE_INSENSITIVE);
	private static final Pattern VIDEO = Pattern.compile("<(\\w+:)?video>\\s*true", Pattern.CASE_INSENSITIVE);

	private UcServer server;
	private final Map<Directory.User, AsnAbsentState> absent = new HashMap<>();
	private final Map<Directory.User, String> notes = new HashMap<>();
	private final Map<Session, AsnContactCapabilities> capabilities = new HashMap<>();
	private final Map<Session, Set<Directory.User>> subscriptions = new HashMap<>();
	/** Owner, then the viewer's SIP address (lower case): the rights the owner grants. */
	private final Map<Directory.User, Map<String, Integer>> rights = new HashMap<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		operations.register(AsnGetAndSubscribePresenceOperation::new, this::subscribe);
		operations.register(AsnAbsentStateSetUserOperation::new, (session, argument) ->
		{
			AsnAbsentState state = Asn.get(argument, "absentstate");
			return setAbsent(own(session, Asn.get(state, "u8sContactId")), state);
		});
		operations.register(AsnAbsentStateResetOperation::new, (session, argument) -> setAbsent(own(session, Asn.get(argument, "u8sContactId")), null));
		operations.register(AsnCustomNoteSetOperation::new, (session, argument) ->
		{
			AsnCustomNote note = Asn.get(argument, "customnote");
			notes.put(own(session, Asn.get(note, "u8sContactID")), note.getU8sNote());
			changed(session.user);
			return null;
		});
		operations.register(AsnSetDynamicRightsOperation::new, this::setRights);
		operations.register(AsnSetClientCapabilitiesOperation::new, (session, argument) ->
		{
			String xml = Objects.requireNonNullElse(Asn.get(argument, "osXMLContent"), "");
			capabilities.put(session, Asn.with(new AsnContactCapabilities(), "bAudio", AUDIO.matcher(xml).find(), "bVideo", VIDEO.matcher(xml).find()));
			changed(session.user);
			return null;
		});
	}

	@Override
	public void sessionOpened(Session session, AsnContact ownContact)
	{
		Asn.with(ownContact, "iPresenceState", state(session.user), "asnAbsentState", absent.get(session.user));
		changed(session.user);
	}

	@Override
	public void sessionClosed(Session session)
	{
		subscriptions.remove(session);
		capabilities.remove(session);
		changed(session.user);
	}

	/** The session's own user, if the contact id names him (or nothing). */
	private static Directory.User own(Session session, String contactId) throws Operations.Failure
	{
		if (contactId != null && !contactId.equalsIgnoreCase(session.user.sip()))
		{
			throw new Operations.Failure(0, "only the own presence can be changed");
		}
		return session.user;
	}

	private AsnGetAndSubscribePresenceResult subscribe(Session session, AsnGetAndSubscribePresenceArgument argument)
	{
		AsnGetAndSubscribePresenceResult result = new AsnGetAndSubscribePresenceResult();
		UTF8StringList ids = Objects.requireNonNullElse(Asn.get(argument, "seqContactIDs"), new UTF8StringList());
		Integer flags = Asn.get(argument, "iEventFlagsToSubscribe");
		for (String id : ids)
		{
			Directory.User user = server.directory().userBySip(id);
			if (user != null)
			{
				if (flags != null && flags != 0)
				{
					subscriptions.computeIfAbsent(session, key -> new HashSet<>()).add(user);
				}
				result.getSeqSubscribedPresence().add(presence(user, session.user));
			}
		}
		return result;
	}

	private Object setAbsent(Directory.User user, AsnAbsentState state)
	{
		if (state == null)
		{
			absent.remove(user);
		}
		else
		{
			state.setU8sContactId(user.sip());
			absent.put(user, state);
			Instant end = parse(Asn.get(state, "stTimeTo"));
			if (end != null)
			{
				server.later(() ->
				{
					if (absent.get(user) == state)
					{
						setAbsent(user, null);
					}
				}, Math.max(0, end.toEpochMilli() - System.currentTimeMillis()));
			}
		}
		changed(user);
		return null;
	}

	private Object setRights(Session session, AsnSetDynamicRightsArgument argument) throws Operations.Failure
	{
		Directory.User owner = own(session, Asn.get(argument, "u8sOwnerContactID"));
		String viewer = Asn.<String>get(argument, "u8sRemoteContactID").toLowerCase();
		int granted = Asn.get(argument, "iDynamicRights");
		rights.computeIfAbsent(owner, key -> new HashMap<>()).put(viewer, granted);
		AsnSettingsDynamicRightsChangedOperation event = new AsnSettingsDynamicRightsChangedOperation();
		event.getAsnArgument().getSeqDynamicRightsList().add(rights(Asn.get(argument, "u8sRemoteContactID"), granted));
		server.pushToUser(owner, event);
		changed(owner);
		return null;
	}

	private int rightsOf(Directory.User owner, String viewerSip)
	{
		return rights.getOrDefault(owner, Map.of()).getOrDefault(viewerSip.toLowerCase(), DEFAULT_RIGHTS);
	}

	private static AsnUserDynamicRights rights(String objectId, int value)
	{
		AsnUserDynamicRights rights = Asn.with(new AsnUserDynamicRights(), "u8sObjectID", objectId);
		rights.setIPresenceRights(value);
		return rights;
	}

	private int state(Directory.User user)
	{
		AsnAbsentState state = absent.get(user);
		Integer kind = state == null ? null : Asn.get(state, "iAbsentState");
		AsnAbsentStateEnum absentState = kind == null ? null : AsnAbsentStateEnum.fromValue(kind);
		int presence = switch (absentState == null ? AsnAbsentStateEnum.EABSENTSTATENOTABSENT : absentState)
		{
			case EABSENTSTATEOUTOFOFFICE -> AsnPresenceStateEnum.EABSENT.getValue();
			case EABSENTSTATEBUSY -> AsnPresenceStateEnum.EBUSY.getValue();
			case EABSENTSTATEDONOTDISTURB -> AsnPresenceStateEnum.EDONOTDISTURB.getValue();
			default -> AsnPresenceStateEnum.EAVAILABLE.getValue();
		};
		return server.sessionsOf(user).isEmpty() ? presence | AsnPresenceStateFlags.EOFFLINE.getValue() : presence;
	}

	/** The user's presence as the viewer may see it. */
	AsnPresence presence(Directory.User user, Directory.User viewer)
	{
		AsnPresence presence = Asn.with(new AsnPresence(), "u8sContactId", user.sip(), "asnRemoteContact", user.contact);
		if (user != viewer && rightsOf(user, viewer.sip()) == AsnPresenceCommonRights.EBLOCKED.getValue())
		{
			presence.setIPresenceState(AsnPresenceStateEnum.EUNCONTROLLED.getValue() | AsnPresenceStateFlags.EOFFLINE.getValue());
		}
		else
		{
			presence.setIPresenceState(state(user));
			presence.setAsnAbsentState(absent.get(user));
			AsnCustomNote note = new AsnCustomNote();
			note.setU8sNote(notes.getOrDefault(user, ""));
			note.setU8sContactID(user.sip());
			boolean audio = false;
			boolean video = false;
			for (Session session : server.sessionsOf(user))
			{
				AsnContactCapabilities those = capabilities.get(session);
				audio |= those != null && those.getBAudio();
				video |= those != null && those.getBVideo();
			}
			Asn.with(presence, "asnCustomNote", note, "asnContactCapabilities", Asn.with(new AsnContactCapabilities(), "bAudio", audio, "bVideo", video));
		}
		AsnActualUserDynamicRights granted = new AsnActualUserDynamicRights();
		granted.setAsnCurrentRights(rights(user.sip(), rightsOf(viewer, user.sip())));
		Asn.with(granted, "asnMinPossibleRights", rights(user.sip(), AsnPresenceCommonRights.EBLOCKED.getValue()),
				"asnMaxPossibleRights", rights(user.sip(), AsnPresenceCommonRights.EPERSONAL.getValue()));
		presence.setAsnCurrentUserDynamicRights(granted);
		return presence;
	}

	/** Pushes the user's presence to every session subscribed to him, as its user may see it. */
	public void changed(Directory.User user)
	{
		subscriptions.forEach((session, users) ->
		{
			if (users.contains(user))
			{
				AsnUpdatePresenceOperation event = new AsnUpdatePresenceOperation();
				Asn.with(event.getAsnArgument(), "presence", presence(user, session.user));
				session.push(event);
			}
		});
	}

	private static Instant parse(AsnSystemTime time)
	{
		String text = time == null ? null : time.getValue();
		if (text == null || text.isBlank())
		{
			return null;
		}
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text);
		return parsed.isSupported(ChronoField.OFFSET_SECONDS) ? Instant.from(parsed) : LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC);
	}
}
