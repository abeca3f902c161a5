package com.evvenex.asnconnector;

import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.LoginParameterStorage;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ucserver.UcServer;

/** The server replacement on this machine, and connectors made as ProcallApp makes them that log its users in. */
public class ServerReplacement
{
	public final UcServer server;

	public ServerReplacement() throws Exception
	{
		server = UcServer.start(0);
		AsnConnectorFramwork.setTrustCertificateUserInteraction(certificate -> certificate.equals(server.getCertificate()));
	}

	public WebServiceConnector connector(String deviceId)
	{
		return new WebServiceConnector(new Storage(), "Test device", deviceId, "7.0.0");
	}

	/** Logs the user in (password: the login and "-pw", as in the data file) and waits until it succeeded. */
	public void logIn(WebServiceConnector connector, String user) throws Exception
	{
		CountDownLatch succeeded = new CountDownLatch(1);
		connector.addListener(new WebServiceConnectorListenerAdapter()
		{
			@Override
			public void logInSucceeded(AsnContact own, AsnNegotiateServerConnectionResult result, AsnConfigSTUNandTURNList iceServers, boolean newSession)
			{
				succeeded.countDown();
			}
		});
		connector.login(new WebserviceLoginParameters("http://127.0.0.1:" + server.getPort(), user, user + "-pw"));
		assertTrue(user + " logged in", succeeded.await(20, TimeUnit.SECONDS));
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	/** Waits up to 20 s for the condition. */
	public static void until(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Keeps the login parameters in memory, as Preferences keeps them for the app. */
	public static class Storage implements LoginParameterStorage
	{
		private WebserviceLoginParameters parameters = new WebserviceLoginParameters();
		private boolean loggedIn;

		@Override
		public WebserviceLoginParameters getWebserviceLoginParameters()
		{
			return parameters;
		}

		@Override
		public void setWebserviceLoginParameters(WebserviceLoginParameters parameters)
		{
			this.parameters = parameters;
		}

		@Override
		public boolean getUserWasAlreadyLoggedInFlag()
		{
			return loggedIn;
		}

		@Override
		public void setUserWasAlreadyLoggedInFlag(boolean flag)
		{
			loggedIn = flag;
		}
	}
}
