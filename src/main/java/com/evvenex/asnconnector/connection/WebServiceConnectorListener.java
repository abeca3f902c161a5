/*
 * Callback interface for connection events: connect attempts, login success or failure, lost
 * connection, logout, traffic metrics, the start and end of each ASN operation, and changes to
 * whether the user is still logged in and should reconnect.
 */
package com.evvenex.asnconnector.connection;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;

import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface WebServiceConnectorListener
{

	public void tryingToConnect();

	public void logInFailed(@Nonnull WebServiceConnector.ConnectionError error, @Nonnull String message);

	/**
	 * iceCandidates may be null; the other arguments carry the own contact, the negotiate result
	 * and the audio conferencing flag.
	 */
	public void logInSucceeded(AsnContact myself, AsnNegotiateServerConnectionResult negotiateResult, @Nullable AsnConfigSTUNandTURNList iceCandidates, boolean audioConferencing);

	public void connectionLost();

	public void loggedOut(boolean successfully);

	/**
	 * Metrics arrive in a TreeMap, so iterating them follows key order.
	 */
	public void trafficOccured(TreeMap<String, WebServiceConnector.TrafficMetric> metrics);

	public void requestStarted(AbstractAsnOperation<?, ?, ?> asnOperation);

	public void requestFinished(AbstractAsnOperation<?, ?, ?> asnOperation, Exception e);

	public void userWasLoggedInFlagChanged(boolean userIsStillLoggedInAndShouldReconnect);
}
