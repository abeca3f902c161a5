/*
 * Tests CTIManager's desk phone lines and calls against a ServerReplacement that runs a CtiService
 * domain. Each test builds the manager on a fresh connector, logs alice in, and waits for
 * didReceiveInitialData before it reads lines or acts on calls. Callbacks and subscribers report
 * through the happenings queue, which is polled with a twenty-second timeout, so an event that
 * never comes fails the assertion with null instead of hanging. The in-memory Lines store is
 * shared by every manager in a test, which is how a manager made after a logout finds what an
 * earlier one saved.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ucserver.CtiService;

/** The desk phone lines of CTIManager, made as ProcallApp makes it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CTIManagerTest
{
	/**
	 * The line id the tests look the desk line up by; the tests assert that its displayed number
	 * is "+49 30 5550-201".
	 */
	private static final String DESK = "tel:+49305550201";

	private ServerReplacement replacement;
	private CtiService cti;
	/**
	 * One store for all managers of a test, so a manager made after logout reads back the lines an
	 * earlier manager persisted.
	 */
	private final Lines persistence = new Lines();
	/**
	 * Collects strings and booleans from callbacks that run on other threads.
	 */
	private final BlockingQueue<Object> happenings = new LinkedBlockingQueue<>();

	@Before
	public void start() throws Exception
	{
		replacement = new ServerReplacement();
		// The server's CTI domain; tests place calls through it and inspect the Call objects it
		// returns.
		cti = replacement.server.domain(CtiService.class);
	}

	@After
	public void stop() throws Exception
	{
		replacement.stop();
	}

	/**
	 * The manager is made before the login, so it is already listening when the server's initial
	 * data comes; this returns only after the line data has arrived.
	 */
	private CTIManager loggedIn(WebServiceConnector connector) throws Exception
	{
		CTIManager manager = new CTIManager(connector, persistence);
		replacement.logIn(connector, "alice");
		until("the lines of the server", manager::didReceiveInitialData);
		return manager;
	}

	@Test
	public void theLinesLoadAndAreKeptAcrossANewLogin() throws Exception
	{
		WebServiceConnector connector = replacement.connector("d1");
		CTIManager manager = loggedIn(connector);
		assertEquals("+49 30 5550-201", manager.getLineWrapperById(DESK).getPhoneNumber());
		assertTrue(manager.getFirstSipLine().isSoftphone());
		// persistData writes through Lines.saveLines, which calls the handler at once, so "saved"
		// shows the write has finished before the logout.
		manager.persistData(result -> happenings.add("saved"));
		assertEquals("saved", happenings.poll(20, TimeUnit.SECONDS));
		connector.logout(false);

		WebServiceConnector again = replacement.connector("d1");
		// A second manager on the same store; it must load the saved lines before its connector
		// has logged in.
		CTIManager restarted = new CTIManager(again, persistence);
		restarted.addLineSubscriber(new EventListener<LineWrapper>(LineWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<LineWrapper> lines)
			{
				happenings.add(action + " " + lines.size());
			}
		});
		// The subscriber hears the two stored lines as ADDED before any login, so they can only
		// have come from the store.
		assertEquals("ADDED 2", happenings.poll(20, TimeUnit.SECONDS));
		replacement.logIn(again, "alice");
		until("the lines of the server", restarted::didReceiveInitialData);
		assertEquals(DESK, restarted.getDefaultLine().getLineId());
		// Every event left in the queue must also be "ADDED 2", so reloading from the server after
		// the new login reported no changed, removed or extra line.
		for (Object happening : happenings)
		{
			assertEquals("ADDED 2", happening);
		}
	}

	@Test
	public void aCallOnALineIsReportedToCallSubscribersWithItsState() throws Exception
	{
		CTIManager manager = loggedIn(replacement.connector("d1"));
		manager.addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class)
		{
			@Override
			public void onEvent(Action action, List<AsnCtiCallInformation> calls)
			{
				happenings.add(action + " " + calls.get(0).getStatus() + " " + calls.get(0).getU8sRemoteNumberSC());
			}
		});
		// Rings the desk line's number from the outside number; the subscriber should see the call
		// ADDED in the alerting state, carrying that remote number.
		cti.call("+44 20 7946 0301", "+49 30 5550-201");
		assertEquals("ADDED EALERTING +44 20 7946 0301", happenings.poll(20, TimeUnit.SECONDS));
		assertTrue(manager.getLineWrapperById(DESK).hasActiveCall());
	}

	@Test
	public void dialingDigitsAndRedirectingACallReachTheServerAndChangeTheCall() throws Exception
	{
		CTIManager manager = loggedIn(replacement.connector("d1"));
		CtiService.Call call = cti.call("+44 20 7946 0301", "+49 30 5550-201");
		until("the call on the line", () -> manager.getLineWrapperById(DESK).hasActiveCall());
		// The call the app would act on for this line.
		AsnCtiCallInformation information = manager.getLineWrapperById(DESK).getMostSignificantCall();

		// The call succeeded only when there is neither an exception nor an ASN error in the
		// answer, so the queue gets true or false.
		manager.dialDigits(information, "12#", (operation, e) -> happenings.add(e == null && operation.getAsnError() == null));
		assertEquals(true, happenings.poll(20, TimeUnit.SECONDS));
		// The digits the server received for the call, in order.
		assertEquals("12#", call.digits.toString());

		manager.redirectCall(information, "+49 30 5550-202", (operation, e) -> happenings.add(e == null && operation.getAsnError() == null));
		assertEquals(true, happenings.poll(20, TimeUnit.SECONDS));
		assertEquals("+49 30 5550-202", call.to);
		// Once redirected, the call must disappear from the desk line.
		until("the call left the line", () -> !manager.getLineWrapperById(DESK).hasActiveCall());
	}

	@Test
	public void aCallOfAnotherUsersLineCannotBeRedirected() throws Exception
	{
		CTIManager manager = loggedIn(replacement.connector("d1"));
		CtiService.Call call = cti.call("+44 20 7946 0301", "+49 30 5550-202");
		// The call rings the other number, so alice's manager holds no information for it; the
		// test builds one carrying only the connection id.
		AsnCtiCallInformation information = new AsnCtiCallInformation();
		information.setU8sConnectionID(call.id);
		manager.redirectCall(information, "+49 30 5550-201", (operation, e) -> happenings.add(e == null && operation.getAsnError() == null));
		// The server refuses the redirect: the callback reports false and the call's target stays
		// unchanged.
		assertEquals(false, happenings.poll(20, TimeUnit.SECONDS));
		assertEquals("+49 30 5550-202", call.to);
	}

	/** Keeps the lines in memory, as LineDBHelper keeps them for ProcallApp. */
	private static class Lines implements CTIManager.Persistence
	{
		/**
		 * Volatile so that a save made on one thread is seen by a later read on another; null
		 * until the first save.
		 */
		private volatile List<LineWrapper> lines;
		/**
		 * -1 until the first save; readLines hands it back through the Revision it is passed.
		 */
		private volatile int revisionNumber = -1;

		@Override
		public List<LineWrapper> readLines(AbstractManager.Revision revision)
		{
			revision.setRevisionNumber(revisionNumber);
			return lines;
		}

		@Override
		public void saveLines(List<LineWrapper> lines, AbstractManager.Revision revision, Callback<Void> finishHandler)
		{
			this.lines = lines;
			revisionNumber = revision.getRevisionNumber();
			// A save without a handler is allowed and simply finishes silently.
			if (finishHandler != null)
			{
				finishHandler.call(null);
			}
		}

		@Override
		public TreeSet<String> readCustomNumbers()
		{
			return new TreeSet<>();
		}

		@Override
		public void saveCustomNumbers(TreeSet<String> customNumbers, Callback<Void> finishHandler)
		{
			finishHandler.call(null);
		}

		@Override
		public String readDefaultLineId()
		{
			return null;
		}

		@Override
		public void saveDefaultLineId(String id)
		{
		}

		@Override
		public boolean hasLocalPhoneAccount()
		{
			return false;
		}

		@Override
		public void saveSoftphoneDevice(boolean isSoftphone)
		{
		}

		@Override
		public boolean readSoftphoneDevice()
		{
			return false;
		}

		@Override
		public void saveLineLabel(String lineId, String label)
		{
		}

		@Override
		public String readLineLabel(String lineId)
		{
			return "";
		}
	}
}
