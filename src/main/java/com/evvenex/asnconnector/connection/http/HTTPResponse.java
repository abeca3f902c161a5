/*
 * Holds the status, body and headers of a finished exchange as final fields, so they stay readable
 * after the underlying response is closed. Header lookup ignores case and returns the first match,
 * or null if none.
 */
package com.evvenex.asnconnector.connection.http;

import cz.msebera.android.httpclient.Header;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HTTPResponse
{
	private final int status;
	@Nullable
	private final String body;
	@Nonnull
	private final Header[] headers;

	public HTTPResponse(int status, @Nullable String body, @Nonnull Header[] headers)
	{
		this.status = status;
		this.body = body;
		this.headers = headers;
	}

	public int getStatus()
	{
		return status;
	}

	@Nullable
	public String getBody()
	{
		return body;
	}

	@Nullable
	public String getHeaderValue(@Nonnull String name)
	{
		for (Header header : headers)
		{
			if (header.getName().equalsIgnoreCase(name))
			{
				return header.getValue();
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "HTTP " + status + " " + body;
	}
}
