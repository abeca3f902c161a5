/*
 * Checks the ping push by running a local HTTP server that the app has to call. The handler
 * challenges any request without credentials, records authorized ones as header plus body, and the
 * test reads that record from a queue. The server is stopped in finally, so it does not outlive
 * the test.
 */
package com.evvenex.apps.android.procallmobileng.component.fcm;

import static org.junit.Assert.assertEquals;

import com.evvenex.apps.android.procallmobileng.AppUnderTest;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.SettingsService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class PingPushTest
{
	/** The server's ping push: the app calls the address in it with its body and credentials. */
	@Test
	public void pingPushCallsBack() throws Exception
	{
		final AppUnderTest app = new AppUnderTest();
		app.toBackground();
		// The queue holds one record, and the test thread blocks on it until the app's request
		// arrives.
		final BlockingQueue<String> pings = new ArrayBlockingQueue<>(1);
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		final HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		callback.createContext("/ping", exchange ->
		{
			final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A request without credentials gets 401 with a Basic challenge and is not recorded,
			// so only the retry that carries credentials fills the queue.
			if (authorization == null)
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ucserver\"");
			}
			else
			{
				pings.add(authorization + " " + body);
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(authorization == null ? 401 : 200, -1);
			exchange.close();
		});
		callback.start();
		try
		{
			// The ping payload gives the callback address, the request body and the credentials
			// the app must use.
			app.push.onMessageReceived(CallPushTest.message(app.server.server.domain(SettingsService.class).push("alice", "ping", 0,
					Map.of("url", "http://127.0.0.1:" + callback.getAddress().getPort() + "/ping", "body", "pong 42", "username", "ucserver", "password", "secret"))));
			// The expected header follows HTTP Basic: base64 of "username:password". poll returns
			// null after 20 seconds, which fails the comparison.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("ucserver:secret".getBytes(StandardCharsets.UTF_8)) + " pong 42", pings.poll(20, TimeUnit.SECONDS));
		}
		finally
		{
			callback.stop(0);
		}
	}
}
