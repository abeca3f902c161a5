/*
 * Builds the HTTP requests a client sends to the web service, sharing one credentials provider and
 * the login parameters across all of them. createLoginRequest returns a composite request whose
 * execute first resolves the session server URL, then posts a combined negotiate-and-logon JSON
 * payload to that URL's createsession endpoint. It resolves the URL either by asking a controller
 * for a redirect or by normalising the configured server URL. createRequest builds later requests
 * against the same session URL, so a login request must have run first. Every request passes
 * through prepare, which sets common headers and replaces the stored endpoint identifier with a
 * fresh random UUID.
 */
package com.evvenex.asnconnector.connection;

import com.evvenex.asn.AsnAttachToContactOptions;
import com.evvenex.asn.AsnAuthenticationChoice;
import com.evvenex.asn.AsnLogonArgument;
import com.evvenex.asn.AsnNegotiateServerConnectionArgument;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asnconnector.connection.http.HTTPRequest;
import com.evvenex.asnconnector.connection.http.HTTPResponse;
import com.evvenex.asnconnector.util.PerformanceMeasurement;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.NTCredentials;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFactory
{
	/**
	 * Sent as the client protocol version in the negotiate argument of every login payload.
	 */
	public static int SERVER_INTERFACE_VERSION = 61;

	@Nonnull
	private static Logger LOG = LoggerFactory.getLogger(WebServiceConnector.class);

	@Nonnull
	private static Gson gson = GsonFactory.create();

	/**
	 * UUID sent as X-EPID; prepare overwrites it for every request built, so it is null until the
	 * first request and afterwards holds the most recent request's value.
	 */
	@Nullable
	private String xEpidUUID;

	@Nonnull
	private CredentialsProvider credsProvider;
	@Nonnull
	private WebserviceLoginParameters loginParameters;


	/**
	 * Registers two credentials for any host and port: username and password for ordinary schemes,
	 * and NT credentials with no workstation or domain for the ntlm scheme. A null username
	 * becomes the empty string.
	 */
	public RequestFactory(@Nonnull WebserviceLoginParameters loginParameters)
	{
		String username = "";
		if (loginParameters.getUserName() != null)
		{
			username = loginParameters.getUserName();
		}

		credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(username, loginParameters.getPassword()));
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "ntlm"),
				new NTCredentials(username, loginParameters.getPassword(), null, null));

		this.loginParameters = loginParameters;
	}

	/**
	 * The returned request has no URL or body of its own. Its two inner requests are created
	 * inside execute, and toString, getHeaderValue and close delegate to them.
	 */
	@Nonnull
	public HTTPRequest createLoginRequest(@Nonnull final String deviceName, @Nonnull final String uniqueDeviceID, @Nonnull final String appVersion) throws Exception
	{
		HTTPRequest req = new HTTPRequest(null, null, HTTPRequest.createHttpClient(credsProvider))
		{
			HTTPRequest createSessionRequest;
			HTTPRequest ucControllerRequest;

			@Override
			public String toString()
			{
				// Prefers the createsession request once it exists, since it is created after the
				// controller request and is the latest step.
				if (createSessionRequest != null)
				{
					return createSessionRequest.toString();
				}
				else if (ucControllerRequest != null)
				{
					return ucControllerRequest.toString();
				}
				else
				{
					return super.toString();
				}
			}

			@Override
			public void close()
			{
				// Closes both inner requests, because a ucconnect login creates a controller
				// request as well as the createsession request.
				if (createSessionRequest != null)
				{
					createSessionRequest.close();
				}
				if (ucControllerRequest != null)
				{
					ucControllerRequest.close();
				}
				super.close();
			}

			@Override
			@Nullable
			public String getHeaderValue(@Nonnull String key)
			{
				if (createSessionRequest != null)
				{
					return createSessionRequest.getHeaderValue(key);
				}
				else if (ucControllerRequest != null)
				{
					return ucControllerRequest.getHeaderValue(key);
				}
				else
				{
					// Before execute has built any inner request there are no headers to report.
					return null;
				}
			}

			@Override
			public HTTPResponse execute() throws IOException
			{
				// Clears the session URL first so that a value from an earlier login never
				// survives a lookup that finds no redirect.
				loginParameters.setServerUrlForCurrentSession(null);

				if (loginParameters.isUcconnect())
				{
					// ask the controller for the responsible web service
					String url = System.getProperty("asnconnector.controller", "uccontroller.example");
					if (loginParameters.getController() != null)
					{
						url = loginParameters.getController();
					}
					url = "https://" + url + "/controller/client/ucws";
					ucControllerRequest = new HTTPRequest(new URL(url), null, HTTPRequest.createHttpClient(credsProvider));
					ucControllerRequest.addHeaderValue("X-UCSID", loginParameters.getUcconnectId() == null ? "" : loginParameters.getUcconnectId());
					prepare(ucControllerRequest);

					LOG.debug("Starting request for fetching the responsible UCConnect WebService from the UCController" + ucControllerRequest.toString());

					PerformanceMeasurement requestDuration = new PerformanceMeasurement(true, null);
					HTTPResponse response = ucControllerRequest.execute();
					requestDuration.stop();

					LOG.debug("Completed request #" + ucControllerRequest.getId() + " in " + requestDuration.getDurationMS() + "ms "
							+ " with response: " + (response != null ? response.toString() : null));

					// Only a 2xx status with a non-null body counts as success. Any other
					// response, a body that is not valid JSON, or JSON that is not an object
					// throws UCConnectUnavailableException.
					if (response != null && response.getStatus() >= HttpStatus.SC_OK && response.getStatus() < HttpStatus.SC_MULTIPLE_CHOICES && response.getBody() != null)
					{
						JsonParser parser = new JsonParser();
						JsonElement parsed;
						try
						{
							parsed = parser.parse(response.getBody());
						}
						catch (JsonParseException e)
						{
							throw new UCConnectUnavailableException();
						}
						JsonObject obj = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
						if (obj != null)
						{
							JsonElement redirect = obj.get("redirect");
							// A JSON object without a redirect member leaves the session URL null
							// rather than throwing.
							if (redirect != null)
							{
								String serverUrlForCurrentSession = redirect.getAsString();
								loginParameters.setServerUrlForCurrentSession(serverUrlForCurrentSession);
							}
						}
						else
						{
							throw new UCConnectUnavailableException();
						}
					}
					else
					{
						throw new UCConnectUnavailableException();
					}
				}
				else
				{
					if (!StringUtils.isNullOrEmpty(loginParameters.getServerUrl()))
					{
						if (!loginParameters.getServerUrl().startsWith("http"))
						{
							loginParameters.setServerUrl("https://" + loginParameters.getServerUrl());
						}

						if (!loginParameters.getServerUrl().endsWith("/ws/client") &&
								loginParameters.getServerUrl().length() > 6 && !loginParameters.getServerUrl().substring(6).contains(":"))
						{
							if (loginParameters.getServerUrl().startsWith("http:"))
							{
								loginParameters.setServerUrl(loginParameters.getServerUrl() + ":7224");
							}
							else
							{
								loginParameters.setServerUrl(loginParameters.getServerUrl() + ":7225");
							}
						}
					}
					loginParameters.setServerUrlForCurrentSession(loginParameters.getServerUrl());
				}

				// Both paths end here, so a non-null session URL always ends in /ws/client, which
				// createsession and createRequest then extend with their operation.
				if (loginParameters.getServerUrlForCurrentSession() != null && !loginParameters.getServerUrlForCurrentSession().endsWith("/ws/client"))
				{
					loginParameters.setServerUrlForCurrentSession(loginParameters.getServerUrlForCurrentSession() + "/ws/client");
				}

				// The same device name and id parameter objects go into both the negotiate and the
				// logon lists. The softphone flag, 1 or 0, goes only to negotiate, and the app id
				// goes only to logon.
				AsnOptionalParam name = new AsnOptionalParam();
				name.setKey("ClientDeviceName");
				AsnOptionalParamChoice nameChoice = new AsnOptionalParamChoice();
				nameChoice.setStringdata(deviceName);
				name.setValue(nameChoice);

				AsnOptionalParam id = new AsnOptionalParam();
				id.setKey("ClientDeviceId");
				AsnOptionalParamChoice idChoice = new AsnOptionalParamChoice();
				idChoice.setStringdata(uniqueDeviceID);
				id.setValue(idChoice);

				AsnOptionalParam softphone = new AsnOptionalParam();
				softphone.setKey("SoftphoneClient");
				AsnOptionalParamChoice softphoneChoice = new AsnOptionalParamChoice();
				softphoneChoice.setIntegerdata(loginParameters.isSoftphoneDevice() ? 1 : 0);
				softphone.setValue(softphoneChoice);

				AsnOptionalParameters networkOptionalParameters = new AsnOptionalParameters();
				networkOptionalParameters.add(name);
				networkOptionalParameters.add(id);
				networkOptionalParameters.add(softphone);

				AsnNegotiateServerConnectionArgument negotiateServerConnectionArgument = new AsnNegotiateServerConnectionArgument();
				negotiateServerConnectionArgument.setIClientProtocolVersion(SERVER_INTERFACE_VERSION);
				negotiateServerConnectionArgument.setOptionalParams(networkOptionalParameters);

				AsnOptionalParameters logonOptionalParameters = new AsnOptionalParameters();
				logonOptionalParameters.add(name);
				logonOptionalParameters.add(id);

				AsnOptionalParam appId = new AsnOptionalParam();
				appId.setKey("CtiClientAppID");
				AsnOptionalParamChoice appIdChoice = new AsnOptionalParamChoice();
				appIdChoice.setIntegerdata(7);
				appId.setValue(appIdChoice);

				logonOptionalParameters.add(appId);

				AsnLogonArgument logonArgument = new AsnLogonArgument();
				logonArgument.setU8sVersion(appVersion);
				logonArgument.setIAttachToContact(AsnAttachToContactOptions.EATTACHONLYMINIMUM.getValue());
				logonArgument.setU8sClientComputerName(deviceName);
				logonArgument.setAuthentication(new AsnAuthenticationChoice());
				logonArgument.setOptionalParams(logonOptionalParameters);


				// The payload is a JSON object with negotiate and logon members; the shared Gson
				// instance serialises each one separately, and the results are joined as text.
				@SuppressWarnings("GsonStringToJsonCall") String
				payload = "{" +
						"\"negotiate\": " + gson.toJson(negotiateServerConnectionArgument) +
						", \"logon\": " + gson.toJson(logonArgument) +
						" }";

				// X-UCSID is "local" for a direct server. For a ucconnect login it is the
				// ucconnect id, or the empty string when none is set; createRequest repeats this
				// rule.
				String device = "local";
				if (loginParameters.isUcconnect())
				{
					device = "";
					if (loginParameters.getUcconnectId() != null)
					{
						device = loginParameters.getUcconnectId();
					}
				}

				// Built only after the session URL is resolved above, because its URL depends on
				// it; it gets its own HTTP client from the shared credentials provider.
				createSessionRequest = new HTTPRequest(new URL(loginParameters.getServerUrlForCurrentSession() + "/createsession"), payload, HTTPRequest.createHttpClient(credsProvider));
				createSessionRequest.addHeaderValue("X-UCSID", device);
				prepare(createSessionRequest);

				LOG.debug("Starting the 'createsession' request " + createSessionRequest.toString());

				PerformanceMeasurement requestDuration = new PerformanceMeasurement(true, null);
				HTTPResponse response = createSessionRequest.execute();
				requestDuration.stop();

				LOG.debug("Completed request #" + createSessionRequest.getId() + " in " + requestDuration.getDurationMS() + "ms "
						+ " with response: " + (response != null ? response.toString() : null));
				// The response is returned without checking its status, leaving interpretation to
				// the caller.
				return response;
			}


		};
		return req;
	}


	/**
	 * A null body is sent as the empty string. The URL is the current session URL plus the
	 * operation name, so a login must have set that URL first. The session id header is added only
	 * when one is given.
	 */
	@Nonnull
	public HTTPRequest createRequest(String sessionID, String operation, @Nullable String body, @Nonnull CloseableHttpClient httpClient) throws MalformedURLException
	{
		if (body == null)
		{
			body = "";
		}

		HTTPRequest r = new HTTPRequest(new URL(loginParameters.getServerUrlForCurrentSession() + "/" + operation), body, httpClient);
		prepare(r);

		String device = "local";
		if (loginParameters.isUcconnect())
		{
			device = "";
			if (loginParameters.getUcconnectId() != null)
			{
				device = loginParameters.getUcconnectId();
			}
		}

		r.addHeaderValue("X-UCSID", device);
		if (sessionID != null)
		{
			r.addHeaderValue("X-UCSESSIONID", sessionID);
		}
		// prepare has just refreshed xEpidUUID, so this header carries the same value that prepare
		// added.
		if (xEpidUUID != null)
		{
			r.addHeaderValue("X-EPID", xEpidUUID);
		}


		return r;
	}

	/**
	 * Clients built here use the credentials provider set up in the constructor.
	 */
	@Nonnull
	public CloseableHttpClient createHttpClient()
	{
		return HTTPRequest.createHttpClient(credsProvider);
	}

	@Nonnull
	public CloseableHttpClient createHttpClient(boolean ordinaryPeriodicalTraffic)
	{
		return HTTPRequest.createHttpClient(credsProvider, ordinaryPeriodicalTraffic);
	}

	/**
	 * Called on every request this class builds; each call generates a new UUID and stores it in
	 * xEpidUUID, replacing the previous one.
	 */
	private void prepare(@Nonnull HTTPRequest r)
	{
		r.addHeaderValue("Accept-Encoding", "deflate, gzip");
		r.addHeaderValue("Content-Type", "application/json; charset=utf-8");
		r.addHeaderValue("Connection", "keep-alive"); // using persistent connection
		xEpidUUID = UUID.randomUUID().toString();
		r.addHeaderValue("X-EPID", xEpidUUID);
	}

	/**
	 * As an IOException, it leaves the login request through the IOException declared by execute.
	 */
	static class UCConnectUnavailableException extends IOException
	{
	}
}
