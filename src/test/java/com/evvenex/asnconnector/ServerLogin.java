package com.evvenex.asnconnector;

import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.LoginParameterStorage;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ucserver.Asn;
import ucserver.UcServer;

/** Test helper: the server replacement, and connectors made as ProcallApp makes its one, logged in to it. */
public class ServerLogin
{
	public final UcServer server;

	public ServerLogin() throws Exception
	{
		server = UcServer.start(0);
		AsnConnectorFramwork.setTrustCertificateUserInteraction(certificate -> certificate.equals(server.getCertificate()));
	}

	public WebServiceConnector connector(String deviceId)
	{
		return new WebServiceConnector(new Storage(), "Test device", deviceId, "7.0.0");
	}

	/** Logs the user of the data file in and waits until the connector tells its listeners (the managers come after). */
	public void login(WebServiceConnector connector, String user) throws Exception
	{
		Semaphore succeeded = new Semaphore(0);
		WebServiceConnectorListenerAdapter listener = new WebServiceConnectorListenerAdapter()
		{
			@Override
			public void logInSucceeded(AsnContact own, AsnNegotiateServerConnectionResult negotiated, AsnConfigSTUNandTURNList iceServers, boolean newSession)
			{
				succeeded.release();
			}
		};
		connector.addListener(listener);
		connector.login(new WebserviceLoginParameters("http://127.0.0.1:" + server.getPort(), user, Asn.get(server.directory().user(user), "password")));
		assertTrue("login of " + user, succeeded.tryAcquire(20, TimeUnit.SECONDS));
		connector.removeListener(listener);
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	/** Waits up to 20 s for the condition. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private static class Storage implements LoginParameterStorage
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
