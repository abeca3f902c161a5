package ucserver;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnDeleteJournalEntriesOperation;
import com.evvenex.asn.AsnJournalEntryChangedArgument;
import com.evvenex.asn.AsnJournalEntryChangedOperation;
import com.evvenex.asn.AsnJournalEntryListChangedOperation;
import com.evvenex.asn.AsnJournalSubscribeEventsOperation;
import com.evvenex.asn.AsnMarkAllJournalEntriesAsReadOperation;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnUpdateJournalReadFlagOperation;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;

/**
 * Server replacement (a stand-in for the real communication server): each user's call journal. Calls make the
 * entries (addCallEntries, for the A/V call signalling and tests): one for each party that is a user, with the other
 * party's address, name and contact; the caller's entry outbound and read, the callee's inbound and unread. Each
 * change raises the user's transaction id. asnJournalSubscribeEvents subscribes a session and sends it, as
 * asnJournalEntryListChanged, the whole journal (the newest iMaxEntries, oldest first, iFlags 1 = new) for a known
 * transaction id below 0, else what changed since (2 = update or add, 3 = delete). Afterwards one new or changed entry
 * goes to the subscribed sessions as asnJournalEntryChanged, deletions and changes of several entries as
 * asnJournalEntryListChanged. asnUpdateJournalReadFlag, asnMarkAllJournalEntriesAsRead, asnDeleteJournalEntries. push: an
 * entry's push.
 */
public class JournalService implements Domain
{
	private static final int NEW = 1;
	private static final int UPDATE = 2;
	private static final int DELETE = 3;

	private static class Entry
	{
		final AsnNetDatabaseJournal journal;
		int transaction;
		boolean deleted;

		Entry(AsnNetDatabaseJournal journal)
		{
			this.journal = journal;
		}
	}

	private UcServer server;
	/** Oldest first. */
	private final Map<Directory.User, List<Entry>> journals = new HashMap<>();
	private final Map<Directory.User, Integer> transactions = new HashMap<>();
	private final Set<Session> subscribed = new HashSet<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		operations.register(AsnJournalSubscribeEventsOperation::new, (session, argument) ->
		{
			if (Boolean.TRUE.equals(Asn.get(argument, "bReceiveJournalEvents")))
			{
				subscribed.add(session);
			}
			int known = Objects.requireNonNullElse(Asn.get(argument, "iLastKnownGlobTransactionID"), -1);
			List<Entry> sent = new ArrayList<>();
			for (Entry entry : entries(session.user))
			{
				if (known < 0 ? !entry.deleted : entry.transaction > known)
				{
					sent.add(entry);
				}
			}
			int max = Objects.requireNonNullElse(Asn.get(argument, "iMaxEntries"), sent.size());
			session.push(list(session.user, known < 0 ? sent.subList(Math.max(0, sent.size() - max), sent.size()) : sent, known < 0 ? NEW : UPDATE));
			return null;
		});
		operations.register(AsnUpdateJournalReadFlagOperation::new, (session, argument) ->
				setRead(session.user, Asn.get(argument, "u8sConnectionIDList"), Boolean.TRUE.equals(Asn.get(argument, "bReadFlag"))));
		operations.register(AsnMarkAllJournalEntriesAsReadOperation::new, (session, argument) -> setRead(session.user, null, true));
		operations.register(AsnDeleteJournalEntriesOperation::new, (session, argument) ->
		{
			List<Entry> deleted = matching(session.user, Asn.get(argument, "u8sConnectionIDList"));
			deleted.forEach(entry -> entry.deleted = true);
			publish(session.user, deleted, DELETE);
			return null;
		});
	}

	@Override
	public void sessionClosed(Session session)
	{
		subscribed.remove(session);
	}

	/** Journals a call between two parties (SIP addresses or phone numbers); the connection id is the call's. */
	public void addCallEntries(String connectionId, String from, String to, AsnNetDatabaseJournalCallType callType, Instant start, int durationSeconds)
	{
		synchronized (server)
		{
			addEntry(server.directory().userBySip(from), connectionId, to, true, callType, start, durationSeconds);
			addEntry(server.directory().userBySip(to), connectionId, from, false, callType, start, durationSeconds);
		}
	}

	/** The user's entries, newest first. */
	public List<AsnNetDatabaseJournal> journal(Directory.User user)
	{
		synchronized (server)
		{
			List<AsnNetDatabaseJournal> found = new ArrayList<>();
			entries(user).forEach(entry ->
			{
				if (!entry.deleted)
				{
					found.add(0, entry.journal);
				}
			});
			return found;
		}
	}

	private void addEntry(Directory.User user, String connectionId, String other, boolean outbound, AsnNetDatabaseJournalCallType callType, Instant start, int durationSeconds)
	{
		if (user == null)
		{
			return;
		}
		AsnOptionalParameters params = new AsnOptionalParameters();
		params.add(UcServer.param("CallType", callType.getValue()));
		Directory.User party = server.directory().userBySip(other);
		AsnNetDatabaseJournal journal = Asn.with(new AsnNetDatabaseJournal(), "u8sConnectionID", connectionId, "iOrigin", outbound ? 1 : 0,
				"iReadFlag", outbound ? 1 : 0, "stStartTime", UcServer.time(start), "iDurationTotal", durationSeconds, "u8sPhoneNumber", other,
				"u8sContactName", party != null ? party.contact.getU8sDisplayName() : "", "optionalParams", params);
		if (party != null)
		{
			Asn.with(journal, "u8sContactEntryID", party.contact.getU8sEntryID(), "u8sContactEntryDBID", party.contact.getU8sEntryIDDB(),
					"u8sContactEntryStoreID", party.contact.getU8sEntryIDStore());
		}
		Entry entry = new Entry(journal);
		entries(user).add(entry);
		publish(user, List.of(entry), NEW);
	}

	/** The push the user's registered device gets for the user's entry of this connection (SettingsService.push), null without one. */
	public Map<String, String> push(String login, String connectionId) throws GeneralSecurityException
	{
		Map<String, String> values = new HashMap<>();
		synchronized (server)
		{
			AsnNetDatabaseJournal entry = entries(server.directory().user(login)).stream().map(found -> found.journal)
					.filter(journal -> journal.getU8sConnectionID().equals(connectionId)).findFirst().orElseThrow();
			values.put("connectionid", connectionId);
			values.put("calltype", String.valueOf(AsnOptionalParamUtil.getParamValue("CallType", entry.getOptionalParams()).getIntegerdata()));
			values.put("callerdisplayname", entry.getU8sContactName());
			values.put("phonenumber", entry.getU8sPhoneNumber());
			values.put("read", String.valueOf(entry.getIReadFlag() == 1));
		}
		return server.domain(SettingsService.class).push(login, "journalreadstatechanged", AsnAppsRegisterPushTypeFlags.EJOURNALEVENTS.getValue(), values);
	}

	private List<Entry> entries(Directory.User user)
	{
		return journals.computeIfAbsent(user, key -> new ArrayList<>());
	}

	/** The entries not deleted with these connection ids (all for null). */
	private List<Entry> matching(Directory.User user, UTF8StringList connectionIds)
	{
		List<Entry> found = new ArrayList<>();
		for (Entry entry : entries(user))
		{
			if (!entry.deleted && (connectionIds == null || connectionIds.contains(entry.journal.getU8sConnectionID())))
			{
				found.add(entry);
			}
		}
		return found;
	}

	private Object setRead(Directory.User user, UTF8StringList connectionIds, boolean read)
	{
		List<Entry> changed = matching(user, connectionIds);
		changed.removeIf(entry -> entry.journal.getIReadFlag() == (read ? 1 : 0));
		changed.forEach(entry -> entry.journal.setIReadFlag(read ? 1 : 0));
		publish(user, changed, UPDATE);
		return null;
	}

	private void publish(Directory.User user, List<Entry> changed, int flags)
	{
		if (changed.isEmpty())
		{
			return;
		}
		int transaction = transactions.merge(user, 1, Integer::sum);
		changed.forEach(entry -> entry.transaction = transaction);
		AbstractAsnOperation<?, ?, ?> event;
		if (changed.size() == 1 && flags != DELETE)
		{
			AsnJournalEntryChangedOperation single = new AsnJournalEntryChangedOperation();
			Asn.with(single.getAsnArgument(), "iFlags", flags, "journalEntry", changed.get(0).journal);
			event = single;
		}
		else
		{
			event = list(user, changed, flags);
		}
		for (Session session : subscribed)
		{
			if (session.user == user)
			{
				session.push(event);
			}
		}
	}

	private AsnJournalEntryListChangedOperation list(Directory.User user, List<Entry> entries, int flags)
	{
		AsnJournalEntryListChangedOperation event = new AsnJournalEntryListChangedOperation();
		Asn.with(event.getAsnArgument(), "iLastTransactionID", transactions.getOrDefault(user, 0));
		for (Entry entry : entries)
		{
			event.getAsnArgument().getJournalEntryChangedList().add(Asn.with(new AsnJournalEntryChangedArgument(), "iFlags",
					entry.deleted ? DELETE : flags, "journalEntry", entry.journal));
		}
		return event;
	}
}
