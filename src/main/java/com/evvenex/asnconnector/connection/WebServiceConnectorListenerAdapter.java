/*
 * Implements every listener callback with an empty body, so a subclass overrides only the events
 * it needs and ignores the rest. The class holds no state, and an instance used unchanged reacts
 * to nothing.
 */
package com.evvenex.asnconnector.connection;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;

import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WebServiceConnectorListenerAdapter implements WebServiceConnectorListener
{
	/**
	 * Each override below deliberately does nothing; subclasses replace only the ones whose events
	 * they care about.
	 */
	@Override
	public void tryingToConnect()
	{
	}

	@Override
	public void logInFailed(@Nonnull WebServiceConnector.ConnectionError error, @Nonnull String message)
	{
	}

	@Override
	public void logInSucceeded(AsnContact myself, AsnNegotiateServerConnectionResult negotiateResult, @Nullable AsnConfigSTUNandTURNList iceCandidates, boolean audioConferencing)
	{
	}

	@Override
	public void connectionLost()
	{
	}

	@Override
	public void loggedOut(boolean successfully)
	{
	}

	@Override
	public void trafficOccured(TreeMap<String, WebServiceConnector.TrafficMetric> metrics)
	{
	}

	@Override
	public void requestStarted(AbstractAsnOperation<?, ?, ?> asnOperation)
	{
	}

	@Override
	public void requestFinished(AbstractAsnOperation<?, ?, ?> asnOperation, Exception e)
	{
	}

	@Override
	public void userWasLoggedInFlagChanged(boolean userIsStillLoggedInAndShouldReconnect)
	{
	}

}
