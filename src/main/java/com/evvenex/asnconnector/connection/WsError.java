package com.evvenex.asnconnector.connection;

import javax.annotation.Nullable;

/** An error of the web service itself (no ASN error), as the server sends it or the connector finds it. */
public class WsError extends Exception
{
	@Nullable
	private String message;
	private int errorDetail;

	public void setMessage(@Nullable String message)
	{
		this.message = message;
	}

	@Override
	@Nullable
	public String getMessage()
	{
		return message;
	}

	public void setErrorDetail(int errorDetail)
	{
		this.errorDetail = errorDetail;
	}
}
