/*
 * Exercises WebServiceConnector against a new server replacement for each test, under Robolectric
 * so the connector's main-looper timers can be advanced by hand. Each connector built by
 * connector() puts login success, login failure, connection loss and logout into one blocking
 * queue, and tests' own callbacks add their results there too. Most tests assert on what next()
 * takes from it in order. System properties steer server discovery and the controller address;
 * stopServer clears them so they don't carry over into later tests.
 */
package com.evvenex.asnconnector.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnGetBinaryTransferSettingsOperation;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asn.AsnUpdatePresenceArgument;
import com.evvenex.asn.AsnUpdatePresenceOperation;
import com.evvenex.asnconnector.AsnConnectorFramwork;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ucserver.Asn;
import ucserver.Directory;
import ucserver.UcServer;

/** The connector as the app creates it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceConnectorTest
{
	private UcServer server;
	private String address;
	/**
	 * Holds the own AsnContact on login success, text for the other events, and whatever tests'
	 * callbacks add.
	 */
	private final BlockingQueue<Object> happenings = new LinkedBlockingQueue<>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server take a free port.
		server = UcServer.start(0);
		address = "http://127.0.0.1:" + server.getPort();
		// Only this server's own certificate is accepted.
		AsnConnectorFramwork.setTrustCertificateUserInteraction(certificate -> certificate.equals(server.getCertificate()));
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
		System.clearProperty("asnconnector.discovery.address");
		System.clearProperty("asnconnector.discovery.port");
		System.clearProperty("asnconnector.controller");
	}

	@Test
	public void loginByAddressUserAndPasswordGivesTheOwnContact() throws Exception
	{
		assertEquals("sip:alice@uc.example", login(connector("d1"), parameters(address, "alice", "alice-pw")).getU8sContactId());
	}

	@Test
	public void loginFindsTheServerByUdpBroadcast() throws Exception
	{
		// With no server URL, discovery is sent to loopback at the server's own port, so this
		// server answers it.
		System.setProperty("asnconnector.discovery.address", "127.0.0.1");
		System.setProperty("asnconnector.discovery.port", String.valueOf(server.getPort()));
		assertEquals("sip:bob@uc.example", login(connector("d1"), parameters(null, "bob", "bob-pw")).getU8sContactId());
	}

	@Test
	public void loginThroughTheUCConnectController() throws Exception
	{
		// The controller is reached on the server's secure port, and the login names the server by
		// the directory's ucsid.
		System.setProperty("asnconnector.controller", "127.0.0.1:" + server.getSecurePort());
		WebserviceLoginParameters parameters = parameters(null, "alice", "alice-pw");
		parameters.setUcconnect(true);
		parameters.setUcconnectId(server.directory().ucsid);
		assertEquals("sip:alice@uc.example", login(connector("d1"), parameters).getU8sContactId());
	}

	@Test
	public void anOperationGetsItsResult() throws Exception
	{
		WebServiceConnector connector = connector("d1");
		login(connector, parameters(address, "alice", "alice-pw"));
		connector.execute(new AsnGetBinaryTransferSettingsOperation(), (operation, e) -> happenings.add(operation.getAsnResult().getIStorageMBytes()));
		// The result's storage size is expected to be 100.
		assertEquals(100, next());
	}

	@Test
	public void anEventPushedOverTheWebSocketReachesItsListener() throws Exception
	{
		WebServiceConnector connector = connector("d1");
		connector.addSubscriber(new EventListener<AsnUpdatePresenceOperation>(AsnUpdatePresenceOperation.class)
		{
			@Override
			public void onEvent(Action action, List<AsnUpdatePresenceOperation> operations)
			{
				happenings.add(operations.get(0).getAsnArgument().getPresence().getIPresenceState());
			}
		});
		login(connector, parameters(address, "alice", "alice-pw"));
		AsnPresence presence = new AsnPresence();
		// The state value only has to come back unchanged after the push.
		presence.setIPresenceState(3);
		AsnUpdatePresenceOperation event = new AsnUpdatePresenceOperation();
		event.setAsnArgument(Asn.with(new AsnUpdatePresenceArgument(), "presence", presence));
		// The server pushes the event to alice's session, which reaches the subscriber over the
		// WebSocket.
		server.pushToUser(server.directory().user("alice"), event);
		assertEquals(3, next());
	}

	@Test
	public void aWrongPasswordEndsInTheCredentialsError() throws Exception
	{
		connector("d1").login(parameters(address, "alice", "wrong"));
		// Failures reach the queue as the error name, a space and the message.
		assertEquals("AUTH IDS_ERROR_LOGIN_INVALID_CREDENTIALS", next());
	}

	@Test
	public void aUserBeyondTheLicenceSeatsIsRefused() throws Exception
	{
		login(connector("d1"), parameters(address, "alice", "alice-pw"));
		login(connector("d2"), parameters(address, "bob", "bob-pw"));
		// Two logins succeed and the third user is refused.
		connector("d3").login(parameters(address, "carol", "carol-pw"));
		assertEquals("LICENSE_NOT_VALID IDS_NOMOREUSERS", next());
	}

	@Test
	public void logoutEndsTheSession() throws Exception
	{
		WebServiceConnector connector = connector("d1");
		login(connector, parameters(address, "alice", "alice-pw"));
		Directory.User alice = server.directory().user("alice");
		connector.logout(true);
		assertEquals("loggedOut", next());
		// Polls up to 100 times 100 ms, about 10 s, for the server to drop alice's session.
		for (int i = 0; i < 100 && !server.sessionsOf(alice).isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(server.sessionsOf(alice).isEmpty());
		assertFalse(connector.isConnected());
	}

	@Test
	public void aLockedAccountIsReportedAsLocked() throws Exception
	{
		// A separate HTTP server on a free loopback port answers every request with status 400 and
		// an error body.
		HttpServer locking = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		locking.createContext("/", exchange ->
		{
			byte[] body = "{\"error\":{\"iErrorDetail\":11,\"u8sErrorString\":\"locked\"}}".getBytes();
			exchange.sendResponseHeaders(400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		locking.start();
		connector("d1").login(parameters("http://127.0.0.1:" + locking.getAddress().getPort(), "alice", "alice-pw"));
		// The connector must report that body as a locked account.
		assertEquals("AUTH IDS_ACCOUNTPASSWORDLOCKED", next());
		locking.stop(0);
	}

	@Test
	public void aRefusedWebSocketHandshakeLeadsToANewLoginAtTheNextWatchdogRound() throws Exception
	{
		WebServiceConnector connector = connector("d1");
		login(connector, parameters(address, "alice", "alice-pw"));
		// A second connector with the same device id logs in; the queue then holds its own contact
		// and the first connector's loss, in either order.
		connector("d1").login(parameters(address, "alice", "alice-pw"));
		// the server ends the session the device had, and closes its WebSocket
		assertTrue(Arrays.asList(next(), next()).contains("connectionLost"));
		// Advancing the main looper by 10 s lets the watchdog run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// the watchdog's new WebSocket with the old session is refused: the session is dropped
		assertEquals(Arrays.asList("connectionLost", "connectionLost"), Arrays.asList(next(), next()));
		// The pause gives the new login's network work time before the looper is advanced again.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Object happening;
		// Any further losses are skipped until the new login's own contact arrives.
		do
		{
			happening = next();
		}
		while ("connectionLost".equals(happening));
		assertTrue(happening instanceof AsnContact);
	}

	@Test
	public void theCallbackFormOfAnOperationKeepsTheErrorForItsOperation() throws Exception
	{
		WebServiceConnector connector = connector("d1");
		AsnGetBinaryTransferSettingsOperation operation = new AsnGetBinaryTransferSettingsOperation();
		// Without a login the server can't be reached, and the callback reads the error kept for
		// its operation.
		connector.executeInParallel(operation, result -> happenings.add(connector.getLastErrorString(result)));
		assertEquals("IDS_SERVERUNREACHABLE", next());
		// An operation that never ran has an empty error, so errors are kept per operation.
		assertEquals("", connector.getLastErrorString(new AsnGetBinaryTransferSettingsOperation()));
	}

	private WebServiceConnector connector(String deviceId)
	{
		// Built like ServerReplacement.connector, plus the listener that feeds the queue.
		WebServiceConnector connector = new WebServiceConnector(new ServerReplacement.Storage(), "Test device", deviceId, "7.0.0");
		connector.addListener(new WebServiceConnectorListenerAdapter()
		{
			@Override
			public void logInSucceeded(AsnContact own, AsnNegotiateServerConnectionResult negotiateResult, AsnConfigSTUNandTURNList iceServers, boolean newSession)
			{
				happenings.add(own);
			}

			@Override
			public void logInFailed(WebServiceConnector.ConnectionError error, String message)
			{
				happenings.add(error + " " + message);
			}

			@Override
			public void connectionLost()
			{
				happenings.add("connectionLost");
			}

			@Override
			public void loggedOut(boolean clearCache)
			{
				happenings.add("loggedOut");
			}
		});
		return connector;
	}

	private static WebserviceLoginParameters parameters(String serverUrl, String user, String password) throws Exception
	{
		return new WebserviceLoginParameters(serverUrl, user, password);
	}

	private AsnContact login(WebServiceConnector connector, WebserviceLoginParameters parameters) throws Exception
	{
		connector.login(parameters);
		Object result = next();
		// On failure the message shows what arrived instead, such as the error text.
		assertTrue(String.valueOf(result), result instanceof AsnContact);
		return (AsnContact) result;
	}

	private Object next() throws InterruptedException
	{
		// Gives null after 20 s without an event, so the caller's assertion fails instead of
		// hanging.
		return happenings.poll(20, TimeUnit.SECONDS);
	}
}
