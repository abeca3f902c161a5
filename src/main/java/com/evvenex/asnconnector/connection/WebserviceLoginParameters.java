/*
 * Holds what one login needs and what the connector learns during it, as a serializable bean of
 * mostly nullable fields with plain getters and setters. Only the three-argument constructor
 * checks anything, and only strings containing "://", by building a URL from them. A bare host or
 * host:port passes unchecked, as does every value given to a setter.
 */
package com.evvenex.asnconnector.connection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * What a login needs: the server (URL, host or host:port; none for a lookup) or the UCConnect id,
 * user and password. serverUrlForCurrentSession is the web service URL the running login uses.
 */
public class WebserviceLoginParameters implements Serializable
{
	@Nullable
	private String serverUrl;
	@Nullable
	private String userName;
	@Nullable
	private String password;
	@Nullable
	private String ucconnectId;
	private boolean ucconnect;
	private boolean softphoneDevice;
	@Nullable
	private String controller;
	@Nullable
	private String serverUrlForCurrentSession;
	private boolean valid;
	private boolean discoveryRun;

	public WebserviceLoginParameters()
	{
	}

	/** Throws only for a URL with a scheme that is malformed; a bare host is completed at login. */
	public WebserviceLoginParameters(@Nullable String serverUrl, @Nullable String userName, @Nullable String password) throws MalformedURLException
	{
		if (serverUrl != null && serverUrl.contains("://"))
		{
			// The URL object is dropped; building it only makes the constructor throw
			// MalformedURLException, for example for an unknown scheme, before any field is set.
			new URL(serverUrl);
		}
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.password = password;
	}

	@Nullable
	public String getServerUrl()
	{
		return serverUrl;
	}

	/**
	 * Unlike the constructor, this stores the value without any check.
	 */
	public void setServerUrl(@Nullable String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	@Nullable
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(@Nullable String userName)
	{
		this.userName = userName;
	}

	@Nullable
	public String getPassword()
	{
		return password;
	}

	public void setPassword(@Nullable String password)
	{
		this.password = password;
	}

	@Nullable
	public String getUcconnectId()
	{
		return ucconnectId;
	}

	public void setUcconnectId(@Nullable String ucconnectId)
	{
		this.ucconnectId = ucconnectId;
	}

	public boolean isUcconnect()
	{
		return ucconnect;
	}

	public void setUcconnect(boolean ucconnect)
	{
		this.ucconnect = ucconnect;
	}

	public boolean isSoftphoneDevice()
	{
		return softphoneDevice;
	}

	public void setSoftphoneDevice(boolean softphoneDevice)
	{
		this.softphoneDevice = softphoneDevice;
	}

	@Nullable
	public String getController()
	{
		return controller;
	}

	public void setController(@Nullable String controller)
	{
		this.controller = controller;
	}

	@Nullable
	public String getServerUrlForCurrentSession()
	{
		return serverUrlForCurrentSession;
	}

	/**
	 * Can differ from serverUrl, since serverUrl may be a bare host that is completed at login.
	 */
	public void setServerUrlForCurrentSession(@Nullable String serverUrlForCurrentSession)
	{
		this.serverUrlForCurrentSession = serverUrlForCurrentSession;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public void setDiscoveryRun(boolean discoveryRun)
	{
		this.discoveryRun = discoveryRun;
	}
}
