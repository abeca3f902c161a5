/*
 * Drives JournalManager against a ServerReplacement whose JournalService gets call entries added
 * directly, as if the calls had just happened. Each test then waits with until() for managers
 * logged in through loggedIn() to reflect those entries. Their persistence saves nothing and reads
 * null, so every journal entry the test sees reaches the manager from the server. unread()
 * subscribes to the unread count, and happenings collects whether each setRead or delete finished
 * without an error.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup;
import com.evvenex.procallclient.controller.JournalDateController;
import com.evvenex.procallclient.util.ObservableList;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ucserver.JournalService;

/** The call journal through JournalManager as ProcallApp creates it, logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class JournalManagerTest
{
	private static final String ALICE = "sip:alice@uc.example";
	private static final String BOB = "sip:bob@uc.example";
	private static final AsnNetDatabaseJournalCallType AUDIO = AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT;

	private ServerReplacement uc;
	private JournalService journals;
	/**
	 * Each completion callback adds true when no error came back; poll gives null after 20
	 * seconds, so a callback that never comes fails assertEquals(true, ...) instead of hanging the
	 * test.
	 */
	private final BlockingQueue<Object> happenings = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception
	{
		uc = new ServerReplacement();
		// The server side of the journal, used both to add entries and to read back what the
		// server holds after a client change.
		journals = uc.server.domain(JournalService.class);
	}

	@After
	public void stop() throws Exception
	{
		uc.stop();
	}

	private JournalManager loggedIn(String user) throws Exception
	{
		WebServiceConnector connector = uc.connector(user);
		// Reading gives null, so no stored journal is supplied to the manager.
		JournalManager manager = new JournalManager(connector, new JournalManager.Persistence()
		{
			@Override
			public void saveJournals(List<AsnNetDatabaseJournal> journals, AbstractManager.Revision revision, Callback<Void> callback)
			{
				// Completes the save at once with no value, as a Callback<Void> carries none.
				callback.call(null);
			}

			@Override
			public List<AsnNetDatabaseJournal> readJournals(AbstractManager.Revision revision)
			{
				return null;
			}
		});
		// The manager exists before the login; until then blocks until its initial data has
		// arrived, so each test starts from the server's journal.
		uc.logIn(connector, user);
		until("the journal of the server", manager::didReceiveInitialData);
		return manager;
	}

	private static AtomicInteger unread(JournalManager manager)
	{
		// -1 stands for "no event yet"; the tests wait for 1 or 2, so a count that never arrives
		// cannot pass.
		AtomicInteger count = new AtomicInteger(-1);
		manager.addUnreadJournalSubscriber(new EventListener<JournalManager.UnreadJournalCount>(JournalManager.UnreadJournalCount.class)
		{
			@Override
			public void onEvent(Action action, List<JournalManager.UnreadJournalCount> counts)
			{
				// Each event overwrites the value, so the counter holds the most recent count.
				count.set(counts.get(0).getCount());
			}
		});
		return count;
	}

	@Test
	public void aCallBetweenTwoUsersIsAtTheTopOfBothJournalsWithItsDirectionAndUnreadState() throws Exception
	{
		// Added before alice logs in, so c1 is part of her initial data: with c2 she has 2
		// entries, while bob has only c2, since c1 is not between him and alice.
		journals.addCallEntries("c1", ALICE, "+44 20 7946 0301", AUDIO, Instant.now().minusSeconds(1), 60);
		JournalManager alice = loggedIn("alice");
		ObservableList<JournalDateGroup> days = new ObservableList<>();
		new JournalDateController(alice, days);
		JournalManager bob = loggedIn("bob");
		// Subscribing before c2 is added means its arrival is counted.
		AtomicInteger bobsUnread = unread(bob);

		journals.addCallEntries("c2", ALICE, BOB, AUDIO, Instant.now(), 42);
		until("the call in both journals", () -> alice.getJournals().size() == 2 && bob.getJournals().size() == 1);
		// Entry 0 is c2, added at now, after c1 at now minus one second.
		AsnNetDatabaseJournal outbound = alice.getJournals().get(0);
		assertEquals("c2", outbound.getU8sConnectionID());
		assertFalse(JournalManager.inbound(outbound));
		// An outgoing call has read flag 1, so it does not count as unread.
		assertEquals(1, (int) outbound.getIReadFlag());
		until("the call first in its day", () -> days.size() == 1 && days.get(0).size() == 2 && days.get(0).get(0).getU8sConnectionID().equals("c2"));
		AsnNetDatabaseJournal inbound = bob.getJournals().get(0);
		assertEquals(ALICE, inbound.getU8sPhoneNumber());
		assertTrue(JournalManager.inbound(inbound));
		assertEquals(0, (int) inbound.getIReadFlag());
		// The single incoming, unread c2 gives bob a count of 1.
		until("bob's unread count", () -> bobsUnread.get() == 1);
	}

	@Test
	public void markingACallReadAndDeletingItReachTheServerAndTheOtherEntriesStay() throws Exception
	{
		// c1 reaches bob from outside, one second older than c2; both are unread, hence the wait
		// for 2.
		journals.addCallEntries("c1", "+44 20 7946 0301", BOB, AUDIO, Instant.now().minusSeconds(1), 60);
		JournalManager bob = loggedIn("bob");
		AtomicInteger unread = unread(bob);
		journals.addCallEntries("c2", ALICE, BOB, AUDIO, Instant.now(), 42);
		until("two unread calls", () -> unread.get() == 2);

		bob.setRead(true, (operation, e) -> happenings.add(e == null), bob.search("c2"));
		assertEquals(true, happenings.poll(20, TimeUnit.SECONDS));
		// Entry 0 here is c2, the one just marked read; after the delete, entry 0 is c1.
		assertEquals(1, (int) journals.journal(uc.server.directory().user("bob")).get(0).getIReadFlag());
		// The server change and the manager's own copy are checked separately: the count must drop
		// and the entry found by search must carry flag 1.
		until("one unread call", () -> unread.get() == 1 && bob.search("c2").getIReadFlag() == 1);

		bob.delete((operation, e) -> happenings.add(e == null), "c2");
		assertEquals(true, happenings.poll(20, TimeUnit.SECONDS));
		assertEquals("c1", journals.journal(uc.server.directory().user("bob")).get(0).getU8sConnectionID());
		until("only the other call left", () -> bob.getJournals().size() == 1 && bob.getJournals().get(0).getU8sConnectionID().equals("c1"));
		// c1 stays unread after c2 is removed, so the count remains 1.
		assertEquals(1, unread.get());
	}
}
