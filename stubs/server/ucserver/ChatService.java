/*
 * Conversations, the global transaction counter and the per-user deletion sets are shared by all
 * handlers; append numbers, stores and publishes every new event, and sessions narrows each
 * publish to subscribed sessions of the parties told.
 */
package ucserver;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnChatBinaryMessageOperation;
import com.evvenex.asn.AsnChatBinaryMessageResult;
import com.evvenex.asn.AsnChatConversation;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatEventConversation;
import com.evvenex.asn.AsnChatEventList;
import com.evvenex.asn.AsnChatEventMessage;
import com.evvenex.asn.AsnChatEventOperation;
import com.evvenex.asn.AsnChatFindEventsOperation;
import com.evvenex.asn.AsnChatFindEventsResult;
import com.evvenex.asn.AsnChatForwardMessageOperation;
import com.evvenex.asn.AsnChatGetConversationOverviewOperation;
import com.evvenex.asn.AsnChatGetConversationsOperation;
import com.evvenex.asn.AsnChatGetConversationsResult;
import com.evvenex.asn.AsnChatGetEventsRangeOperation;
import com.evvenex.asn.AsnChatMessageStatus;
import com.evvenex.asn.AsnChatParties;
import com.evvenex.asn.AsnChatParty;
import com.evvenex.asn.AsnChatSetMessagesStatusOperation;
import com.evvenex.asn.AsnChatSubscribeEventsOperation;
import com.evvenex.asn.AsnChatTextMessageOperation;
import com.evvenex.asn.AsnChatTextMessageResult;
import com.evvenex.asn.AsnChatUserStatusArgument;
import com.evvenex.asn.AsnChatUserStatusOperation;
import com.evvenex.asn.AsnChatUserlistModify;
import com.evvenex.asn.AsnChatUserlistModifyOperation;
import com.evvenex.asn.AsnConversationIDChoice;
import com.evvenex.asn.AsnConversationType;
import com.evvenex.asn.UTF8StringList;

/**
 * Server replacement (a stand-in for the real communication server): chat. A conversation (one-to-one, or a group
 * chat with a name) has parties and numbered events: its state (parties, type, name; user list changes) and messages
 * (text, or a file that BinaryTransferService keeps), each with a global transaction id. Every new or changed event
 * goes as asnChatEvent to the sessions of every party that subscribed; typing status as asnChatUserStatus to the
 * other parties. Read marks are the conversation's, deletions the deleting user's own. A message of a new one-to-one
 * pair, a forward to a partner, reuses their conversation. push: the chat push of a conversation's last message.
 */
public class ChatService implements Domain
{
	private static final class Conversation
	{
		final String id = UUID.randomUUID().toString();
		final int type;
		String name = "";
		final List<String> parties = new ArrayList<>();
		final List<AsnChatEvent> events = new ArrayList<>();

		Conversation(int type)
		{
			this.type = type;
		}

		boolean has(String uri)
		{
			return parties.stream().anyMatch(party -> party.equalsIgnoreCase(uri));
		}

		int latest()
		{
			return events.get(events.size() - 1).getIGlobTransactionID();
		}
	}

	private final BinaryTransferService transfers;
	private UcServer server;
	private final Map<String, Conversation> conversations = new HashMap<>();
	private final Set<Session> subscribed = new HashSet<>();
	private final Map<Directory.User, Set<AsnChatEvent>> deleted = new HashMap<>();
	private int globalTransaction;

	public ChatService(BinaryTransferService transfers)
	{
		this.transfers = transfers;
	}

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		operations.register(AsnChatSubscribeEventsOperation::new, (session, argument) ->
		{
			if (Boolean.TRUE.equals(Asn.get(argument, "bReceiveChatEvents")))
			{
				subscribed.add(session);
				Integer most = Asn.get(argument, "iMaxEvents");
				if (argument.getILastKnownGlobTransactionID() != null || most != null)
				{
					// events after the known one, or the first subscription's last iMaxEvents, iMaxChatEventsPerEvent a push
					List<AsnChatEvent> missed = new ArrayList<>();
					mine(session).forEach(conversation -> missed.addAll(visible(session, conversation)));
					missed.removeIf(event -> argument.getILastKnownGlobTransactionID() != null && event.getIGlobTransactionID() <= argument.getILastKnownGlobTransactionID());
					missed.sort(Comparator.comparing(AsnChatEvent::getIGlobTransactionID));
					// With 10 missed events and iMaxEvents 3, subList(7, 10) keeps the last three;
					// then with iMaxChatEventsPerEvent 2 the loop pushes two events with
					// lastSegment false and one with true, and an empty list pushes nothing.
					List<AsnChatEvent> past = missed.subList(Math.max(0, missed.size() - Objects.requireNonNullElse(most, missed.size())), missed.size());
					int each = Math.max(1, Objects.requireNonNullElse(Asn.get(argument, "iMaxChatEventsPerEvent"), past.size()));
					for (int from = 0; from < past.size(); from += each)
					{
						push(session, past.subList(from, Math.min(past.size(), from + each)), from + each >= past.size());
					}
				}
			}
			else
			{
				subscribed.remove(session);
			}
			return null;
		});
		operations.register(AsnChatGetConversationOverviewOperation::new, (session, argument) ->
		{
			Integer known = Asn.get(argument, "iLastKnownGlobTransactionID");
			int most = Objects.requireNonNullElse(Asn.get(argument, "iMaxConversations"), Integer.MAX_VALUE);
			int last = Objects.requireNonNullElse(Asn.get(argument, "iNumLastMessages"), 1);
			List<AsnChatEvent> overview = new ArrayList<>();
			// Only conversations whose newest global id is above the known one are taken, newest
			// first; each adds its latest state event (reduce keeps the last one) and then its
			// last visible messages.
			mine(session).stream().filter(conversation -> known == null || conversation.latest() > known)
					.sorted(Comparator.comparing(Conversation::latest).reversed()).limit(most).forEach(conversation ->
					{
						List<AsnChatEvent> messages = visible(session, conversation);
						messages.removeIf(event -> event.getAsnChatMessage() == null);
						overview.add(conversation.events.stream().filter(event -> event.getAsnChatConversation() != null).reduce((first, second) -> second).get());
						overview.addAll(messages.subList(Math.max(0, messages.size() - last), messages.size()));
					});
			push(session, overview);
			return null;
		});
		operations.register(AsnChatGetConversationsOperation::new, (session, argument) ->
		{
			AsnChatGetConversationsResult result = new AsnChatGetConversationsResult();
			for (Conversation conversation : mine(session))
			{
				String id = Asn.get(argument, "u8sConversationID");
				if (id == null || id.equals(conversation.id))
				{
					AsnChatConversation state = new AsnChatConversation();
					state.setU8sConversationID(conversation.id);
					state.setIConversationType(conversation.type);
					state.setU8sConversationName(conversation.name);
					state.setAsnChatParties(parties(conversation.parties));
					state.setIConvSequenceID(conversation.events.size());
					result.getAsnConversationList().add(state);
				}
			}
			return result;
		});
		operations.register(AsnChatTextMessageOperation::new, (session, argument) ->
		{
			String text = Asn.get(argument, "u8sMessage");
			String name = Asn.get(argument, "u8sConversationName");
			String id = Asn.get(argument, "u8sConversationID");
			AsnChatEvent event;
			if (text != null && !text.isEmpty())
			{
				Conversation conversation = conversation(session, id, Asn.get(argument, "u8sRecipientURIs"), false);
				AsnChatEventMessage message = new AsnChatEventMessage();
				message.setU8sMessage(text);
				event = message(session, conversation, message, Asn.get(argument, "iReplyToSequenceID"), argument.getU8sEventCrossRefID());
			}
			else if (id == null)
			{
				Conversation conversation = conversation(session, null, Asn.get(argument, "u8sRecipientURIs"), true);
				conversation.name = Objects.requireNonNullElse(name, "");
				event = append(session, conversation, state(conversation, null, null), null, null, conversation.parties);
			}
			else
			{
				Conversation conversation = member(session, id);
				if (conversation.type != AsnConversationType.MULTI_USER.getValue() || name == null)
				{
					throw new Operations.Failure(0, "only a group chat is renamed, and only by a new name");
				}
				conversation.name = name;
				event = append(session, conversation, state(conversation, null, null), null, null, conversation.parties);
			}
			return Asn.with(new AsnChatTextMessageResult(), "u8sConversationID", event.getU8sConversationID(), "iConvSequenceID", event.getIConvSequenceID());
		});
		operations.register(AsnChatBinaryMessageOperation::new, (session, argument) ->
		{
			Conversation conversation = conversation(session, Asn.get(argument, "u8sConversationID"), Asn.get(argument, "u8sRecipientURIs"), false);
			AsnChatEventMessage message = new AsnChatEventMessage();
			message.setAsnBinaryDescription(transfers.share(session.user, Asn.get(argument, "u8sTransferID"), conversation.parties));
			AsnChatEvent event = message(session, conversation, message, Asn.get(argument, "iReplyToSequenceID"), Asn.get(argument, "u8sEventCrossRefID"));
			return Asn.with(new AsnChatBinaryMessageResult(), "u8sConversationID", conversation.id, "iConvSequenceID", event.getIConvSequenceID());
		});
		operations.register(AsnChatForwardMessageOperation::new, (session, argument) ->
		{
			AsnChatEvent original = event(session, member(session, Asn.get(argument, "u8sSourceConversationID")), Asn.get(argument, "iSourceSequenceID"));
			AsnConversationIDChoice destination = Asn.get(argument, "asnForwardDestinationIDChoice");
			Conversation target = destination.getU8sConversationID() != null ? member(session, destination.getU8sConversationID())
					: conversation(session, null, List.of(Asn.<String>get(destination, "u8sPartnerURI")), false);
			AsnChatEventMessage message = new AsnChatEventMessage();
			message.setU8sMessage(original.getAsnChatMessage().getU8sMessage());
			AsnBinaryTransferMetaData file = original.getAsnChatMessage().getAsnBinaryDescription();
			if (file != null)
			{
				message.setAsnBinaryDescription(transfers.share(session.user, file.getU8sBinaryTransferID(), target.parties));
			}
			Asn.with(message, "u8sForwardOrigin", original.getU8sSenderURI());
			message(session, target, message, null, null);
			return null;
		});
		operations.register(AsnChatUserlistModifyOperation::new, (session, argument) ->
		{
			Conversation conversation = member(session, Asn.get(argument, "u8sConversationID"));
			int mode = Asn.get(argument, "iChatUserlistModify");
			if (conversation.type != AsnConversationType.MULTI_USER.getValue())
			{
				throw new Operations.Failure(0, "users are added to and removed from group chats only");
			}
			Set<String> told = new LinkedHashSet<>(conversation.parties);
			UTF8StringList changed = new UTF8StringList();
			for (String uri : Asn.<List<String>>get(argument, "u8sUserURIs"))
			{
				if (mode == AsnChatUserlistModify.ADDED.getValue() && !conversation.has(known(uri).sip()))
				{
					conversation.parties.add(known(uri).sip());
					changed.add(known(uri).sip());
				}
				else if (mode == AsnChatUserlistModify.REMOVED.getValue() && conversation.parties.removeIf(party -> party.equalsIgnoreCase(uri)))
				{
					changed.add(uri);
				}
			}
			told.addAll(conversation.parties);
			if (!changed.isEmpty())
			{
				append(session, conversation, state(conversation, mode, changed), null, null, told);
			}
			return null;
		});
		operations.register(AsnChatUserStatusOperation::new, (session, argument) ->
		{
			Conversation conversation = member(session, argument.getU8sConversationID());
			AsnChatUserStatusOperation status = new AsnChatUserStatusOperation();
			AsnChatUserStatusArgument typing = status.getAsnArgument();
			typing.setU8sConversationID(conversation.id);
			typing.setU8sSenderURI(session.user.sip());
			typing.setBUserTyping(Boolean.TRUE.equals(argument.getBUserTyping()));
			for (Session other : sessions(conversation.parties))
			{
				if (other.user != session.user)
				{
					other.push(status);
				}
			}
			return null;
		});
		operations.register(AsnChatSetMessagesStatusOperation::new, (session, argument) ->
		{
			Conversation conversation = member(session, Asn.get(argument, "u8sConversationID"));
			Object set = Asn.get(argument, "asnSequenceIDSet");
			List<Integer> listed = Asn.get(set, "asnSequenceIDs");
			Integer upTo = Asn.get(set, "iLastSequenceID");
			boolean read = Objects.equals(Asn.get(argument, "iStatus"), AsnChatMessageStatus.EREAD.getValue());
			for (AsnChatEvent event : conversation.events)
			{
				AsnChatEventMessage message = event.getAsnChatMessage();
				// A list of sequence ids takes precedence over iLastSequenceID; with neither
				// given, no message is marked.
				if (message == null || (listed != null ? !listed.contains(event.getIConvSequenceID()) : upTo == null || event.getIConvSequenceID() > upTo))
				{
					continue;
				}
				AsnChatEventMessage mark = new AsnChatEventMessage();
				if (read && !Boolean.TRUE.equals(message.getBRead()) && !event.getU8sSenderURI().equalsIgnoreCase(session.user.sip()))
				{
					message.setBRead(true);
					mark.setBRead(true);
					// A read mark gets a new global id, so a session that resubscribes from an
					// older known id gets it again; a deletion keeps the event's id and goes only
					// to the deleting user's own sessions.
					event.setIGlobTransactionID(++globalTransaction);
					publish(update(event, mark), sessions(conversation.parties));
				}
				else if (!read && deleted.computeIfAbsent(session.user, user -> new HashSet<>()).add(event))
				{
					mark.setBDeleted(true);
					publish(update(event, mark), sessions(List.of(session.user.sip())));
				}
			}
			return null;
		});
		operations.register(AsnChatGetEventsRangeOperation::new, (session, argument) ->
		{
			AsnConversationIDChoice choice = Asn.get(argument, "asnConversationIDChoice");
			List<AsnChatEvent> events = visible(session, member(session, choice.getU8sConversationID()));
			Integer from = Asn.get(argument, "iSequenceID");
			int below = Objects.requireNonNullElse(Asn.get(argument, "iNumLessThanSeqID"), 0);
			int above = Objects.requireNonNullElse(Asn.get(argument, "iNumGreaterThanOrEqualSeqID"), 0);
			int split = 0;
			// split becomes the index of the first event whose sequence id is at least from, or
			// the list size when from is null; with ids 1–10, from 6, below 2 and above 3, the
			// range is 4, 5, 6, 7, 8.
			while (split < events.size() && (from == null || events.get(split).getIConvSequenceID() < from))
			{
				split++;
			}
			List<AsnChatEvent> range = new ArrayList<>(events.subList(Math.max(0, split - below), split));
			range.addAll(events.subList(split, Math.min(events.size(), split + above)));
			push(session, range);
			return null;
		});
		operations.register(AsnChatFindEventsOperation::new, (session, argument) ->
		{
			String text = Objects.requireNonNullElse(Asn.<String>get(argument, "u8sSearchString"), "").toLowerCase();
			String id = Asn.get(argument, "u8sConversationID");
			List<AsnChatEvent> hits = new ArrayList<>();
			for (Conversation conversation : id == null ? mine(session) : List.of(member(session, id)))
			{
				for (AsnChatEvent event : visible(session, conversation))
				{
					if (event.getAsnChatMessage() != null && Objects.requireNonNullElse(event.getAsnChatMessage().getU8sMessage(), "").toLowerCase().contains(text))
					{
						hits.add(event);
					}
				}
			}
			hits.sort(Comparator.comparing(AsnChatEvent::getIGlobTransactionID).reversed());
			int offset = Math.min(hits.size(), Objects.requireNonNullElse(Asn.get(argument, "iOffset"), 0));
			int most = Objects.requireNonNullElse(Asn.get(argument, "iMaxEvents"), hits.size());
			AsnChatFindEventsResult result = Asn.with(new AsnChatFindEventsResult(), "iNumTotalResults", hits.size());
			result.getAsnChatEventList().addAll(hits.subList(offset, Math.min(hits.size(), offset + most)));
			return result;
		});
	}

	@Override
	public void sessionClosed(Session session)
	{
		subscribed.remove(session);
	}

	/** The push the user's registered device gets for the conversation's last message (SettingsService.push), null without one. */
	public Map<String, String> push(String login, String conversationId) throws GeneralSecurityException
	{
		Map<String, String> values = new HashMap<>();
		synchronized (server)
		{
			Conversation conversation = conversations.get(conversationId);
			AsnChatEvent last = conversation.events.get(conversation.events.size() - 1);
			Directory.User sender = server.directory().userBySip(last.getU8sSenderURI());
			values.put("conversationid", conversation.id);
			values.put("conversationtype", String.valueOf(conversation.type));
			values.put("conversationname", conversation.name);
			values.put("convseqid", String.valueOf(last.getIConvSequenceID()));
			values.put("messagepreview", Objects.requireNonNullElse(last.getAsnChatMessage().getU8sMessage(), ""));
			values.put("senderdisplayname", sender.contact.getU8sDisplayName());
			values.put("sendersip", sender.sip());
			values.put("read", String.valueOf(Boolean.TRUE.equals(last.getAsnChatMessage().getBRead())));
		}
		return server.domain(SettingsService.class).push(login, "chatreadstatechanged", AsnAppsRegisterPushTypeFlags.ECHATMESSAGES.getValue(), values);
	}

	private List<Conversation> mine(Session session)
	{
		return conversations.values().stream().filter(conversation -> conversation.has(session.user.sip())).toList();
	}

	private Conversation member(Session session, String id) throws Operations.Failure
	{
		Conversation conversation = id == null ? null : conversations.get(id);
		if (conversation == null || !conversation.has(session.user.sip()))
		{
			throw new Operations.Failure(0, "no such conversation: " + id);
		}
		return conversation;
	}

	private Directory.User known(String uri) throws Operations.Failure
	{
		Directory.User user = server.directory().userBySip(uri);
		if (user == null)
		{
			throw new Operations.Failure(0, "no such user: " + uri);
		}
		return user;
	}

	/** The conversation named, or by the recipients: a new group chat, or the pair's one-to-one conversation (made if new). */
	private Conversation conversation(Session session, String id, List<String> recipients, boolean group) throws Operations.Failure
	{
		if (id != null && !id.isEmpty())
		{
			return member(session, id);
		}
		Set<String> parties = new LinkedHashSet<>(List.of(session.user.sip()));
		for (String uri : recipients == null ? List.<String>of() : recipients)
		{
			parties.add(known(uri).sip());
		}
		if (parties.size() < 2)
		{
			throw new Operations.Failure(0, "no recipients");
		}
		if (!group && parties.size() == 2)
		{
			for (Conversation pair : mine(session))
			{
				if (pair.type == AsnConversationType.ONE_TO_ONE.getValue() && parties.stream().allMatch(pair::has))
				{
					return pair;
				}
			}
		}
		// A group chat's first state event is appended by the caller once its name is set, which
		// is why it is skipped here.
		Conversation conversation = new Conversation(group || parties.size() > 2 ? AsnConversationType.MULTI_USER.getValue() : AsnConversationType.ONE_TO_ONE.getValue());
		conversation.parties.addAll(parties);
		conversations.put(conversation.id, conversation);
		if (!group)
		{
			append(session, conversation, state(conversation, null, null), null, null, conversation.parties);
		}
		return conversation;
	}

	private AsnChatEvent message(Session session, Conversation conversation, AsnChatEventMessage message, Integer replyTo, String crossReference) throws Operations.Failure
	{
		if (replyTo != null)
		{
			message.setAsnReplyToEvent(event(session, conversation, replyTo));
		}
		return append(session, conversation, null, message, crossReference, conversation.parties);
	}

	private AsnChatEvent event(Session session, Conversation conversation, Integer sequence) throws Operations.Failure
	{
		for (AsnChatEvent event : visible(session, conversation))
		{
			if (event.getIConvSequenceID().equals(sequence) && event.getAsnChatMessage() != null)
			{
				return event;
			}
		}
		throw new Operations.Failure(0, "no such message: " + sequence);
	}

	private AsnChatEvent append(Session session, Conversation conversation, AsnChatEventConversation state, AsnChatEventMessage message, String crossReference,
			Collection<String> told)
	{
		AsnChatEvent event = new AsnChatEvent();
		event.setU8sConversationID(conversation.id);
		// Sequence ids run 1, 2, 3… within each conversation, and the global id counts across all
		// conversations.
		event.setIConvSequenceID(conversation.events.size() + 1);
		event.setIGlobTransactionID(++globalTransaction);
		event.setU8sSenderURI(session.user.sip());
		event.setAsnCreateTime(UcServer.time(Instant.now()));
		event.setU8sEventCrossRefID(Objects.requireNonNullElse(crossReference, ""));
		event.setAsnChatMessage(message);
		Asn.with(event, "asnChatConversation", state);
		conversation.events.add(event);
		publish(event, sessions(told));
		return event;
	}

	private AsnChatEventConversation state(Conversation conversation, Integer modify, UTF8StringList modified)
	{
		return Asn.with(new AsnChatEventConversation(), "asnChatParties", parties(conversation.parties), "iConversationType", conversation.type,
				"u8sConversationName", conversation.name, "iChatUserlistModify", modify, "u8sUsersModified", modified);
	}

	private AsnChatParties parties(List<String> uris)
	{
		AsnChatParties parties = new AsnChatParties();
		for (String uri : uris)
		{
			AsnChatParty party = new AsnChatParty();
			party.setU8sContactURI(uri);
			Directory.User user = server.directory().userBySip(uri);
			parties.add(Asn.with(party, "u8sDisplayName", user != null ? user.contact.getU8sDisplayName() : uri));
		}
		return parties;
	}

	private static AsnChatEvent update(AsnChatEvent event, AsnChatEventMessage mark)
	{
		AsnChatEvent update = new AsnChatEvent();
		update.setU8sConversationID(event.getU8sConversationID());
		update.setIConvSequenceID(event.getIConvSequenceID());
		update.setIGlobTransactionID(event.getIGlobTransactionID());
		update.setAsnChatMessage(mark);
		return Asn.with(update, "bUpdate", true);
	}

	private List<AsnChatEvent> visible(Session session, Conversation conversation)
	{
		List<AsnChatEvent> events = new ArrayList<>(conversation.events);
		events.removeAll(deleted.getOrDefault(session.user, Set.of()));
		return events;
	}

	/** The subscribed sessions of these parties. */
	private List<Session> sessions(Collection<String> uris)
	{
		List<Session> found = new ArrayList<>();
		for (String uri : uris)
		{
			Directory.User user = server.directory().userBySip(uri);
			if (user != null)
			{
				server.sessionsOf(user).stream().filter(subscribed::contains).forEach(found::add);
			}
		}
		return found;
	}

	private void publish(AsnChatEvent event, List<Session> sessions)
	{
		sessions.forEach(session -> push(session, List.of(event)));
	}

	private static void push(Session session, List<AsnChatEvent> events)
	{
		push(session, events, true);
	}

	/** One asnChatEvent with these events; lastSegment is false for all but the last of a segmented push. */
	private static void push(Session session, List<AsnChatEvent> events, boolean lastSegment)
	{
		AsnChatEventOperation operation = new AsnChatEventOperation();
		AsnChatEventList list = operation.getAsnArgument().getAsnChatEventList();
		list.addAll(events);
		Asn.with(operation.getAsnArgument(), "bLastSegment", lastSegment);
		session.push(operation);
	}
}
