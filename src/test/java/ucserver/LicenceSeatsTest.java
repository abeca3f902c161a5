package ucserver;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.LoginParameterStorage;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;

/** The server's licence: a user beyond its seats gets "no more users"; a seat is free again once its user logs out. */
@RunWith(RobolectricTestRunner.class)
public class LicenceSeatsTest
{
	private final UcServer server = UcServer.start(0);
	private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

	public LicenceSeatsTest() throws Exception
	{
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	private WebServiceConnector login(String user) throws Exception
	{
		WebserviceLoginParameters parameters = new WebserviceLoginParameters("http://127.0.0.1:" + server.getPort(), user, user + "-pw");
		WebServiceConnector connector = new WebServiceConnector(new LoginParameterStorage()
		{
			public WebserviceLoginParameters getWebserviceLoginParameters()
			{
				return parameters;
			}

			public void setWebserviceLoginParameters(WebserviceLoginParameters stored)
			{
			}

			public boolean getUserWasAlreadyLoggedInFlag()
			{
				return false;
			}

			public void setUserWasAlreadyLoggedInFlag(boolean flag)
			{
			}
		}, "device", user + "-device", "1.0");
		connector.addListener(new WebServiceConnectorListenerAdapter()
		{
			@Override
			public void logInFailed(WebServiceConnector.ConnectionError error, String message)
			{
				outcomes.add(user + " " + error);
			}

			@Override
			public void logInSucceeded(AsnContact myself, AsnNegotiateServerConnectionResult negotiated, AsnConfigSTUNandTURNList stunAndTurn, boolean newSession)
			{
				outcomes.add(user + " in");
			}

			@Override
			public void loggedOut(boolean clearCache)
			{
				outcomes.add(user + " out");
			}
		});
		connector.login(parameters);
		return connector;
	}

	@Test
	public void aUserBeyondTheSeatsIsRefusedUntilOneLogsOut() throws Exception
	{
		WebServiceConnector alice = login("alice");
		assertEquals("alice in", outcomes.poll(20, TimeUnit.SECONDS));
		login("bob");
		assertEquals("bob in", outcomes.poll(20, TimeUnit.SECONDS));
		login("carol");
		assertEquals("carol LICENSE_NOT_VALID", outcomes.poll(20, TimeUnit.SECONDS));
		alice.logout(false);
		assertEquals("alice out", outcomes.poll(20, TimeUnit.SECONDS));
		// the connector reports the logout before its destroysession request has arrived
		for (long end = System.currentTimeMillis() + 10_000; !server.sessionsOf(server.directory().user("alice")).isEmpty() && System.currentTimeMillis() < end; )
		{
			Thread.sleep(50);
		}
		login("carol");
		assertEquals("carol in", outcomes.poll(20, TimeUnit.SECONDS));
	}
}
