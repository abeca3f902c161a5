/*
 * Keeps one client session with a web service alive and carries requests and server events over
 * it. Login sends a "createsession" HTTP request, which returns a session ID, the user's own
 * contact and negotiation data; a WebSocket is then opened with that session ID to receive
 * server-pushed operations, while outgoing operations go out as HTTP requests. Nearly all state
 * changes run as tasks on networkQueue, every listener callback runs on notificationQueue, and
 * HTTP calls run on a serial queue or a thread pool before their results are posted back to
 * networkQueue. A 10-second watchdog on an Android Handler restarts the WebSocket or the whole
 * login, and per-operation traffic totals are kept in trafficMap.
 */
package com.evvenex.asnconnector.connection;

import android.os.Handler;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnLogonError;
import com.evvenex.asn.AsnLogonErrorEnum;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asn.AsnSystemTime;
import com.evvenex.asnconnector.connection.http.HTTPRequest;
import com.evvenex.asnconnector.connection.http.HTTPResponse;
import com.evvenex.asnconnector.connection.http.SecureHTTPConnectionUtil;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.event.EventSubscriptionCenter;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.EnumFactory;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.PerformanceMeasurement;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.gson.GsonFactory;
import com.evvenex.asnconnector.util.reflection.CloneUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.minidns.hla.DnssecResolverApi;
import org.minidns.hla.SrvResolverResult;
import org.minidns.record.SRV;
import org.minidns.util.SrvUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebServiceConnector extends WebSocketAdapter {
    /**
     * Serves two purposes: it is the WebSocket connect timeout, and it is the watchdog's limit
     * both for a socket setup that never completed and for a stretch with no traffic. 60 * 1000 =
     * 60000 ms, so a socket silent for a full minute is rebuilt.
     */
    private static final int WEBSOCKET_CONNECTION_TIMEOUT = 60 * 1000;
    /**
     * The library pings every 5000 ms, and each ping or pong refreshes lastTrafficDate, so an idle
     * but healthy socket never reaches the 60-second silence limit the watchdog checks.
     */
    private static final int PING_INTERVAL_MS = 5000;
    @Nonnull
    static final Logger LOG = LoggerFactory.getLogger(WebServiceConnector.class);
    /**
     * Capacity given to each of the three SerialExecutionQueues. When offer returns false, callers
     * react in different ways: they log, throw a RuntimeException, or report the operation as
     * finished with an error.
     */
    private static final int QUEUE_MAX_SIZE = 500;
    /*
     * Allgemeine Abfolge:
     * login() [app]        connectToWebserviceRunnable() [queue]
     *   logout [app]         logoutRunnable() [queue]
     * */
    @Nonnull
    private final SerialExecutionQueue networkQueue = new SerialExecutionQueue(QUEUE_MAX_SIZE, "Queue for network in WS-Connector");
    /**
     * Listener callbacks are posted here rather than on networkQueue. Every access to
     * connectorListeners in this class happens inside a task on this queue, so the plain ArrayList
     * is not touched from two queues at once.
     */
    @Nonnull
    private final SerialExecutionQueue notificationQueue = new SerialExecutionQueue(QUEUE_MAX_SIZE, "EventQueue for messaging in WS-Connector");
    /**
     * Built on networkQueue; onTextMessage hands each deserialised server operation to it as
     * Action.ADDED, and addSubscriber registers listeners under a random UUID.
     */
    @Nonnull
    private final EventSubscriptionCenter eventSubscriptionCenter = new EventSubscriptionCenter(networkQueue);
    @Nonnull
    private final List<WebServiceConnectorListener> connectorListeners = new ArrayList<>();
    /**
     * Non-parallel operation requests are offered here and run one at a time; parallel ones go to
     * the cached thread pool below. Both hand their result back through handleOperationResponse.
     */
    @Nonnull
    private SerialExecutionQueue httpSerialExecutionQueue = new SerialExecutionQueue(QUEUE_MAX_SIZE, "HTTP Execution Queue");
    @Nonnull
    private ExecutorService httpParallelExecutionQueue = Executors.newCachedThreadPool();
    /**
     * Taken by setLoginParameters (write) and getLoginParameters (read) so that a caller cloning
     * the parameters never sees them halfway through being replaced together with requestFactory.
     */
    @Nonnull
    private final ReentrantReadWriteLock loginParametersLock = new ReentrantReadWriteLock();
    private static final String PROTOCOLL = "_tcp";
    private static final String SERVICE_NAME = "_ctiwebserver";
    /**
     * Socket timeout in ms applied to each UDP receive during broadcast discovery, so each wait
     * for one more answer is bounded by 3 s.
     */
    private static final int SERVER_DISCOVERY_TIMEOUT = 3000;
    /**
     * SRV targets ending in "." plus this suffix are read as a cloud ID, not as a host to connect
     * to directly; see setTargetHostOrID.
     */
    private static final String UCCONNECT_DOMAIN = "controller.cloudlink.example";
    /**
     * Persists the login parameters and the logged-in flag; the constructor restores both from it,
     * and setLoginParameters writes back on every change.
     */
    @Nonnull
    private final LoginParameterStorage loginParameterStorage;
    /**
     * A single shared instance, so networkQueue.remove can find a pending login by identity and
     * connectToWebservice can move it to the end of the queue instead of queuing duplicates.
     */
    @Nonnull
    final Runnable connectToWebserviceRunnable = () -> connectToWebserviceRunnable();
    /**
     * Comes from the X-UCSESSIONID response header. While it is null, the watchdog starts a full
     * login instead of only rebuilding the socket, and isConnected reports false.
     */
    @Nullable
    private String sessionId;
    /**
     * Assigned in onConnected once the handshake succeeds, so it stays null while a connect is in
     * progress; disconnectFromSocket, logout and the watchdog clear it.
     */
    @Nullable
    private WebSocket websocket;
    /**
     * Non-null from the start of createsession until fireLoginSucceeded, fireLoginFailed,
     * markWebSocketAsBroken or logout clears it. While it is set, connectToWebserviceRunnable
     * ignores further login attempts.
     */
    @Nullable
    private HTTPRequest loginRequest;
    /**
     * The own contact parsed from the createsession body. onConnected reports login success only
     * when this is set, and addListener replays it to late listeners.
     */
    @Nullable
    private AsnContact contact;
    @Nullable
    private AsnNegotiateServerConnectionResult negotiationResult;
    @Nullable
    private AsnConfigSTUNandTURNList stunTurnConfig;
    @Nullable
    private WebserviceLoginParameters loginParameters;
    /**
     * Rebuilt from the parameters in each setLoginParameters call. While it is null,
     * connectToWebserviceRunnable returns at once and execute fails every operation with a
     * RuntimeException.
     */
    @Nullable
    private RequestFactory requestFactory;
    /**
     * Created lazily by execute for serial requests, and closed and nulled by closeHttpSessions
     * after an IOException or at the end of logout; the next request then builds a fresh client.
     */
    @Nullable
    private CloseableHttpClient httpClientForSerialAsn1Request;
    @Nullable
    private CloseableHttpClient httpClientForParallelAsn1Request;
    /**
     * Mirrored into loginParameterStorage. It gates the watchdog, resumeIfUserWasLoggedIn and the
     * WaitingForReconnect state, and it is cleared on logout with clearCache and on
     * credential-type login errors.
     */
    private boolean userWasAlreadyLoggedInFlag = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this connector, so
     * watchdog ticks fire on that thread and then hop onto networkQueue.
     */
    @Nonnull
    private Handler connectionWatchdogHandler = new Handler();
    /**
     * Non-null while a watchdog is scheduled. Nulling it in stopConnectionWatchdog makes any tick
     * already queued return without rescheduling.
     */
    @Nullable
    private Runnable connectionWatchdogRunnable = null;
    /**
     * Refreshed by any WebSocket frame, text message, ping, pong or operation response. The
     * watchdog rebuilds the socket once this is 60 s old.
     */
    @Nullable
    private Date lastTrafficDate;
    /**
     * Set when connectToSocket starts and nulled by markWebSocketAsBroken. The watchdog treats
     * null as a socket that needs rebuilding.
     */
    @Nullable
    private Date lastWebSocketSetupStartDate;
    /**
     * Incremented each time the watchdog rebuilds only the socket. Once it exceeds 2, that is
     * after three rebuilds, the next tick drops the session and logs in again. A successful
     * createsession resets it to 0.
     */
    private int webSocketErrorCounter = 0;
    @Nonnull
    final Runnable logoutRunnable = () -> logoutRunnable();
    /**
     * Set by the first onConnected after a clearing logout and kept across reconnects;
     * logoutRunnable clears it only when clearCache is set.
     */
    @Nullable
    private Date loginDate;

    @Nullable
    public AsnContact getOwnContact() {
        return contact;
    }

    /**
     * Prefers the "ucsid" string from the negotiation result. When that is absent, it falls back
     * to the cloud ID in the login parameters, which can be null even for a non-cloud server, and
     * returns null before any parameters are set.
     */
    @Nullable
    public String getServerID() {
        if (negotiationResult != null) {
            if (negotiationResult.getOptionalParams() != null) {
                for (AsnOptionalParam optionalParam : negotiationResult.getOptionalParams()) {
                    if (optionalParam.getKey().equals("ucsid")) {
                        if (optionalParam.getValue().getStringdata() != null) {
                            return optionalParam.getValue().getStringdata();
                        }
                    }
                }
            }
        }
        if (loginParameters != null) {
            return loginParameters.getUcconnectId();
        } else {
            return null;
        }
    }

    /**
     * Looks up the "serverVersion" optional parameter of the last negotiation result; returns null
     * before the first successful createsession or when the server did not send it.
     */
    @Nullable
    public String getServerVersion() {
        if (negotiationResult != null) {
            AsnOptionalParamChoice param = AsnOptionalParamUtil.getParamValue("serverVersion", negotiationResult.getOptionalParams());
            if (param != null) {
                return param.getStringdata();
            }
        }
        return null;
    }

    public boolean isUCConnectEnabled() {
        if (loginParameters != null) {
            return loginParameters.isUcconnect();
        } else {
            return false;
        }
    }

    @Nonnull
    public String getUniqueDeviceID() {
        return uniqueDeviceID;
    }

    @Nullable
    public AsnNegotiateServerConnectionResult getNegotiationResult() {
        return negotiationResult;
    }

    private boolean discoveryUCServerByDns() {
        if (loginParameters == null) return false;

        String domainName = getDomainName();
        if (!StringUtils.isNullOrEmpty(domainName)) {
            final String recordName = "_ctiwebserver._tcp." + domainName;
            return setTargetHostOrID(recordName);
        }

        return false;
    }

    @Nullable
    private String getDomainName() {
        if (loginParameters != null &&
                loginParameters.getUserName() != null) {
            String[] val = loginParameters.getUserName().split("@");
            if (val.length > 1 && val[1].contains(".")) return val[1];
        }
        return null;
    }

    /**
     * Resolves the SRV record through the DNSSEC-validating resolver. An answer without
     * authenticated data is logged but still used. After SrvUtil orders the records, the first one
     * decides between cloud mode and a direct host, and the choice is written into
     * loginParameters. It returns false on lookup failure or an empty answer.
     */
    private boolean setTargetHostOrID(@Nonnull String recordName) {
        final SrvResolverResult result;
        try {
            result = DnssecResolverApi.INSTANCE.resolveSrv(recordName);
        } catch (IOException e) {
            LOG.info("Could not find any DNS record for " + recordName);
            return false;
        }
        if (!result.isAuthenticData()) {
            LOG.warn("DNS response for record " + recordName + " was not secured with DNSSEC.");
        }
        final List<SRV> rrs = SrvUtil.sortSrvRecords(result.getAnswers());
        if (!rrs.isEmpty() && loginParameters != null) {
            SRV rr = rrs.get(0);
            int port = rr.port;
            String host = rr.target.toString();
            if (host.endsWith("." + UCCONNECT_DOMAIN)) {
                // Cuts the suffix and its leading dot, e.g. target
                // "abc.controller.cloudlink.example" leaves the cloud ID "abc".
                host = host.substring(0, host.indexOf(UCCONNECT_DOMAIN) - 1);
                loginParameters.setUcconnectId(host);
                loginParameters.setUcconnect(true);
            } else {
                // For a direct host, the port is appended without a scheme, e.g. target
                // "pbx.corp.example" with port 7224 gives server URL "pbx.corp.example:7224".
                host += ":" + port;
                loginParameters.setServerUrl(host);
                loginParameters.setUcconnect(false);
            }
            return true;
        }
        return false;
    }

    @Nonnull
    private String deviceName = "";
    @Nonnull
    private String uniqueDeviceID = "";
    @Nonnull
    private String deviceVersion = "";

    /**
     * Reads the persisted logged-in flag first, then routes the stored parameters through
     * setLoginParameters. That builds requestFactory right away and writes the parameters back to
     * storage.
     */
    public WebServiceConnector(@Nonnull LoginParameterStorage loginParameterStorage,
                               @Nonnull String deviceName,
                               @Nonnull String uniqueDeviceID,
                               @Nonnull String deviceVersion) {
        this.loginParameterStorage = loginParameterStorage;
        this.userWasAlreadyLoggedInFlag = loginParameterStorage.getUserWasAlreadyLoggedInFlag();
        this.deviceName = deviceName;
        this.uniqueDeviceID = uniqueDeviceID;
        this.deviceVersion = deviceVersion;
        setLoginParameters(loginParameterStorage.getWebserviceLoginParameters());
    }

    /**
     * Once a serial or parallel request fails with an IOException, it is stored here and every
     * later execute task fails with it, without sending, until a new login attempt or onConnected
     * resets it to null.
     */
    @Nullable
    private IOException lastOperationIOException = null;
    // Wrapper for login request for queue


    public void login(@Nonnull final WebserviceLoginParameters loginParameters) {
        // isConnecting is set on the caller's thread so that isConnecting() already reports true
        // before networkQueue gets to run the login.
        isConnecting = true;
        networkQueue.offer(() -> connectToWebservice(loginParameters));
    }

    /**
     * Package-level access to the shared instance, so other code can compare or remove exactly the
     * object that connectToWebservice queues.
     */
    @Nonnull
    final Runnable getConnectToWebserviceRunnable() {
        return connectToWebserviceRunnable;
    }

    private void connectToWebserviceRunnable() {
        // When other tasks are still waiting and no logout is queued, it re-queues itself behind
        // them through connectToWebservice and returns, so pending work finishes before the login
        // starts; a queued logout instead lets the login proceed now.
        LOG.warn("connectToWebserviceRunnable");
        if (networkQueue.size() > 0 && !networkQueue.contains(logoutRunnable)) {
            if (loginParameters != null) {
                LOG.warn("Wait to finalize pending events and send login request to the end of queue (since there is no pending logout request)");
                connectToWebservice(loginParameters);
            } else {
                LOG.warn("WebserviceConnector::connectToWebserviceRunnable: no loginparameters set -> loginparameters == null");
            }
            return;
        }
        // Without parameters or a request factory there is nothing to log in with. With them, an
        // in-flight createsession or an open socket with a session makes the attempt a no-op.
        if (loginParameters != null && requestFactory != null) {
            if (loginRequest != null) {
                // Ignore if a login is ongoing
                LOG.warn("Is already trying to connect - ignore");
                return;
            }

            if (isConnected()) {
                // Double safety. If connection is established no login
                LOG.warn("Is already connected - ignore");
                return;
            }
        }
        else
        {
            return;
        }

        try {
            // Server data is missing when a direct-mode login has no server URL or a cloud-mode
            // login has no cloud ID. Broadcast discovery then writes its result into the same
            // parameter object, DNS SRV is the fallback, and either result is persisted.
            if ((!loginParameters.isUcconnect() && StringUtils.isNullOrEmpty(loginParameters.getServerUrl())) || (loginParameters.isUcconnect() && StringUtils.isNullOrEmpty(loginParameters.getUcconnectId()))) {
                // No server information set? Lookup.
                @Nullable WebserviceLoginParameters params = discoverUCServerByUDPBroadcast(loginParameters, SERVER_DISCOVERY_TIMEOUT);
                if (params == null) {
                    if (!discoveryUCServerByDns()) {
                        fireLoginFailed(ConnectionError.AUTO_SERVER_LOOKUP_FAILED, localizeString("IDS_SERVER_LOOKUP_FAILED"));
                        return;
                    }
                }
                loginParameterStorage.setWebserviceLoginParameters(loginParameters);
            }
            loginRequest = requestFactory.createLoginRequest(deviceName, uniqueDeviceID, deviceVersion);
            LOG.debug("Starting 'createsession' request " + loginRequest.toString());
            fireTryingConnect();
            // A new login clears the stored operation failure, so operations queued from now on
            // are sent again instead of being discarded.
            lastOperationIOException = null;
            HTTPResponse response;
            PerformanceMeasurement measurement = new PerformanceMeasurement(true, null);
            // An IOException from execute is turned into a null response, which
            // handleCreateSessionResponse reports as SERVERUNREACHABLE. The request is closed in
            // every case.
            try {
                response = loginRequest.execute();
            } catch (IOException e) {
                LOG.error("HTTP request failed " + e.getMessage(), e);
                response = null;
            } finally {
                loginRequest.close();
            }
            measurement.stop();

            LOG.debug("Completed 'createsession' - request #" + loginRequest.getId() + " in " + measurement.getDurationMS() + "ms  with response: " + ((response != null) ? response.toString() : null));
            final HTTPResponse finalResponse = response;
            // Traffic for createsession is counted as the body's character count under the key
            // "createSession"; a response without a body is logged and only triggers the traffic
            // notification.
            networkQueue.run(() -> {
                if (finalResponse != null) {
                    try {
                        if (finalResponse.getBody() == null) {
                            throw new Exception("No body in response: " + finalResponse.toString() + " with loginRequest: " + loginRequest.toString());
                        }
                        // add metric of login operation.
                        addTraffic("createSession", finalResponse.getBody().length());
                    } catch (Exception e) {
                        LOG.info("Response was empty therefore no traffic metered.");
                    } finally {
                        fireTrafficOccurred();
                    }
                }
            });
            handleCreateSessionResponse(response);
        } catch (SSLHandshakeException e) {
            LOG.error(e.toString());
            // A handshake failure whose cause message starts with "Certificate not trusted" is
            // reported as CERTIFICATE_MISTRUST with a localized warning; any other handshake
            // failure is reported as UNKNOWN with the raw message.
            if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith("Certificate not trusted")) {
                fireLoginFailed(ConnectionError.CERTIFICATE_MISTRUST, localizeString("IDS_WARNING_INVALID_SERVER_CERTIFICATE"));
            } else {
                fireLoginFailed(ConnectionError.UNKNOWN, StringUtils.getNonnull(e.getMessage()));
            }
        } catch (SSLPeerUnverifiedException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.CERTIFICATE_MISTRUST, localizeString("IDS_WARNING_INVALID_SERVER_CERTIFICATE"));
        } catch (MalformedURLException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.CONFIGURATION, localizeString("IDS_ERROR_LOGIN_INVALID_HOST"));
        } catch (ConnectException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.NETWORK, localizeString("IDS_ERROR_LOGIN_NO_CONNECTION"));
        } catch (SocketTimeoutException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.TRAFFIC, localizeString("IDS_SERVERUNREACHABLE"));
        } catch (RequestFactory.UCConnectUnavailableException | UnknownHostException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
        } catch (IOException e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_ERROR_LOGIN_NO_CONNECTION"));
        } catch (Exception e) {
            LOG.error("Failed to login because of general exception", e);
            fireLoginFailed(ConnectionError.UNKNOWN, StringUtils.getNonnull(e.getMessage()));
        }
        // Reached after the attempt, whether it succeeded or threw, so a logged-in user keeps a
        // watchdog that retries failed logins; it does nothing unless the logged-in flag is set.
        setupConnectionWatchdogIfRequired();
    }

    /**
     * Status 2xx and 403 with a body go down the session path. A body there without "ownContact"
     * is passed to parseError, which returns or throws a WsError that the outer catch reports. Any
     * other status with a body goes down the logon-error path, and a missing response or body
     * means SERVERUNREACHABLE.
     */
    private void handleCreateSessionResponse(@Nullable HTTPResponse response) {
        try {
            if (response != null && response.getBody() != null && ((response.getStatus() >= 200 && response.getStatus() < 300) || response.getStatus() == 403)) {
                try {
                    JsonElement jsonElement = new JsonParser().parse(response.getBody());
                    if (jsonElement.isJsonObject()) {
                        JsonObject body = jsonElement.getAsJsonObject();
                        JsonElement negotiateResultElement = body.get("negotiateResult");
                        if (negotiateResultElement != null) {
                            negotiationResult = gson.fromJson(negotiateResultElement.toString(), AsnNegotiateServerConnectionResult.class);
                        }
                        // The delta is local time minus server time, e.g. local 12:00:05.000
                        // against server 12:00:00.000 gives 5000 ms. It is stored globally in
                        // AsnDateUtil and set back to 0 when the server sends no time.
                        long timeDeltaToServer = 0;
                        if (negotiationResult != null) {
                            AsnSystemTime serverTime = negotiationResult.getStServerTime();
                            if (serverTime != null) {
                                Date date = AsnDateUtil.getDate(serverTime);
                                timeDeltaToServer = new Date().getTime() - date.getTime();
                                String timeString = DateUtils.MILLISECOUND_SECOND_MINUTE_HOUR_FORMATTER.format(date);
                                LOG.info("Received server time: " + timeString + " - Delta: " + timeDeltaToServer + "ms");
                            }
                        }
                        AsnDateUtil.timeDeltaToServer = timeDeltaToServer;
                        JsonElement ownContactElement = body.get("ownContact");
                        if (ownContactElement != null) {
                            contact = gson.fromJson(ownContactElement.toString(), AsnContact.class);
                            if (contact != null) {
                                int stunAndTurnServerListCount = 0;
                                JsonElement listConfigSTUNandTURNElement = body.get("listConfigSTUNandTURN");
                                if (listConfigSTUNandTURNElement != null) {
                                    stunTurnConfig = gson.fromJson(listConfigSTUNandTURNElement.toString(), AsnConfigSTUNandTURNList.class);
                                    stunAndTurnServerListCount = stunTurnConfig.size();
                                }

                                boolean newSessionReceived = false;
                                // A session counts as new when the header value differs from the
                                // current sessionId, which includes the first login, where
                                // sessionId is still null.
                                String newSessionId = response.getHeaderValue("X-UCSESSIONID");
                                if (newSessionId != null) {
                                    newSessionReceived = !newSessionId.equals(sessionId);
                                    sessionId = newSessionId;
                                }
                                setUserWasAlreadyLoggedIn(true);
                                setupConnectionWatchdogIfRequired();
                                webSocketErrorCounter = 0;

                                // A new session, or a missing or closed socket, needs a fresh
                                // WebSocket, and success is then reported from onConnected. An
                                // unchanged session on an open socket reports success right away.
                                if (newSessionReceived || websocket == null || !websocket.isOpen()) {
                                    connectToSocket();
                                } else {
                                    fireLoginSucceeded(contact);
                                }
                                boolean ucConnectEnabled = loginParameters != null && loginParameters.isUcconnect();
                                ErrorReportUtil.sendMessage((ucConnectEnabled ? "UCConnect: " : "OnPremise: ") + "User Login", ErrorReportUtil.Level.INFO,
                                        new ErrorReportUtil.Extra("ucConnectEnabled", ucConnectEnabled),
                                        new ErrorReportUtil.Extra("serverID", getServerID(), true),
                                        new ErrorReportUtil.Extra("uniqueDeviceID", uniqueDeviceID, true),
                                        new ErrorReportUtil.Extra("stunTurnConfigCount", stunAndTurnServerListCount, true));
                            } else {
                                LOG.warn("WebserviceConnector: contact == null -> can not fireLogin");
                            }
                        } else {
                            String msg = parseError(response.getBody(), null).getU8sErrorString();
                            LOG.error(msg);
                            fireLoginFailed(ConnectionError.UNKNOWN, msg);
                        }
                    } else {
                        String msg = "Invalid createSession response body: " + jsonElement.toString();
                        LOG.error(msg);
                        fireLoginFailed(ConnectionError.UNKNOWN, msg);
                    }
                } catch (JsonSyntaxException e) {
                    LOG.error("Failed to createSession response as JSON", e);
                    fireLoginFailed(ConnectionError.UNKNOWN, "Failed to createSession response as JSON " + e.getMessage());
                }
            } else if (response != null && response.getBody() != null) {
                try {
                    JsonElement jsonElement = new JsonParser().parse(response.getBody());
                    if (jsonElement.isJsonObject()) {
                        JsonObject body = jsonElement.getAsJsonObject();
                        if (body.has("error")) {
                            JsonElement errorElement = body.get("error");
                            if (errorElement != null && errorElement.isJsonObject()) {
                                AsnLogonError logonError = gson.fromJson(errorElement.toString(), AsnLogonError.class);
                                if (logonError != null) {
                                    // Error detail 119 or 160 triggers one retry per login cycle,
                                    // with the shared static interface version toggled between 61
                                    // and 70. Clearing loginRequest keeps the retried runnable
                                    // from being ignored, and fireLoginSucceeded or
                                    // fireLoginFailed resets the switch for the next cycle.
                                    if (loginParameters != null && !interfaceVersionSwitched && ((logonError.getIErrorDetail() == 119) || (logonError.getIErrorDetail() == 160))) {
                                        loginRequest = null;
                                        interfaceVersionSwitched = true;

                                        // Switch the server interface version and retry the login
                                        RequestFactory.SERVER_INTERFACE_VERSION = RequestFactory.SERVER_INTERFACE_VERSION == 61 ? 70 : 61;

                                        connectToWebservice(loginParameters);
                                        return;
                                    }

                                    // Errors about credentials, rights, a locked account and too
                                    // many attempts also clear the logged-in flag, which removes
                                    // any pending login and stops watchdog retries. Other mapped
                                    // errors keep the flag.
                                    AsnLogonErrorEnum logonErrorEnum = EnumFactory.getAsnLogonErrorEnum(logonError.getIErrorDetail());
                                    if (logonErrorEnum != null) {
                                        switch (logonErrorEnum) {
                                            case ENETLOGININVALUSERNAME:
                                            case ENETLOGININVALIDPASS:
                                            case ENETLOGINDOMAINAUTHFAILED:
                                                setUserWasAlreadyLoggedIn(false);
                                                fireLoginFailed(ConnectionError.AUTH, localizeString("IDS_ERROR_LOGIN_INVALID_CREDENTIALS"));
                                                break;
                                            case ENETLOGINNOMOREUSERS:
                                                fireLoginFailed(ConnectionError.LICENSE_NOT_VALID, localizeString("IDS_NOMOREUSERS"));
                                                break;
                                            case ENETLOGINSERVERNOTCOMPATIBLE:
                                            case ENETLOGININVALIDVERSION:
                                                fireLoginFailed(ConnectionError.INVALID_SERVER_VERSION, localizeString("IDS_VERSIONMISMATCH"));
                                                break;
                                            case ENETLOGININTERNALSERVERERROR:
                                                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_ERROR_SUFFIX_GENERAL_SERVER_ERROR"));
                                                break;
                                            case ENETLOGINUSERNOTENABLED:
                                                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_USERDISABLED"));
                                                break;
                                            case ENETLOGINMISSINGRIGHTS:
                                            case ENETLOGINMISSINGRIGHTSTS:
                                                setUserWasAlreadyLoggedIn(false);
                                                fireLoginFailed(ConnectionError.AUTH, localizeString("IDS_USERNOTALLOWED"));
                                                break;
                                            case ENETLOGINACCOUNTPASSWORDLOCKED:
                                                setUserWasAlreadyLoggedIn(false);
                                                fireLoginFailed(ConnectionError.AUTH, localizeString("IDS_ACCOUNTPASSWORDLOCKED"));
                                                break;
                                            case ENETLOGINTOOMANYATTEMPTS:
                                                setUserWasAlreadyLoggedIn(false);
                                                fireLoginFailed(ConnectionError.AUTH, localizeString("IDS_TOOMANYATTEMPTS"));
                                                break;
                                            case ENETLOGINWRONGPACMODE:
                                            case ENETLOGINNEGOTIATIONREQUIRED:
                                            case ENETLOGININVALIDAUTHENTICATIONMETHOD:
                                            case ENETLOGININVALIDCOMPUTERNAME:
                                            case ENETLOGINALREADYAUTHENTICATED:
                                            case ENETLOGINTLSREQUIRED:
                                            case ENETLOGINTOKENEXIRED:
                                                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, gson.fromJson(errorElement.toString(), AsnLogonError.class).getU8sErrorString());
                                                break;
                                            default:
                                                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
                                                break;
                                        }
                                    } else {
                                        fireLoginFailed(ConnectionError.UNKNOWN, localizeString("IDS_ERROR_LOGIN") + " (err:" + logonError.getIErrorDetail() + ")\n" + logonError.getU8sErrorString());
                                    }
                                } else {
                                    fireLoginFailed(ConnectionError.UNKNOWN, localizeString("IDS_ERROR_LOGIN"));
                                }
                            } else {
                                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
                            }
                            // If a server side error occurred the login failed and we wont reevaluate and reconnect.
                            // On failed login the login watchdog will be stopped.
                            stopConnectionWatchdog();
                        } else if (response.getBody().contains("invalidProtocolVersion")) {
                            fireLoginFailed(ConnectionError.INVALID_SERVER_VERSION, localizeString("IDS_VERSIONMISMATCH"));
                            stopConnectionWatchdog();
                        } else {
                            fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
                        }
                    } else {
                        LOG.error("Invalid or empty response body (not a JSON object) for HTTP status code " + response.getStatus());
                        fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
                    }
                } catch (JsonSyntaxException e) {
                    LOG.error("Invalid or empty response body for HTTP status code " + response.getStatus(), e);
                    fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
                }
            } else {
                fireLoginFailed(ConnectionError.SERVERUNREACHABLE, localizeString("IDS_SERVERUNREACHABLE"));
            }
        } catch (IllegalArgumentException | WsError e) {
            LOG.error(e.toString());
            fireLoginFailed(ConnectionError.UNKNOWN, StringUtils.getNonnull(e.getMessage()));
        }
    }

    // Moves the login runnable to the end of the network queue.
    private void connectToWebservice(@Nonnull WebserviceLoginParameters loginParameters) {
        // Must run on networkQueue. Each call rebuilds requestFactory through setLoginParameters,
        // even for unchanged parameters. If the queue rejects the runnable, the failure is only
        // logged and isConnecting stays true.
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        LOG.warn("connectToWebservice called");
        isConnecting = true;
        setLoginParameters(loginParameters);
        networkQueue.remove(connectToWebserviceRunnable);
        if (!networkQueue.offer(connectToWebserviceRunnable)) {
            String errorMessage = "Too many network tasks running in parallel. task could not be added: queue.size=" + networkQueue.size();
            LOG.error("Failed to execute connectToWebservice request. " + errorMessage);
        }
    }

    public static class NaiveSSLContext {
        private static class NaiveTrustManager implements X509TrustManager {
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {

            }

            @Override
            @Nullable
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }

        private NaiveSSLContext() {
        }

        public static SSLContext getInstance(@Nonnull String protocol) throws NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance(protocol);
            return init(context);
        }

        @Nonnull
        public static SSLContext getInstance(
                @Nonnull String protocol, @Nonnull Provider provider)
                throws NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance(protocol, provider);
            return init(context);
        }

        @Nonnull
        public static SSLContext getInstance(
                @Nonnull String protocol, @Nonnull String provider)
                throws NoSuchAlgorithmException, NoSuchProviderException {
            SSLContext context = SSLContext.getInstance(protocol, provider);
            return init(context);
        }

        @Nonnull
        private static SSLContext init(@Nonnull SSLContext context) {
            try {
                context.init(null, new TrustManager[]{new NaiveTrustManager()}, null);
            } catch (KeyManagementException e) {
                throw new RuntimeException(
                        "Failed to initialize an SSLContext. " + e.getMessage(), e);
            }

            return context;
        }
    }

    /**
     * Accumulates a message count and summed size per key, e.g. two empty pings give "ping" a
     * count of 2 and a size of 4. It locks trafficMap because clones of it are taken on
     * notificationQueue.
     */
    private void addTraffic(String key, long size) {
        synchronized (trafficMap) {
            TrafficMetric metric = trafficMap.get(key);
            if (metric == null) {
                metric = new TrafficMetric();
                trafficMap.put(key, metric);
            }
            metric.count++;
            metric.size += size;
        }
    }

    // Disconnect and clear cache if already logged in.
    public void newLoginParametersReceived() {
        // The flag is cleared even when no one was logged in. Clearing it also removes a pending
        // login runnable, and a logged-in user gets a logout with clearCache queued first.
        networkQueue.offer(() -> {
            if (userWasAlreadyLoggedInFlag) {
                disconnectFromWebService(true);
            }
            setUserWasAlreadyLoggedIn(false);
        });
    }

    public void autoLoginWithNewLoginParameters() {
        // Reloads the parameters from storage and sets the logged-in flag before setting up the
        // watchdog, because the watchdog setup returns early while the flag is false.
        networkQueue.offer(() -> {
            setLoginParameters(loginParameterStorage.getWebserviceLoginParameters());
            if (loginParameters != null) {
                setUserWasAlreadyLoggedIn(true);
                setupConnectionWatchdogIfRequired();
                connectToWebservice(loginParameters);
            }
        });
    }

    public void resumeIfUserWasLoggedIn() {
        // Reconnects only a user who was logged in before and whose parameters are known;
        // otherwise the task does nothing.
        networkQueue.offer(() -> {
            LOG.info("resumeIfUserWasLoggedIn userWasAlreadyLoggedInFlag:" + userWasAlreadyLoggedInFlag + " loginParameters:" + (loginParameters != null));
            if (userWasAlreadyLoggedInFlag && loginParameters != null) {
                connectToWebservice(loginParameters);
            }
        });
    }

    public void resumeWithStoredCredentials() {
        // Only arms the watchdog. Its first tick, 10 s later, sees no session and starts the login
        // through connectToWebservice.
        networkQueue.offer(() -> {
            if (userWasAlreadyLoggedInFlag) {
                setupConnectionWatchdogIfRequired();
            }
        });
    }

    private void logoutRunnable() {
        // Tasks still queued are not cancelled here; the count is only logged. Execute tasks among
        // them fail on their own because isDisconnecting is set or the socket is gone.
        LOG.warn("logoutRunnable");
        if (networkQueue.size() > 0) {
            LOG.info("Number of items to be ignored: " + networkQueue.size());
        }

        // The session ID is captured before anything is torn down, because the destroysession
        // request is sent in a later queue task, after listeners have been told about the logout.
        final String tmpSessionId = sessionId;
        stopConnectionWatchdog();
        if (clearCache) {
            synchronized (this.trafficMap) {
                trafficMap.clear();
            }
            loginDate = null;
            setUserWasAlreadyLoggedIn(false);
        }
        // The listener is removed before disconnecting, so this intended close does not come back
        // through onDisconnected as a lost connection.
        if (websocket != null) {
            websocket.removeListener(this);
            websocket.disconnect();
            websocket = null;
        }
        LOG.info("Websocket gracefully disconnected");
        if (loginRequest != null) {
            loginRequest = null;
        }
        isConnecting = false;
        isDisconnecting = false;
        // fireLoggedOut waits up to 5 s for listeners, and clearCache is reset only after they
        // have seen it. A later logout therefore starts from false.
        fireLoggedOut(clearCache);
        clearCache = false;
        // destroysession uses a fresh HTTP client and its failures are only printed; sessionId is
        // cleared and the operation clients are closed in this same task, after the request.
        if (!networkQueue.offer(() -> {
            if (!StringUtils.isNullOrEmpty(tmpSessionId) && requestFactory != null) {
                try {
                    final HTTPRequest request = requestFactory.createRequest(tmpSessionId, "destroysession", null, requestFactory.createHttpClient());
                    LOG.debug("Trying to logout:{}", request);
                    HTTPResponse response;
                    try {
                        response = request.execute();
                    } catch (IOException e) {
                        LOG.error("HTTP request failed " + e.getMessage(), e);
                        response = null;
                    } finally {
                        request.close();
                    }
                    LOG.debug("Answer:{}", response);
                    if (response != null && response.getStatus() == 200) {
                        LOG.info("Did logout gracefully (got a positive acknowledge from the server)");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sessionId = null;
            closeHttpSessions();
        })) {
            throw new RuntimeException("Request could not be added to execution queue");
        }
    }

    /**
     * Set and ORed in by logout and disconnectFromWebService, e.g. logout(true) followed by
     * logout(false) still clears the cache; logoutRunnable consumes it.
     */
    private boolean clearCache = false;
    private boolean isConnecting = false;
    private boolean isDisconnecting = false;
    private boolean interfaceVersionSwitched = false;

    public void logout(boolean clearCache) {
        // Set on the caller's thread, so execute tasks already queued see it and cancel their
        // operations. The log shows this call's argument, not the accumulated flag.
        isDisconnecting = true;
        this.clearCache = this.clearCache || clearCache;
        LOG.info("Will logout. clearCache = '" + clearCache + "'");
        networkQueue.run(() -> disconnectFromWebService(clearCache));
    }

    private void disconnectFromWebService(boolean clearCache) {
        // Must run on networkQueue. Remove then offer keeps at most one pending logoutRunnable and
        // moves it behind tasks already queued.
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        LOG.warn("disconnectFromWebService called clearCache:" + clearCache + " networkQueueSize:" + networkQueue.size());
        isDisconnecting = true;
        this.clearCache = this.clearCache || clearCache;
        networkQueue.remove(logoutRunnable);
        if (!networkQueue.offer(logoutRunnable)) {
            throw new RuntimeException("Request could not be added to execution queue");
        }
    }

    /**
     * Decides by the URL scheme's last letter, e.g. "https" gives true and "http" gives false; a
     * missing or malformed URL counts as not secure.
     */
    private boolean isSecureConnection() {
        try {
            return loginParameters != null && loginParameters.getServerUrlForCurrentSession() != null && new URL(loginParameters.getServerUrlForCurrentSession()).getProtocol().endsWith("s");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void disconnectFromSocket() {
        if (websocket != null) {
            websocket.removeListener(this);
            websocket.disconnect();
            websocket = null;
        }
    }

    private void connectToSocket() {
        LOG.debug("Trying to establish websocket");
        lastWebSocketSetupStartDate = new Date();
        String protocol = isSecureConnection() ? "wss" : "ws";
        try {
            disconnectFromSocket();
            if (loginParameters != null && loginParameters.getServerUrlForCurrentSession() != null) {
                URL url = new URL(loginParameters.getServerUrlForCurrentSession());
                String wsURL = protocol + url.toString().substring(url.getProtocol().length()) + "/websocket";
                LOG.debug("Trying to establish websocket to url:" + wsURL);
                WebSocketFactory webSocketFactory = new WebSocketFactory();
                webSocketFactory.setConnectionTimeout(WEBSOCKET_CONNECTION_TIMEOUT);
                webSocketFactory.setSSLSocketFactory(SecureHTTPConnectionUtil.SSL_FACTORY);
                webSocketFactory.setVerifyHostname(true);
                WebSocket ws = webSocketFactory.createSocket(wsURL);
                ws.setPingInterval(PING_INTERVAL_MS);
                // Cloud sessions send their cloud ID in X-UCSID and direct ones send "local"; the
                // session ID from createsession authenticates the socket.
                ws.addHeader("X-UCSID", loginParameters.isUcconnect() ? loginParameters.getUcconnectId() : "local");
                ws.addHeader("Accept-Encoding", "deflate, gzip");
                ws.addHeader("Content-Type", "application/json,charset=utf-8");
                ws.addHeader("X-CONFIRM", "true");
                ws.addHeader("X-UCSESSIONID", sessionId);
                ws.addListener(this);
                ws.connect();
            } else {
                LOG.warn("WebserviceConnector::connectToSocket: no loginparameters set -> loginparameters == null");
            }
        } catch (MalformedURLException e) {
            LOG.error("Could not connect WebSocket - invalid URL", e);
            markWebSocketAsBroken();
        } catch (IOException e) {
            LOG.error("Could not connect WebSocket", e);
            markWebSocketAsBroken();
        } catch (OpeningHandshakeException e) {
            LOG.error("Could not connect WebSocket", e);
            // A 401 or 403 handshake status drops the session, so the watchdog's next tick runs a
            // full login instead of rebuilding the socket with the rejected session.
            if (e.getStatusLine().getStatusCode() == 401 || e.getStatusLine().getStatusCode() == 403) {
                sessionId = null;
            }
            markWebSocketAsBroken();
        } catch (Throwable e) {
            LOG.error("Could not connect WebSocket", e);
            markWebSocketAsBroken();
        }
    }

    private void setUserWasAlreadyLoggedIn(boolean userWasAlreadyLoggedInFlag) {
        // Storage is written on every call, while listeners are notified only when the value
        // actually changes. Changing to false also drops a pending login runnable.
        loginParameterStorage.setUserWasAlreadyLoggedInFlag(userWasAlreadyLoggedInFlag);

        if (this.userWasAlreadyLoggedInFlag != userWasAlreadyLoggedInFlag) {
            this.userWasAlreadyLoggedInFlag = userWasAlreadyLoggedInFlag;
            if (!userWasAlreadyLoggedInFlag) {
                networkQueue.remove(connectToWebserviceRunnable);
            }
            if (!notificationQueue.offer(() -> {
                for (WebServiceConnectorListener listener : connectorListeners) {
                    listener.userWasLoggedInFlagChanged(userWasAlreadyLoggedInFlag);
                }
            })) {
                throw new RuntimeException("task could not be added");
            }
        }
    }

    // lock is already in background queue
    private void setupConnectionWatchdogIfRequired() {
        // The watchdog starts only for a logged-in user and only once. Each 10 s tick moves onto
        // networkQueue, then either runs a full login (no session, or more than two socket
        // errors), rebuilds the socket (setup never finished within 60 s, or 60 s without
        // traffic), or does nothing, and reschedules itself.
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        if (!userWasAlreadyLoggedInFlag) return;
        if (connectionWatchdogRunnable == null && loginParameters != null) {
            connectionWatchdogRunnable = new Runnable() {
                @Override
                public void run() {
                    networkQueue.run(() -> {
                        if (connectionWatchdogRunnable == null || !userWasAlreadyLoggedInFlag) {
                            LOG.info("ConnectionWatchdog should not work anymore");
                            return;
                        }

                        // A missing session or repeated socket failures mean the session is
                        // dropped and a full login is queued; connectToWebserviceRunnable still
                        // ignores it while another createsession is running.
                        if (sessionId == null || webSocketErrorCounter > 2) {
                            // Restart login
                            sessionId = null;
                            websocket = null;
                            LOG.info("Websocket disconnected / marked as broken");
                            LOG.debug("Connecting...");
                            connectToWebservice(loginParameters);
                        } else if (lastWebSocketSetupStartDate == null || (websocket == null && (new Date().getTime() - lastWebSocketSetupStartDate.getTime() >= WEBSOCKET_CONNECTION_TIMEOUT))) {
                            // WebSocket setup failed or timed out - restart webSocket connection
                            fireConnectionLost();
                            webSocketErrorCounter++;
                            connectToSocket();
                        } else if (lastTrafficDate != null && (new Date().getTime() - lastTrafficDate.getTime() >= WEBSOCKET_CONNECTION_TIMEOUT)) {
                            // Restart webSocket connection
                            fireConnectionLost();
                            webSocketErrorCounter++;
                            connectToSocket();
                        }
                        connectionWatchdogHandler.postDelayed(connectionWatchdogRunnable, 10 * 1000);
                    });
                }
            };
            connectionWatchdogHandler.postDelayed(connectionWatchdogRunnable, 10 * 1000);
        }
    }

    private void stopConnectionWatchdog() {
        // Must run on networkQueue. It removes the pending tick from the Handler and nulls the
        // field, so a tick already waiting on networkQueue also stops.
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        if (connectionWatchdogRunnable != null) {
            connectionWatchdogHandler.removeCallbacks(connectionWatchdogRunnable);
            connectionWatchdogRunnable = null;
        }
    }

    /**
     * Clearing loginRequest lets a later login proceed. Nulling the setup date makes the next
     * watchdog tick rebuild the socket while the session ID is kept.
     */
    private void markWebSocketAsBroken() {
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        disconnectFromSocket();
        loginRequest = null;
        lastWebSocketSetupStartDate = null;
        LOG.info("Websocket disconnected / marked as broken");
        fireConnectionLost();
    }

    private void closeHttpSession(@Nullable CloseableHttpClient httpClient) {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.error("Error while trying to close Http session");
            }
        }
    }

    /**
     * Both operation clients are closed and nulled, so the next execute creates new ones; a close
     * error is only logged.
     */
    private void closeHttpSessions() {
        LOG.debug("Closing http sessions...");
        closeHttpSession(httpClientForSerialAsn1Request);
        httpClientForSerialAsn1Request = null;
        closeHttpSession(httpClientForParallelAsn1Request);
        httpClientForParallelAsn1Request = null;
    }

    /**
     * Dropping the session makes the watchdog's next tick run a full login instead of a
     * socket-only reconnect.
     */
    private void invalidateServerSession() {
        UniversalAssert.check(networkQueue.checkIfRunningSync());
        LOG.debug("Invalidating session");
        sessionId = null;
        fireConnectionLost();
    }

    // ---------------------------------
    // WebSocketListener
    // ---------------------------------

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        LOG.debug("WebSocket state changed to: " + newState.name());
    }

    @Override
    public void onConnected(final WebSocket websocket, Map<String, List<String>> headers) {
        // Library callbacks arrive on its own threads, so state changes are posted to
        // networkQueue. loginDate is kept from the first connect, and login success is reported
        // only once the contact is known.
        networkQueue.offer(() -> {
            WebServiceConnector.this.websocket = websocket;
            lastOperationIOException = null;
            LOG.debug("WebSocket connection established: {}", websocket);
            if (loginDate == null) loginDate = new Date();
            if (contact != null) {
                fireLoginSucceeded(contact);
                trafficOccured();
            } else {
                // THIS SHOULD NEVER OCCUR!
                LOG.warn("WebserviceConnector: onConnected: contact == null");
            }
        });
    }

    @Override
    public void onConnectError(WebSocket websocket, final WebSocketException cause) {
        // A failed connect is treated as a broken socket and also drops the session, so recovery
        // goes through a new createsession.
        networkQueue.offer(() -> {
            LOG.error("Websocket onConnectError", cause);
            markWebSocketAsBroken();
            invalidateServerSession();
        });
    }

    @Override
    public void onDisconnected(WebSocket websocket, final WebSocketFrame serverCloseFrame, final WebSocketFrame clientCloseFrame, final boolean closedByServer) {
        // The connector removes itself as listener before each close it starts itself, so this
        // runs for closes coming from the server or the network.
        networkQueue.offer(() -> {
            LOG.debug("WebSocket onDisconnected: closed-by-server: {} - server-frame: {} - client-frame: {}", closedByServer, serverCloseFrame, clientCloseFrame);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) {
        trafficOccured();
    }

    @Override
    public void onPingFrame(WebSocket websocket, final WebSocketFrame frame) {
        // Ping and pong traffic is counted as payload length plus two bytes, e.g. an empty ping
        // adds 2 to "ping".
        trafficOccured();
        networkQueue.run(() -> {
            addTraffic("ping", frame.getPayloadLength() + 2);
            fireTrafficOccurred();
        });
    }

    private void trafficOccured() {
        lastTrafficDate = new Date();
    }

    @Override
    public void onPongFrame(WebSocket websocket, final WebSocketFrame frame) {
        trafficOccured();
        networkQueue.run(() -> {
            addTraffic("pong", frame.getPayloadLength() + 2);
            fireTrafficOccurred();
        });
    }

    @Override
    public void onTextMessage(WebSocket websocket, final String text) {
        // Text message, all required data received in one frame
        trafficOccured();
        // Expects a JSON array of objects that each hold an "invoke" object. Each operationName is
        // mapped to an operation class by reflection, deserialised with gson and fired to the
        // subscription center. A bad element is logged and skipped, and the rest are still
        // processed.
        if (text != null) {
            LOG.debug("Received message from websocket charCount:" + text.length());
            LOG.debug(text);
            try {
                JsonElement jsonElement = new JsonParser().parse(text);
                if (jsonElement.isJsonArray()) {
                    JsonArray bodyList = jsonElement.getAsJsonArray();
                    Integer lastEventID = null;
                    for (int i = 0; i < bodyList.size(); i++) {
                        try {
                            JsonElement bodyElement = bodyList.get(i);
                            if (bodyElement.isJsonObject()) {
                                JsonObject body = bodyElement.getAsJsonObject();
                                JsonElement invokeElement = body.get("invoke");
                                if (invokeElement != null && invokeElement.isJsonObject()) {
                                    JsonObject invokeObj = invokeElement.getAsJsonObject();
                                    JsonElement operationNameElement = invokeObj.get("operationName");
                                    try {
                                        JsonElement eventIDElement = invokeObj.get("eventID");
                                        if (eventIDElement != null) {
                                            lastEventID = eventIDElement.getAsInt();
                                        }
                                        if (operationNameElement != null) {
                                            final String operationName = operationNameElement.getAsString();
                                            // Traffic is measured as the element's JSON text
                                            // encoded in the platform default charset, counted
                                            // under the operation's name.
                                            final int trafficSize = bodyElement.toString().getBytes().length;
                                            networkQueue.run(() -> {
                                                addTraffic(operationName, trafficSize);
                                                fireTrafficOccurred();
                                            });
                                            // Map the operation name to its operation class, e.g. "asnFoo" -> "AsnFooOperation"
                                            String className = Character.toString(operationName.charAt(0)).toUpperCase() + operationName.substring(1) + "Operation";
                                            Class operationClass = Class.forName("com.evvenex.asn." + className);
                                            AbstractAsnOperation operation = (AbstractAsnOperation) gson.fromJson(invokeObj, operationClass);

                                            eventSubscriptionCenter.fireEvent(Action.ADDED, Collections.singletonList(operation));
                                        }
                                    } catch (UnsupportedOperationException e) {
                                        LOG.error("Failed to parse element at index " + i + " - invalid sub-element format", e);
                                    }
                                } else {
                                    LOG.error("Failed to parse element 'invoke' at index " + i);
                                }
                            } else {
                                LOG.error("Element at index " + i + " was not a valid JSON object");
                            }
                        } catch (JsonSyntaxException | ClassNotFoundException e) {
                            LOG.error("Incompatible dataobject", e);
                        }
                    }
                    // The last eventID seen is sent back once per message, after the loop, even if
                    // some elements failed to parse. The reply goes over the socket that delivered
                    // the message.
                    if (lastEventID != null) {
                        // We get the eventIDs in order and only care for the latest one.
                        websocket.sendText(lastEventID.toString());
                    }
                } else {
                    LOG.error("Received message without valid JSON array from websocket");
                }
            } catch (JsonSyntaxException e) {
                LOG.error("Received message with invalid JSON from websocket", e);
            }
        } else {
            LOG.warn("Received EMPTY message from websocket");
        }
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, final WebSocketFrame frame) {
        // Failed sends and frame, message and decompression errors all mark the socket broken but
        // keep the session, so the watchdog rebuilds only the socket.
        networkQueue.offer(() -> {
            LOG.error("Websocket onFrameUnsent: " + frame);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onError(WebSocket websocket, final WebSocketException cause) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onFrameError(WebSocket websocket, final WebSocketException cause, final WebSocketFrame frame) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onFrameError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onMessageError(WebSocket websocket, final WebSocketException cause, List<WebSocketFrame> frames) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onMessageError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, final WebSocketException cause, final byte[] compressed) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onMessageDecompressionError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onTextMessageError(WebSocket websocket, final WebSocketException cause, final byte[] data) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onTextMessageError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onSendError(WebSocket websocket, final WebSocketException cause, final WebSocketFrame frame) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onSendError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, final WebSocketException cause) {
        networkQueue.offer(() -> {
            LOG.error("Websocket onUnexpectedError", cause);
            markWebSocketAsBroken();
        });
    }

    @Override
    public void handleCallbackError(WebSocket websocket, final Throwable cause) {
        // An exception thrown inside one of these callbacks is handled like onConnectError: the
        // socket is marked broken and the session is dropped.
        networkQueue.offer(() -> {
            LOG.error("Websocket handleCallbackError", cause);
            markWebSocketAsBroken();
            invalidateServerSession();
        });
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) {

    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) {

    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) {

    }

    /**
     * An operation whose result type is Void is sent with "?event" appended to its name and
     * expects no result.
     */
    private static boolean isEvent(@Nonnull AbstractAsnOperation operation) {
        return (operation.getAsnResultType() == Void.class);
    }

    @Nonnull
    private Gson gson = GsonFactory.create();

    @Nonnull
    private String localizeString(@Nonnull String key) {
        return LocalizationProvider.localize(key);
    }

    public <O extends AbstractAsnOperation<?, ?, ?>> void execute(@Nonnull final O operation, @Nullable final RequestListener<O> listener) {
        executeInSerial(operation, listener);
    }

    public <O extends AbstractAsnOperation<?, ?, ?>> void executeInParallel(@Nonnull final O operation, @Nullable final RequestListener<O> listener) {
        execute(operation, listener, true);
    }

    /**
     * Any error message is stored in a weak map keyed by the operation, and the callback is
     * invoked either way. getLastErrorString then lets the caller read it; an entry is not removed
     * on later success and disappears once the operation is collected.
     */
    public <O extends AbstractAsnOperation<?, ?, ?>> void executeInParallel(@Nonnull final O operation, @Nonnull final Callback<? super O> callback) {
        execute(operation, (op, e) -> {
            if (e != null) lastErrorStrings.put(op, String.valueOf(e.getMessage()));
            callback.call(op);
        }, true);
    }

    @Nonnull
    private final Map<AbstractAsnOperation<?, ?, ?>, String> lastErrorStrings = Collections.synchronizedMap(new WeakHashMap<>());

    @Nonnull
    public String getLastErrorString(@Nonnull AbstractAsnOperation<?, ?, ?> operation) {
        return StringUtils.getNonnull(lastErrorStrings.get(operation));
    }

    public <O extends AbstractAsnOperation<?, ?, ?>> void executeInSerial(@Nonnull final O operation, @Nullable final RequestListener<O> listener) {
        execute(operation, listener, false);
    }

    /**
     * A task on networkQueue checks the connection (push registration is exempt), reports the
     * start, builds the HTTP request with the operation's argument as JSON, and hands it to the
     * serial queue or the thread pool. The response comes back through handleOperationResponse.
     * Any failure before sending is reported at once through fireRequestFinished.
     */
    public <O extends AbstractAsnOperation<?, ?, ?>> void execute(@Nonnull final O operation, @Nullable final RequestListener<O> listener, boolean parallel) {
        LOG.debug("Executing: " + operation + " size " + networkQueue.size());
        if (!networkQueue.offer(() -> {
            if (!operation.getOperationName().equals("asnAppsRegisterPush")) {
                if (!isConnected() || isDisconnecting()) {
                    LOG.info("Operation(" + operation.getOperationName() + ") is going to be cancelled, because we are not connected" + " (param: " + gson.toJson((Object) operation.getAsnArgument()) + ")");
                    fireRequestFinished(listener, operation, new Exception(localizeString("IDS_SERVERUNREACHABLE")));
                    return;
                }
            }

            fireRequestStarted(operation);

            Exception error = null;
            Integer requestId = -1;

            if (requestFactory != null) {
                String operationName = operation.getOperationName();
                if (isEvent(operation)) {
                    operationName += "?event";
                }

                // Once an operation failed with an IOException, all queued operations are discarded
                IOException lastError = lastOperationIOException;
                if (lastError == null) {
                    // Serial and parallel requests use separate HTTP clients, each created on
                    // first need after login or after closeHttpSessions.
                    if (!parallel && httpClientForSerialAsn1Request == null) {
                        LOG.debug("Creating new http session for serial request");
                        httpClientForSerialAsn1Request = requestFactory.createHttpClient(false);
                    }
                    if (parallel && httpClientForParallelAsn1Request == null) {
                        LOG.debug("Creating new http session for parallel request");
                        httpClientForParallelAsn1Request = requestFactory.createHttpClient(false);
                    }
                    try {
                        final HTTPRequest request = requestFactory.createRequest(sessionId, operationName, gson.toJson((Object) operation.getAsnArgument()), (parallel) ? httpClientForParallelAsn1Request : httpClientForSerialAsn1Request);
                        final Runnable requestTask = new Runnable() {
                            @Override
                            public void run() {
                                HTTPResponse response;
                                IOException ioException;

                                LOG.debug("Starting request #" + request.getId());
                                PerformanceMeasurement measurement = new PerformanceMeasurement(true, null);
                                try {
                                    response = request.execute();
                                    ioException = null;
                                } catch (IOException e) {
                                    ioException = e;
                                    LOG.error("HTTP request failed " + ioException.getMessage(), ioException);
                                    response = null;
                                } catch (Exception e) {
                                    LOG.error("HTTP request failed " + e.getMessage(), e);
                                    response = null;
                                    ioException = null;
                                }
                                measurement.stop();
                                LOG.debug("Completed request #" + request.getId() + " in " + measurement.getDurationMS() + "ms with response: " + ((response != null) ? response.toString() : null));
                                // A non-IO exception leaves both response and ioException null, so
                                // the operation ends with the WsError that
                                // parseResponseForOperation raises for a missing body.
                                handleOperationResponse(response, ioException, operation, listener);
                            }
                        };
                        if (parallel) {
                            this.httpParallelExecutionQueue.submit(requestTask);
                        } else {
                            this.httpSerialExecutionQueue.offer(requestTask);
                        }
                    } catch (IOException e) {
                        // A request that cannot even be built stores its IOException, so queued
                        // operations are discarded, and marks the socket broken.
                        error = e;
                        lastOperationIOException = e;
                        markWebSocketAsBroken();
                    }
                } else {
                    LOG.warn("Last operation has already failed - will discard all queued operations");
                    error = lastError;
                }
            } else {
                error = new RuntimeException("WS call before logged in with:" + operation.getClass().getSimpleName());
            }

            if (error != null) {
                LOG.error("Failed request #" + requestId, error);
                fireRequestFinished(listener, operation, error);
            }
        })) {
            String errorMessage = "Too many network tasks running in parallel. task could not be added: queue.size=" + networkQueue.size() + " operation: " + operation.getClass().getSimpleName();
            Exception e = new RuntimeException(errorMessage);
            LOG.error("Failed request. " + errorMessage);
            fireRequestFinished(listener, operation, e);
        }
    }

    final <O extends AbstractAsnOperation<?, ?, ?>> void handleOperationResponse(@Nullable final HTTPResponse response, @Nullable final IOException ioException, @Nonnull final O operation, @Nullable final RequestListener<O> listener) {
        // Runs on networkQueue. An IOException is stored to discard later operations, breaks the
        // socket and closes both HTTP clients. Traffic counts the body's characters. Without a
        // per-request listener, no finished notification is sent at all, not even to connector
        // listeners.
        if (!networkQueue.offer(() -> {
            IOException error = null;

            if (ioException != null) {
                lastOperationIOException = ioException;
                error = ioException;
                markWebSocketAsBroken();
                closeHttpSessions();
            }
            trafficOccured();

            if (response != null) {
                addTraffic(operation.getOperationName(), (response.getBody() != null) ? response.getBody().length() : 0);
                fireTrafficOccurred();
            }

            if (listener != null) {
                try {
                    // A null response gives status -1 and a null body, so
                    // parseResponseForOperation throws WsError, and the listener receives that
                    // WsError.
                    fireRequestFinished(listener, parseResponseForOperation((response != null) ? response.getStatus() : -1, (response != null) ? response.getBody() : null, operation), error);
                } catch (WsError e) {
                    fireRequestFinished(listener, operation, e);
                }
            }
        })) {
            String errorMessage = "Too many network tasks running in parallel. task could not be added: queue.size=" + networkQueue.size() + " operation: " + operation.getClass().getSimpleName();
            Exception e = new RuntimeException(errorMessage);
            LOG.error("Failed request. " + errorMessage);
            fireRequestFinished(listener, operation, e);
        }
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    <O extends AbstractAsnOperation> O parseResponseForOperation(int statusCode, @Nullable String body, @Nonnull O operation) throws WsError {
        // Status 200 with a JSON object body sets the operation's result. Any other status with a
        // body sets its error from parseError, which may also throw. An empty body, whatever the
        // status, throws a WsError with the localized connection error.
        Class<?> resultClass = operation.getAsnResultType();

        if (!StringUtils.isNullOrEmpty(body)) {
            if (statusCode == 200) {
                try {
                    JsonElement jsonElement = new JsonParser().parse(body);
                    if (jsonElement.isJsonObject()) {
                        JsonObject response = jsonElement.getAsJsonObject();
                        operation.setAsnResult(gson.fromJson(response, resultClass));
                    } else {
                        LOG.error("Failed to parse response for operation" + operation.getOperationName() + " - not a valid JSON object");
                        WsError error = new WsError();
                        error.setMessage(LocalizationProvider.localize("IDS_CONNECTIONERROR"));
                        throw error;
                    }
                } catch (JsonSyntaxException e) {
                    LOG.error("Failed to parse response for operation" + operation.getOperationName(), e);
                    WsError error = new WsError();
                    error.setMessage(LocalizationProvider.localize("IDS_CONNECTIONERROR"));
                    throw error;
                }
            } else {
                operation.setAsnError(parseError(body, operation));
            }
        } else {
            String error = "Response body was empty for operation " + operation.getOperationName();
            LOG.error(error);
            WsError wsError = new WsError();
            wsError.setMessage(LocalizationProvider.localize("IDS_CONNECTIONERROR"));
            throw wsError;
        }

        return operation;
    }

    @Nonnull
    private AsnRequestError parseError(@Nullable String body, AbstractAsnOperation operation) throws WsError {
        // Accepts three shapes. A "reject" object gives details as the message and
        // problem.invokeProblem as the detail. An "error" object is chosen by its "_type":
        // "WsError" is thrown, anything else is returned as AsnRequestError. An "error" primitive
        // gives the whole body as the message and the primitive as the detail. Anything else ends
        // in a thrown WsError.
        JsonObject reject = null;
        try {

            JsonElement jsonElement = new JsonParser().parse(((body == null) ? "" : body));
            if (jsonElement.isJsonObject()) {

                JsonObject rejectResponse = jsonElement.getAsJsonObject();
                if (rejectResponse.has("reject")) {
                    AsnRequestError error = new AsnRequestError();
                    JsonElement rejectElement = rejectResponse.get("reject");
                    if (rejectElement.isJsonObject()) {
                        JsonElement invokeProblem;
                        JsonElement problemElement;
                        reject = rejectElement.getAsJsonObject();
                        String details1 = reject.get("details").toString();
                        error.setU8sErrorString(details1);
                        problemElement = reject.get("problem");
                        if (problemElement.isJsonObject()) {

                            JsonObject problem = problemElement.getAsJsonObject();
                            invokeProblem = problem.get("invokeProblem");
                            // The element's JSON text is parsed, so a number such as 5 is accepted
                            // while a quoted "5" fails parseInt and only gets logged.
                            String invokeProblemStr = invokeProblem.toString();
                            try {
                                int invokeProblemInt = Integer.parseInt(invokeProblemStr);
                                error.setIErrorDetail(invokeProblemInt);
                            } catch (NumberFormatException e) {
                                LOG.error("Invalid invokeProblem integer: " + invokeProblemStr, e);
                            }
                        } else {
                            LOG.error("Element 'problem' is not a valid JSON object");
                        }
                    } else {
                        LOG.error("Element 'error' is not a valid JSON object");
                    }
                    return error;
                } else if (rejectResponse.has("error")) {
                    JsonElement errorElement = rejectResponse.get("error");
                    if (errorElement.isJsonObject()) {

                        JsonObject errorObj = errorElement.getAsJsonObject();
                        if (errorObj.has("_type")) {
                            String type = errorObj.get("_type").getAsString();
                            if (type.equals("WsError")) {
                                throw gson.fromJson(errorObj, WsError.class);
                            } else {
                                return gson.fromJson(errorObj, AsnRequestError.class);
                            }
                        }
                    } else if (errorElement.isJsonPrimitive()) {
                        AsnRequestError error = new AsnRequestError();
                        String errorString = ((body == null) ? "body == null" : body);
                        error.setU8sErrorString(errorString);
                        // A primitive error such as {"error":"17"} gives error detail 17, with the
                        // whole body as the message.
                        error.setIErrorDetail(Integer.parseInt(errorElement.getAsString()));
                        return error;
                    }
                }
            } else {
                LOG.error("Error could not be pared - not a valid JSON object: " + jsonElement.toString());
            }
        } catch (JsonSyntaxException e) {
            LOG.error("Error could not be pared - invalid JSON", e);
        }

        WsError error = new WsError();
        error.setMessage(LocalizationProvider.localize("IDS_CONNECTIONERROR"));

        if (reject != null) {
            LOG.error("Received error:" + reject);
            if (reject.has("u8sErrorString")) {
                try {
                    String errorDetail = reject.get("u8sErrorString").getAsString();
                    if (errorDetail != null) {
                        error.setMessage(errorDetail);
                    }
                } catch (UnsupportedOperationException e) {
                    LOG.error("Invalid format of u8sErrorString", e);
                }
            }
            if (reject.has("iErrorDetail")) {
                try {
                    error.setErrorDetail(reject.get("iErrorDetail").getAsInt());
                } catch (UnsupportedOperationException e) {
                    LOG.error("Invalid format of iErrorDetail", e);
                }
            }
        }
        throw error;
    }

    // Listeners

    public void addListener(@Nonnull final WebServiceConnectorListener listener) {
        // Duplicates are ignored. A listener added while connected immediately receives
        // logInSucceeded with newSession true and a traffic snapshot, so it does not wait for the
        // next event.
        if (!this.notificationQueue.offer(() -> {
            if (!connectorListeners.contains(listener)) {
                connectorListeners.add(listener);
                if (isConnected()) {
                    listener.logInSucceeded(contact,
                            negotiationResult,
                            stunTurnConfig,
                            true);
                    listener.trafficOccured(cloneTrafficMap());
                }
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    public void removeListener(@Nonnull final WebServiceConnectorListener listener) {
        if (!notificationQueue.offer(() -> connectorListeners.remove(listener))) {
            throw new RuntimeException("task could not be added");
        }
    }

    /**
     * Remembers the session ID last reported to listeners, so fireLoginSucceeded can tell them
     * whether the session changed.
     */
    @Nullable
    private String lastFiredSessionId;

    /**
     * Ends the login cycle by clearing loginRequest, the interface-version switch and
     * isConnecting. newSession is true on the first report and whenever the ID differs, e.g. a
     * socket rebuilt by the watchdog with the same session reports false.
     */
    public void fireLoginSucceeded(@Nonnull final AsnContact contact) {
        LOG.warn("fireLoginSucceeded");
        loginRequest = null;
        interfaceVersionSwitched = false;
        isConnecting = false;
        final boolean newSession = (lastFiredSessionId == null || !lastFiredSessionId.equals(sessionId));
        lastFiredSessionId = sessionId;
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.logInSucceeded(contact,
                        negotiationResult,
                        stunTurnConfig,
                        newSession);
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    public void fireTryingConnect() {
        LOG.warn("fireTryingConnect");
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.tryingToConnect();
            }
        })) {
            throw new RuntimeException("task could not be added queue.size=" + notificationQueue.size());
        }
    }

    public void fireLoggedOut(final boolean clearCache) {
        LOG.warn("fireLoggedOut");
        // create semaphore which allows to wait for the notificationQueue
        Semaphore waitForLockSemaphore = new Semaphore(1, true);
        try {
            waitForLockSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.loggedOut(clearCache);
                listener.userWasLoggedInFlagChanged(userWasAlreadyLoggedInFlag);
            }
            waitForLockSemaphore.release();
        })) {
            LOG.error("fireLoggedOut task could not be added to notification queue");
        } else {
            try {
                // wait for released lock of the semaphore which is unlocked when the notification listener was called
                // max wait is 5s
                waitForLockSemaphore.tryAcquire(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.error("fireLoggedOut task took too long");
            }
        }
    }

    /**
     * Clears the same in-flight state as fireLoginSucceeded before notifying listeners, so a later
     * login attempt is not ignored.
     */
    public void fireLoginFailed(@Nonnull final ConnectionError connectionErrorType, @Nonnull final String errorString) throws RuntimeException {
        LOG.warn("fireLoginFailed");
        loginRequest = null;
        interfaceVersionSwitched = false;
        isConnecting = false;
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.logInFailed(connectionErrorType, errorString);
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    private void fireConnectionLost() {
        LOG.warn("fireConnectionLost");
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.connectionLost();
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    public void fireRequestStarted(@Nonnull final AbstractAsnOperation<?, ?, ?> operation) {
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.requestStarted(operation);
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    /**
     * The per-request listener is called first, then every connector listener with the same
     * operation and error.
     */
    public <O extends AbstractAsnOperation<?, ?, ?>> void fireRequestFinished(@Nullable final RequestListener<O> listener, @Nonnull final O operation, @Nullable final Exception e) {
        if (!notificationQueue.offer(() -> {
            if (listener != null) {
                listener.requestFinished(operation, e);
            }
            for (WebServiceConnectorListener listener1 : connectorListeners) {
                listener1.requestFinished(operation, e);
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    public void fireTrafficOccurred() {
        // Each listener receives its own deep copy of the traffic map, taken under its lock.
        if (!notificationQueue.offer(() -> {
            for (WebServiceConnectorListener listener : connectorListeners) {
                listener.trafficOccured(cloneTrafficMap());
            }
        })) {
            throw new RuntimeException("task could not be added");
        }
    }

    /*
    The response is in this format:

    <?xml version="1.0" encoding="UTF-8"?>
    <etapiserver>
        <serverversion>...</serverversion>
        <clientdnsname>...</clientdnsname>
        <dbserver>...</dbserver>
    </etapiserver>
     */
    @Nullable
    public WebserviceLoginParameters discoverUCServerByUDPBroadcast(@Nonnull WebserviceLoginParameters loginParameters, int serverTimeout) {
        // Sends one request containing the user name to the broadcast address and port, both
        // overridable through system properties, and records that discovery ran. It then keeps
        // receiving until an answer reports major version 6 or higher, or a receive times out. The
        // chosen answer is written into the passed parameters, which are also returned.
        MulticastSocket socket = null;
        int sPort = Integer.getInteger("asnconnector.discovery.port", 7230);

        try {
            InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("asnconnector.discovery.address", "255.255.255.255"));
            if (broadcastAddr == null) {
                loginParameters.setDiscoveryRun(true);
                return null;
            }

            socket = new MulticastSocket();
            socket.setBroadcast(true);
            String request = "<etapicln><request>findserver</request><filter><username>" + loginParameters.getUserName() + "</username></filter></etapicln>";
            byte[] outBuf = request.getBytes("UTF-8");
            DatagramPacket outPack = new DatagramPacket(outBuf, outBuf.length, broadcastAddr, sPort);
            socket.setReceiveBufferSize(1024000);
            socket.setSoTimeout(serverTimeout);
            socket.send(outPack);
            loginParameters.setDiscoveryRun(true);

            DatagramPacket inPack = new DatagramPacket(new byte[1024], 1024);
            while (true) {
                socket.receive(inPack);
                String responseStr = new String(inPack.getData(), 0, inPack.getLength(), "UTF-8");

                // Parse received xml, without resolving doctype declarations or entities
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    LOG.debug("XML parser does not support disallowing doctype declarations");
                }
                documentBuilderFactory.setExpandEntityReferences(false);
                Document doc = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(responseStr.getBytes()));
                NodeList nodeList = doc.getElementsByTagName("serverversion");
                String serverversion = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : "";
                // The major version is the part before the first dot, e.g. "7.2.1" gives "7". An
                // empty or non-numeric version makes parseInt throw, which ends the whole
                // discovery with null.
                String[] temp = serverversion.split("\\.");
                String major = temp[0];
                String minor = temp[temp.length - 1];

                nodeList = doc.getElementsByTagName("clientdnsname");
                String dnsname = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : "";

                if (Integer.parseInt(major) >= 6) {
                    String ucsId;
                    // A "ucsid" element selects cloud mode with that ID, a "ucsurl" element a
                    // direct URL, and otherwise the reported client DNS name becomes the server
                    // URL.
                    if (doc.getElementsByTagName("ucsid").getLength() > 0) {
                        ucsId = doc.getElementsByTagName("ucsid").item(0).getTextContent();
                        loginParameters.setUcconnect(true);
                        loginParameters.setUcconnectId(ucsId);
                    } else if (doc.getElementsByTagName("ucsurl").getLength() > 0) {
                        String ucsURL = doc.getElementsByTagName("ucsurl").item(0).getTextContent();
                        loginParameters.setUcconnect(false);
                        loginParameters.setServerUrl(ucsURL);
                    } else {
                        loginParameters.setUcconnect(false);
                        loginParameters.setServerUrl(dnsname);
                    }

                    LOG.debug("Found validUCServer broadcast response. Version: '" + serverversion + "'. DNS-Name: '" + dnsname + "'");
                    return loginParameters;
                } else {
                    LOG.debug("Ignored UCServer broadcast response. Version: '" + serverversion + "'. DNS-Name: '" + dnsname + "'");
                }
            }
        } catch (SocketTimeoutException e) {
            LOG.info("Couldnt detect a UCSever - did not receive answer in time", e);
        } catch (Exception e) {
            LOG.info("Couldnt detect a UCSever", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return null;
    }

    /**
     * Replaces the current totals with the given ones. putAll shares the metric objects with the
     * passed map, so later addTraffic calls change them too.
     */
    public void setPersistedTrafficMap(@Nonnull TreeMap<String, TrafficMetric> trafficMap) {
        synchronized (this.trafficMap) {
            this.trafficMap.clear();
            this.trafficMap.putAll(trafficMap);
        }
    }

    @Nonnull
    public TreeMap<String, TrafficMetric> cloneTrafficMap() {
        synchronized (trafficMap) {
            TreeMap<String, TrafficMetric> clone = new TreeMap<>();
            for (Map.Entry<String, TrafficMetric> entry : trafficMap.entrySet()) {
                clone.put(entry.getKey(), entry.getValue().clone());
            }
            return clone;
        }
    }

    @Nonnull
    private final TreeMap<String, TrafficMetric> trafficMap = new TreeMap<>();

    @Nullable
    public Date getLoginDate() {
        return loginDate;
    }

    /**
     * Connected means an open socket and a non-empty session ID; a socket that is still
     * handshaking has not been assigned yet and counts as not connected.
     */
    public boolean isConnected() {
        return websocket != null && websocket.isOpen() && !StringUtils.isNullOrEmpty(sessionId);
    }

    public boolean isConnecting() {
        return isConnecting && !isConnected();
    }

    public boolean isDisconnecting() {
        return isDisconnecting;
    }

    /**
     * True between logout(true) and the end of logoutRunnable, i.e. while a logout that clears
     * cached data is pending.
     */
    public boolean isUserDisconnecting() {
        return isDisconnecting && clearCache;
    }

    /**
     * An open session gives LoggedIn. A lost connection with the logged-in flag still set gives
     * WaitingForReconnect, e.g. while the watchdog rebuilds the socket. Otherwise the state is
     * LoggedOut.
     */
    @Nonnull
    public ConnectionState getConnectionState() {
        if (isConnected()) {
            return ConnectionState.LoggedIn;
        } else if (userWasAlreadyLoggedInFlag) {
            return ConnectionState.WaitingForReconnect;
        }
        return ConnectionState.LoggedOut;
    }

    @Nonnull
    public UUID addSubscriber(@Nonnull EventListener<? extends AbstractAsnOperation> eventListener) {
        UUID id = UUID.randomUUID();
        eventSubscriptionCenter.addSubscriber(id, eventListener);
        return id;
    }

    /**
     * Every call builds a new RequestFactory and persists the parameters, so storage always
     * matches the parameters in use.
     */
    private void setLoginParameters(@Nonnull WebserviceLoginParameters loginParameters) {
        loginParametersLock.writeLock().lock();
        this.requestFactory = new RequestFactory(loginParameters);
        this.loginParameters = loginParameters;
        loginParameterStorage.setWebserviceLoginParameters(loginParameters);
        loginParametersLock.writeLock().unlock();
    }

    /**
     * Returns a clone, so callers cannot change the live parameters; before any are set it falls
     * back to what storage returns.
     */
    @Nonnull
    public WebserviceLoginParameters getLoginParameters() {
        loginParametersLock.readLock().lock();
        final WebserviceLoginParameters result;
        if (loginParameters != null) {
            result = CloneUtil.INSTANCE.clone(loginParameters);
        } else {
            result = loginParameterStorage.getWebserviceLoginParameters();
        }
        loginParametersLock.readLock().unlock();
        return result;
    }

    public void reauthenticate() {
        // Requests the logout, keeping cached data, before the login with the stored parameters is
        // queued.
        networkQueue.offer(() -> {
            logout(false);
            login(loginParameterStorage.getWebserviceLoginParameters());
        });
    }

    /**
     * Categories passed with each logInFailed call, e.g. credential errors map to AUTH and failed
     * UDP and DNS discovery to AUTO_SERVER_LOOKUP_FAILED.
     */
    public enum ConnectionError {
        CONFIGURATION,
        AUTH,
        TRAFFIC,
        NETWORK,
        UNKNOWN,
        SERVERUNREACHABLE,
        CERTIFICATE_MISTRUST,
        INVALID_SERVER_VERSION,
        LICENSE_NOT_VALID,
        AUTO_SERVER_LOOKUP_FAILED
    }

    /**
     * Count is messages seen; size sums the character count of HTTP bodies, the byte length of
     * WebSocket message elements, and payload plus two for pings and pongs.
     */
    public static class TrafficMetric {
        public long count;
        public long size;

        @SuppressWarnings("CopyConstructorMissesField")
        @Override
        public TrafficMetric clone() {
            TrafficMetric cloneMetric = new TrafficMetric();
            cloneMetric.count = count;
            cloneMetric.size = size;
            return cloneMetric;
        }
    }

    /**
     * Derived by getConnectionState from isConnected and the persisted logged-in flag.
     */
    public enum ConnectionState {
        LoggedOut,
        WaitingForReconnect,
        LoggedIn
    }
}
