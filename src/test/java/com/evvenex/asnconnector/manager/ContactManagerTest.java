/*
 * Tests ContactManager's favourites, presence, lookups, challenges and persistence against a
 * ServerReplacement. loggedIn makes a manager, records every contact its subscriber hears in told,
 * and then logs the user in; tests wait on told, since presence arrives as events. The connector
 * field holds the connector made last. Store is an in-memory persistence whose saves each finish
 * on a thread of their own after a delay and count themselves; ChatUserApp also uses it.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asn.AsnClientContentGroupClusterList;
import com.evvenex.asn.AsnFindContactsOperation;
import com.evvenex.asn.AsnMyPresenceRightsChallengeOperation;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.Challenge;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper.PresenceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts and presence through ContactManager as ProcallApp creates it, logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest
{
	private static final String BOB = "sip:bob@uc.example";
	private static final String ALICE = "sip:alice@uc.example";

	private ServerReplacement uc;
	/**
	 * The connector made last; clearingTheCacheRemovesTheChallenge logs it out.
	 */
	private WebServiceConnector connector;
	/** The contacts each manager's events told of. */
	private final Map<ContactManager, List<ContactWrapper>> told = new HashMap<>();

	@Before
	public void start() throws Exception
	{
		uc = new ServerReplacement();
	}

	@After
	public void stop() throws Exception
	{
		uc.stop();
	}

	/** As ProcallApp: the manager is made on the connector before the user logs in. */
	private ContactManager loggedIn(String user, String device) throws Exception
	{
		connector = uc.connector(device);
		ContactManager manager = new ContactManager(connector, new Store(0));
		// Accumulates every reported contact, so an earlier state stays findable after a later one
		// arrives.
		List<ContactWrapper> contacts = new CopyOnWriteArrayList<>();
		told.put(manager, contacts);
		manager.addContactSubscriber(new EventListener<ContactWrapper>(ContactWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<ContactWrapper> changed)
			{
				contacts.addAll(changed);
			}
		});
		uc.logIn(connector, user);
		return manager;
	}

	private static ContactWrapper favourite(ContactManager manager, String sip)
	{
		// Favourites are looked for among the manager's persisted contacts.
		for (ContactWrapper contact : manager.getPersistedContacts())
		{
			if (sip.equals(contact.getSipUri()))
			{
				return contact;
			}
		}
		return null;
	}

	/** Waits until the manager told of the contact in this state. */
	private void awaitState(ContactManager manager, String sip, PresenceState state) throws Exception
	{
		// Matches if any event ever reported this contact in this state, not only the latest one.
		until(sip + " " + state, () -> told.get(manager).stream().anyMatch(contact -> sip.equals(contact.getSipUri()) && contact.getPresenceState() == state));
	}

	private static List<AsnNetDatabaseContact> search(ContactManager manager, String query) throws Exception
	{
		BlockingQueue<AsnFindContactsOperation> answers = new LinkedBlockingQueue<>();
		manager.searchContacts(query, 0, 0, (operation, e) -> answers.add(operation));
		// Takes the first answer within twenty seconds and returns its contact list.
		return answers.poll(20, TimeUnit.SECONDS).getAsnResult().getContactList();
	}

	@Test
	public void favouritesLoadWithTheirPresence() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		// Bob isn't logged in yet, so alice sees him offline.
		awaitState(alice, BOB, PresenceState.OFFLINE);
		assertTrue(alice.isContactInFavourites(favourite(alice, BOB).getContactId()));
	}

	@Test
	public void anotherUsersPresenceChangeArrives() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		awaitState(alice, BOB, PresenceState.OFFLINE);
		// Bob logs in on a device of his own; alice's manager must then report him available.
		loggedIn("bob", "d2");
		awaitState(alice, BOB, PresenceState.AVAILABLE);
	}

	@Test
	public void settingTheOwnAbsentStateReachesOtherUsers() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		ContactManager bob = loggedIn("bob", "d2");
		awaitState(bob, ALICE, PresenceState.AVAILABLE);
		alice.setMyAbsentState(AsnAbsentStateEnum.EABSENTSTATEBUSY.getValue(), (operation, e) -> assertNull(e));
		// Alice sets herself busy, and bob's manager must hear of the change.
		awaitState(bob, ALICE, PresenceState.BUSY);
	}

	@Test
	public void anAddedFavouriteIsKeptOnTheServerAndComesBackAfterANewLogin() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		awaitState(alice, BOB, PresenceState.OFFLINE);
		BlockingQueue<String> done = new LinkedBlockingQueue<>();
		// Adds the first search hit; the wait further down expects it to be carol.
		alice.addContactToFavorites(new ContactWrapper(search(alice, "Brandt").get(0)),
			(operation, e) -> done.add(e == null && operation.getAsnError() == null ? "stored" : "failed"));
		assertEquals("stored", done.poll(20, TimeUnit.SECONDS));
		// A new manager for the same user and device; Store reads no contacts, so carol can only
		// come back from the server.
		ContactManager again = loggedIn("alice", "d1");
		until("Carol in the favourites after the new login", () -> favourite(again, "sip:carol@uc.example") != null);
	}

	/** Of two addresses looked up, only the one the server doesn't know is kept as not found. */
	@Test
	public void onlyAnAddressTheServerDoesNotKnowIsKeptAsNotFound() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		awaitState(alice, BOB, PresenceState.OFFLINE);
		// Cleared so the waits below see only what the lookups report.
		told.get(alice).clear();
		alice.findContactsBySipOnServer(Collections.singletonList("sip:carol@uc.example"));
		until("Carol found", () -> told.get(alice).stream().anyMatch(contact -> "sip:carol@uc.example".equals(contact.getSipUri())));
		alice.findContactsBySipOnServer(Collections.singletonList("sip:nobody@uc.example"));
		until("nobody not found", () -> alice.contactRequestsResultedWithNotFound.contains("sip:nobody@uc.example"));
		// Exactly nobody's address is in the list, so carol, who was found, was not kept as not
		// found.
		assertEquals(Collections.singletonList("sip:nobody@uc.example"), alice.contactRequestsResultedWithNotFound);
	}

	/** Clearing the cache tells the challenge subscribers that the challenge is gone. */
	@Test
	public void clearingTheCacheRemovesTheChallenge() throws Exception
	{
		ContactManager alice = loggedIn("alice", "d1");
		BlockingQueue<Action> actions = new LinkedBlockingQueue<>();
		alice.addChallengeSubscriber(new EventListener<Challenge>(Challenge.class)
		{
			@Override
			public void onEvent(Action action, List<Challenge> challenges)
			{
				actions.add(action);
			}
		});
		AsnMyPresenceRightsChallengeOperation challenge = new AsnMyPresenceRightsChallengeOperation();
		// The server pushes a presence rights challenge from carol to alice.
		challenge.getAsnArgument().getContactsChallenging().add(uc.server.directory().user("carol").contact);
		uc.server.pushToUser(uc.server.directory().user("alice"), challenge);
		assertEquals(Action.ADDED, actions.poll(20, TimeUnit.SECONDS));
		connector.logout(true);
		Action action;
		// Skips CHANGED events and stops at the first other action, or at null after twenty
		// seconds without an event.
		do
		{
			action = actions.poll(20, TimeUnit.SECONDS);
		}
		while (action == Action.CHANGED);
		assertEquals(Action.REMOVED, action);
	}

	/** The persisting worker hears "done" only once the store has saved everything. */
	@Test
	public void persistingReportsDoneAfterTheStoreSaved() throws Exception
	{
		// Each save finishes 300 ms later, on a thread of its own.
		Store store = new Store(300);
		ContactManager manager = new ContactManager(uc.connector("d1"), store);
		BlockingQueue<Integer> savedWhenDone = new LinkedBlockingQueue<>();
		manager.persistData(nothing -> savedWhenDone.add(store.saved.get()));
		// The three saving methods each call save once; the done handler has to see all three
		// counted, whereas an early report would show 0, 1 or 2.
		assertEquals(Integer.valueOf(3), savedWhenDone.poll(20, TimeUnit.SECONDS));
	}

	/** An empty store in memory; its saves finish after the given delay on a thread of their own. */
	public static class Store implements ContactManager.Persistence
	{
		/**
		 * Package-private so tests can read how many saves have finished.
		 */
		final AtomicInteger saved = new AtomicInteger();
		private final long delay;

		public Store(long delay)
		{
			this.delay = delay;
		}

		private void save(Callback<Void> callback)
		{
			// Each save runs on a new thread, so callbacks arrive concurrently and later than the
			// call.
			new Thread(() -> {
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
					// An interrupted save neither counts nor calls back.
					return;
				}
				saved.incrementAndGet();
				// Counted before the callback, so anything the callback reads already includes
				// this save.
				callback.call(null);
			}).start();
		}

		@Override
		public List<ContactWrapper> readContacts(AbstractManager.Revision revision)
		{
			return new ArrayList<>();
		}

		@Override
		public AsnClientContentGroupClusterList readGroupCluster(AbstractManager.Revision revision)
		{
			return null;
		}

		@Override
		public ContactWrapper readOwnContact()
		{
			return null;
		}

		@Override
		public void saveOwnContact(ContactWrapper ownContact, Callback<Void> callback)
		{
			save(callback);
		}

		@Override
		public void saveStaticRights(int staticRights)
		{
		}

		@Override
		public int readStaticRights()
		{
			return -1;
		}

		@Override
		public void saveContacts(List<ContactWrapper> contacts, AbstractManager.Revision revision, Callback<Void> callback)
		{
			save(callback);
		}

		@Override
		public void saveGroupCluster(AsnClientContentGroupClusterList groupCluster, AbstractManager.Revision revision, Callback<Void> callback)
		{
			save(callback);
		}
	}
}
