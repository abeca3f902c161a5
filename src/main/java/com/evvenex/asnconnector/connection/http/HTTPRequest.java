/*
 * Runs one HTTP POST: the URL, an optional UTF-8 body and the headers added beforehand go into an
 * HttpPost that the client executes. The status, body and headers are then copied into an
 * HTTPResponse before the response is closed. Clients built here use 30-second connect and socket
 * timeouts, one set of credentials for any auth scope, and SecureHTTPConnectionUtil.SSL_FACTORY
 * with browser-compatible host name checks. Each instance takes the next number of a shared
 * counter as its id, which toString shows.
 */
package com.evvenex.asnconnector.connection.http;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A POST of a JSON body with the stored headers, over a client that asks the user about untrusted certificates. */
public class HTTPRequest
{
	private static final int TIMEOUT_MS = 30000;
	/**
	 * Shared by all instances, so ids rise by one per request in the process; incrementAndGet
	 * makes the first id 1.
	 */
	private static final AtomicInteger requestCounter = new AtomicInteger();
	private final int id = requestCounter.incrementAndGet();
	@Nullable
	private final URL url;
	@Nullable
	private final String body;
	@Nonnull
	private final CloseableHttpClient httpClient;
	@Nonnull
	private final Map<String, String> headers = new LinkedHashMap<>();

	public HTTPRequest(@Nullable URL url, @Nullable String body, @Nonnull CloseableHttpClient httpClient)
	{
		this.url = url;
		this.body = body;
		this.httpClient = httpClient;
	}

	/**
	 * Builds a client of its own, whose credentials apply to any host, realm and scheme.
	 */
	public HTTPRequest(@Nonnull URL url, @Nullable String body, @Nullable String username, @Nullable String password)
	{
		this(url, body, createHttpClient(credentialsFor(username, password)));
	}

	@Nonnull
	public static CloseableHttpClient createHttpClient(@Nonnull CredentialsProvider credentialsProvider)
	{
		return createHttpClient(credentialsProvider, false);
	}

	@Nonnull
	public static CloseableHttpClient createHttpClient(@Nonnull CredentialsProvider credentialsProvider, boolean ordinaryPeriodicalTraffic)
	{
		return HttpClientBuilder.create()
				.setDefaultCredentialsProvider(credentialsProvider)
				.setSSLSocketFactory(new SSLConnectionSocketFactory(SecureHTTPConnectionUtil.SSL_FACTORY, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER))
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build())
				.build();
	}

	@Nonnull
	private static CredentialsProvider credentialsFor(@Nullable String username, @Nullable String password)
	{
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		return credentialsProvider;
	}

	public HTTPResponse execute() throws IOException
	{
		HttpPost post = new HttpPost(String.valueOf(url));
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			// setHeader replaces rather than adds, so each key is sent once.
			post.setHeader(header.getKey(), header.getValue());
		}
		// Without a body, the POST is sent with no entity.
		if (body != null)
		{
			post.setEntity(new StringEntity(body, "UTF-8"));
		}
		// try-with-resources closes the response, so the body is read into a string inside the
		// block.
		try (CloseableHttpResponse response = httpClient.execute(post))
		{
			HttpEntity entity = response.getEntity();
			return new HTTPResponse(response.getStatusLine().getStatusCode(), entity == null ? null : EntityUtils.toString(entity, "UTF-8"), response.getAllHeaders());
		}
	}

	/**
	 * Shuts the client, swallowing an IOException; with the first constructor the client comes
	 * from the caller, and this closes it for any other user too.
	 */
	public void close()
	{
		try
		{
			httpClient.close();
		}
		catch (IOException e)
		{
			// closing a client that failed leaves nothing to do
		}
	}

	public void addHeaderValue(@Nonnull String key, @Nonnull String value)
	{
		headers.put(key, value);
	}

	@Nullable
	public String getHeaderValue(@Nonnull String key)
	{
		return headers.get(key);
	}

	public int getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "#" + id + " POST " + url;
	}
}
