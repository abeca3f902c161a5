/*
 * Manages push-notification registration, a persisted device ID, traffic-usage data and the stored
 * server version, keeping all storage behind the Persistence interface. Methods that assert
 * checkIfRunningSyncWithCommandQueue must already run on the command queue, so public entry points
 * such as unregister and setPushToken wrap their work in execute. Registration takes the stored
 * push token and subscription flags, builds an AsnAppsRegisterPushOperation and sends it through
 * the web service connector. The returned key and a success flag are then written back to
 * persistence. The static version check compares dotted version strings part by part.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnAppsPushEncryption;
import com.evvenex.asn.AsnAppsRegisterPushArgument;
import com.evvenex.asn.AsnAppsRegisterPushOperation;
import com.evvenex.asn.AsnAppsRegisterPushResult;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsManager extends AbstractManager {
    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(SettingsManager.class);
    /**
     * Holds the same literal that getRevisionKey returns.
     */
    @Nonnull
    private static final String REVISION_KEY = "settingsRevision";
    @Nonnull
    private final String pushChannelID;
    @Nonnull
    private final Persistence persistence;

    /**
     * Runs init first, then queues a registration that is sent only if the connector is already
     * connected. A manager created offline registers later, through loggedIn with
     * clientSynchronize, setPushToken or registerRemoteNotificationSubscriptions.
     */
    public SettingsManager(@Nonnull WebServiceConnector webServiceConnector, @Nonnull String pushChannelID, @Nonnull Persistence persistence) {
        super(webServiceConnector);
        this.pushChannelID = pushChannelID;
        this.persistence = persistence;
        this.init();
        this.execute(new Runnable() {
            public void run() {
                if (SettingsManager.this.webServiceConnector.isConnected()) {
                    SettingsManager.this.sendRegisterToServer(true);
                }

            }
        });
    }

    /**
     * Queues a save of the map returned by cloneTrafficMap; the callback is handed to persistence,
     * which decides when it fires.
     */
    public void persistData(final Callback<Void> callback) {
        this.execute(new Runnable() {
            public void run() {
                SettingsManager.LOG.info("Starting persisting Settingsmanager");
                SettingsManager.this.persistence.saveDataUsage(SettingsManager.this.webServiceConnector.cloneTrafficMap(), callback);
            }
        });
    }

    /**
     * Overwrites stored data usage with an empty map, ignores that save's completion, and resets
     * the runtime-data revision to 0.
     */
    protected void clearPersistedData() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        this.persistence.saveDataUsage(new TreeMap<>(), new Callback<Void>() {
            public void call(Void param) {
            }
        });
        this.setRevisionOfRuntimeData(0);
    }

    /**
     * Loads the stored traffic counters into the connector; must run on the command queue.
     */
    public void readPersistedData() {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        TreeMap<String, WebServiceConnector.TrafficMetric> trafficTreeMap = this.persistence.readDataUsage();
        this.webServiceConnector.setPersistedTrafficMap(trafficTreeMap);
    }

    /**
     * Saves the connector's current server version so availableWithServerVersion(String) can use
     * it later, and registers for push again only when clientSynchronize is true.
     */
    protected void loggedIn(@Nonnull AsnContact user, @Nullable AsnConfigSTUNandTURNList configSTUNandTURNList, boolean clientSynchronize) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());
        String version = this.webServiceConnector.getServerVersion();
        this.persistence.saveServerVersion(version);
        if (clientSynchronize) {
            this.sendRegisterToServer(true);
        }

    }

    protected void loggedOut() {
    }

    protected void registerForWebserviceEvents() {
    }

    protected String getRevisionKey() {
        return "settingsRevision";
    }

    protected void validateCache() {
    }

    /**
     * Queues a registration that sends the ELOGOFF flag in place of the stored subscriptions.
     */
    public void unregister() {
        this.execute(() -> {
            LOG.debug("Will unregister from Push Notification...");
            this.sendRegisterToServer(false);
        });
    }

    /**
     * Stores the token first, so the registration sent while connected reads it back from
     * persistence.
     */
    public void setPushToken(@Nonnull final String pushToken) {
        this.execute(() -> {
            this.persistence.savePushToken(CloneUtil.INSTANCE.clone(pushToken));
            if (this.webServiceConnector.isConnected()) {
                this.sendRegisterToServer(true);
            }

        });
    }

    /**
     * Returns the stored device ID, creating and saving a random UUID when the stored one is
     * missing or empty. If tryLock fails, nothing is read or written and an empty string is
     * returned, so callers must handle "".
     */
    public String getDeviceID() {
        String deviceId;
        if (this.tryLock()) {
            deviceId = this.persistence.readDeviceID();
            if (StringUtils.isNullOrEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                this.persistence.saveDeviceID(CloneUtil.INSTANCE.clone(deviceId));
            }

            this.unlock();
        } else {
            deviceId = "";
        }

        return deviceId;
    }

    public void registerRemoteNotificationSubscriptions() {
        this.execute(() -> {
            if (this.webServiceConnector.isConnected()) {
                this.sendRegisterToServer(true);
            }

        });
    }

    /**
     * true sends the subscription flags read from persistence; false sends the ELOGOFF flag value.
     */
    private void sendRegisterToServer(boolean on) {
        if (on) {
            int subscriptions = this.persistence.readNotificationSubscriptions();
            this.sendRegisterToServer(subscriptions);
        } else {
            this.sendRegisterToServer(AsnAppsRegisterPushTypeFlags.ELOGOFF.getValue());
        }

    }

    /**
     * Must run on the command queue. Without a stored push token it records the device as not
     * registered and sends nothing.
     */
    private void sendRegisterToServer(int subscriptions) {
        UniversalAssert.check(this.checkIfRunningSyncWithCommandQueue());

        String pushDeviceId = this.getDeviceID();
        AsnAppsRegisterPushOperation operation = new AsnAppsRegisterPushOperation();
        AsnAppsRegisterPushArgument arguments = new AsnAppsRegisterPushArgument();
        String pushToken = this.persistence.readPushToken();
        if (StringUtils.isNullOrEmpty(pushToken)) {
            LOG.warn("Missing or invalid Push Token - will not send registration update");
            this.persistence.savePushRegistration(false);
        } else {
            arguments.setIRegisterType(subscriptions);
            arguments.setU8sPushID(pushToken);
            arguments.setU8sDeviceID(pushDeviceId);
            // Removes any ".ver6x" substring from the configured channel ID, so "app.ver6x"
            // becomes "app".
            arguments.setU8sPushChannelID(this.pushChannelID.replace(".ver6x", ""));
            arguments.setIEncryption(AsnAppsPushEncryption.AES128.getValue());
            operation.setAsnArgument(arguments);
            // The reply arrives on the listener; checkResponse hands the operation to the lambda,
            // which handles a null operation and is queued again with execute so the persistence
            // writes go through the same queue as the rest of this class.
            this.webServiceConnector.execute(operation, new RequestListener<AsnAppsRegisterPushOperation>() {
                public void requestFinished(@Nonnull AsnAppsRegisterPushOperation savedOperation, Exception e) {
                    SettingsManager.this.checkResponse(savedOperation, e, true, (registeredOperation) -> {
                        SettingsManager.this.execute(() -> {
                            if (registeredOperation != null) {
                                SettingsManager.LOG.debug("Push Registration update successful");
                                // The key is saved even when it is null; the registration flag
                                // becomes true only when a key came back.
                                String cryptKey = registeredOperation.getAsnResult().getKey();
                                SettingsManager.this.persistence.saveEncryptionKey(CloneUtil.INSTANCE.clone(cryptKey));
                                if (cryptKey != null) {
                                    SettingsManager.this.persistence.savePushRegistration(true);
                                } else {
                                    SettingsManager.this.persistence.savePushRegistration(false);
                                }
                            } else {
                                SettingsManager.LOG.error(SettingsManager.class.getCanonicalName() + ".requestFinished: param is null. Could not save pushCryptKey.");
                                SettingsManager.this.persistence.savePushRegistration(false);
                            }
                        });
                    });
                }
            });
        }

    }

    /**
     * Reads the last saved server version; if none was saved, the static check returns true.
     */
    public boolean availableWithServerVersion(@Nonnull String requiredServerVersion) {
        String currentServerVersion = this.persistence.readServerVersion();
        return availableWithServerVersion(currentServerVersion, requiredServerVersion);
    }

    /**
     * Returns true when current is null, when it has fewer dot-separated parts than required, or
     * when no parsed part differs. Example: current "6.2.1" against required "6.3" matches at part
     * 0, then part 1 gives 2 < 3, so the result is false. Current "7" against required "6.1" is
     * true because the part-count check skips the loop.
     */
    public static boolean availableWithServerVersion(@Nullable String currentServerVersion, @Nonnull String requiredServerVersion) {
        boolean result = true;
        if (currentServerVersion != null) {
            String[] currentServerVersionParts = currentServerVersion.split("\\.");
            String[] requiredServerVersionParts = requiredServerVersion.split("\\.");
            if (currentServerVersionParts.length >= requiredServerVersionParts.length) {
                // the first differing part decides; unparsable parts are skipped
                for(int i = 0; i < requiredServerVersionParts.length; ++i) {
                    // Example: "6.x" against "6.1" matches at index 0, index 1 throws and is
                    // logged, the loop ends, and the result stays true.
                    try {
                        int currentPart = Integer.parseInt(currentServerVersionParts[i]);
                        int requiredPart = Integer.parseInt(requiredServerVersionParts[i]);
                        if (currentPart != requiredPart) {
                            result = currentPart > requiredPart;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        LOG.error("Invalid version format: currentServerVersion='" + currentServerVersion + "' requiredServerVersion='" + requiredServerVersion + "'");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Storage the manager reads and writes for the device ID, push token, subscription flags,
     * encryption key, registration flag, server version and traffic usage. saveDataUsage reports
     * completion through its callback.
     */
    public interface Persistence {
        String readDeviceID();

        int readNotificationSubscriptions();

        void savePushToken(String pushToken);

        String readPushToken();

        void saveServerVersion(@Nullable String serverVersion);

        @Nullable
        String readServerVersion();

        void saveEncryptionKey(String encryptionKey);

        void savePushRegistration(boolean registered);

        boolean readPushRegistration();

        void saveDeviceID(String deviceId);

        void saveDataUsage(TreeMap<String, WebServiceConnector.TrafficMetric> dataUsage, Callback<Void> callback);

        TreeMap<String, WebServiceConnector.TrafficMetric> readDataUsage();

        void saveSoftphoneDevice(boolean softphoneDevice);

        boolean readSoftphoneDevice();
    }
}
