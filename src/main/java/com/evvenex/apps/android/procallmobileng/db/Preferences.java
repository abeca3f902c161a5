/*
 * Stores the app's settings in Android SharedPreferences. Most values go to the "UserDefaults"
 * file reached through getApplicationPreferences, and line labels go to separately named files.
 * Static read and save methods map each setting to a key constant. Writes take an editor, put the
 * values and call apply, so the in-memory preferences change at once and the disk write happens
 * asynchronously. Some reads migrate legacy values as they go: readDefaultLineId turns a stored
 * default phone number into a line id, and readLineLabel moves phone-number-keyed labels into the
 * line-label file. The own contact and trusted certificates are kept as Base64 text of Java
 * serialization through objectToString and stringToObject, and certificates are indexed by a set
 * of fingerprints. The instance methods implement LoginParameterStorage by delegating to the
 * static login-parameter and logged-in-flag methods.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.model.CertificateWrapper;
import com.evvenex.apps.android.procallmobileng.utils.Crypt;
import com.evvenex.asnconnector.connection.LoginParameterStorage;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapperMutable;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.scottyab.aescrypt.AESCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond key constants and a logger; everything lives in
 * SharedPreferences, so the static methods need no instance, and an instance is only needed where
 * a LoginParameterStorage is expected.
 */
public class Preferences implements LoginParameterStorage {

    private static final String VALID = "VALID";

    private static final String PASSWORD = "PASSWORD";

    private static final String USER_NAME = "USER_NAME";

    private static final String URL = "URL";

    private static final String UCCONNECT_ENABLED = "UCCONNECT_ENABLED";

    private static final String UCCONNECT_ID = "UCCONNECT_ID";

    private static final String DEVICE_ID = "DeviceID";

    private static final String PUSH_TOKEN = "PushToken";

    private static final String PUSH_ENCRYPTION_KEY = "PushEncryptionKey";

    private static final String TRIGGER_CONNECTION_SERVICE_PHONE_ACCOUNT_ACTIVATION_COUNT = "TriggerConnectionServicePhoneAccountActivationCount";

    private static final String USER_WAS_ALREADY_LOGGED_IN = "UserWasLoggedInFlag";

    private static final String CONTROLLER = "CONTROLLER";

    private static final String ME = "me";

    private static final String LAST_LOG = "LastLog";

    /**
     * Key of a string set of certificate fingerprints; each fingerprint is in turn a key in the
     * same file whose value is that certificate, serialized by objectToString.
     */
    private static final String CERTIFICATE_SET_KEY = "Certs";

    @Nonnull
    public static final String SOFTPHONE_DEVICE_KEY = "SOFTPHONE";

    /**
     * Used when no softphone flag is stored, both by readSoftphoneDevice and by
     * readLoginParameters.
     */
    public static final boolean SOFTPHONE_DEVICE_DEFAULT = true;

    private static final String SERVER_VERSION = "ServerVersion";

    private static final String BETA = "Beta";

    private static final String STATIC_RIGHTS = "static_rights";

    private static final String CUSTOM_NUMBERS = "CustomNumbers";

    /**
     * Key of the string set of traffic metric names; the name plus DATA_USAGE_SIZE_SUFFIX holds
     * the size and the name plus DATA_USAGE_COUNT_SUFFIX holds the count, so metric "login" is
     * stored under "loginS" and "loginC".
     */
    private static final String DATA_USAGE_KEYS = "dataUsageKeys";

    private static final String DATA_USAGE_SIZE_SUFFIX = "S";

    private static final String DATA_USAGE_COUNT_SUFFIX = "C";

    private static final String DEFAULT_LINE_ID = "default_line_id";

    /**
     * Legacy key read only by readDefaultPhoneNumber and removed once readDefaultLineId has
     * migrated it.
     */
    @Deprecated
    private static final String DEFAULT_PHONE_NUMBER = "default_phone_number";

    @Nonnull
    public static final String IS_PUSH_AVAILABLE = "isPushAvailable";

    /**
     * Name of a separate preferences file of labels keyed by phone number, read only by
     * readLineLabel to move entries into LINE_LABELS.
     */
    @Deprecated
    @Nonnull
    public static final String LINENAMES = "lineNames";

    /**
     * Name of a separate preferences file of labels keyed by line id, not a key inside the
     * application file.
     */
    @Nonnull
    public static final String LINE_LABELS = "lineLabels";

    private static final String CALL_DIRECTLY_USING_SOFTPHONE = "dialDirectlySoftphone";

    private static final String PLAY_STORE_FEEDBACK = "ShowRatingDialog";

    /**
     * Holds epoch milliseconds written by saveNextDateForRatingDialog.
     */
    private static final String PLAY_STORE_SHOW_NEXT_DATE = "ShowPlayStoreRatingDialogNextDate";

    /**
     * Holds the last counted day as a yyyy-MM-dd string, compared in firstLoginToday.
     */
    private static final String LAST_APP_USAGE = "LastAppUsage";

    private static final String COUNT_OF_LOGINS = "CountOfLogins";

    private static final String COUNT_OF_PLAYSTORE_DIALOG_SHOWN = "DialogShownToUser";

    /**
     * Holds the epoch milliseconds at which the rating dialog counter may next be reset.
     */
    private static final String PLAYSTORE_RATING_PERIOD_OF_TIME = "RatingPeriodOfTime";

    private static Logger LOG = LoggerFactory.getLogger(Preferences.class);

    /**
     * @param lineId may be null
     */
    public static void saveDefaultLineId(@Nullable String lineId) {
        // A null lineId is written with putString, which SharedPreferences treats as removing the
        // key, so readDefaultLineId then falls back to the legacy phone number.
        SharedPreferences prefs = getApplicationPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(DEFAULT_LINE_ID, lineId);
                editor.apply();
            }
        }
    }

    /**
     * @return a <tt>String</tt> containing the identifier of the user's default {@link LineWrapper}; may return
     * <tt>null</tt>
     */
    @Nullable
    public static String readDefaultLineId() {
        SharedPreferences       preferences = getApplicationPreferences();
        @Nullable final String  lineId;

        // The current key takes precedence; the legacy phone number is looked at only when no line
        // id is stored or the preferences are unavailable.
        lineId = (preferences != null) ? preferences.getString(DEFAULT_LINE_ID, null) : null;
        if (lineId == null) {
            final String        defaultPhoneNumber = readDefaultPhoneNumber();

            if (defaultPhoneNumber != null) {
                // Migration needs a line with that number in the CTI manager; if none is found,
                // null is returned and the legacy value is kept, so a later call can retry once
                // lines are known.
                final LineWrapper   line = ProcallApp.getInstance().getCtiManager().getFirstLineByPhoneNumber(defaultPhoneNumber);

                if (line != null) {
                    final String    ret = line.getLineId();

                    // The found line is made the default in the CTI manager before the legacy
                    // value is removed; this method itself does not write the id under
                    // DEFAULT_LINE_ID.
                    ProcallApp.getInstance().getCtiManager().setDefaultLine(line);

                    // cleanup old setting detail
                    removeDefaultPhoneNumber();

                    return ret;
                }

            }
        }

        return lineId;
    }

    /**
     * @deprecated legacy setting, only read to migrate it to the default line id
     */
    @Deprecated
    @Nullable
    private static String readDefaultPhoneNumber() {
        SharedPreferences       preferences = getApplicationPreferences();
        @Nullable final String  defaultPhoneNumber = (preferences != null) ? preferences.getString(DEFAULT_PHONE_NUMBER, null) : null;

        return defaultPhoneNumber;
    }

    /**
     * @deprecated legacy setting, removed after migration
     */
    @Deprecated
    private static void removeDefaultPhoneNumber() {
        SharedPreferences prefs = getApplicationPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.remove(DEFAULT_PHONE_NUMBER);
                editor.apply();
            }
        }
    }

    public static void saveStaticRights(int staticRights) {
        // Unlike the methods above, this and most later writers use the preferences without a null
        // check. Readers get 0 when nothing is stored.
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putInt(STATIC_RIGHTS, staticRights);
        editor.apply();
    }

    public static int readStaticRights() {
        return getApplicationPreferences().getInt(STATIC_RIGHTS, 0);
    }

    public static void saveCustomNumbers(@Nonnull TreeSet<String> customNumbers) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putStringSet(CUSTOM_NUMBERS, customNumbers);
        editor.apply();
    }

    @Nonnull
    public static TreeSet<String> getCustomNumbers() {
        Set<String> customNumbers = getApplicationPreferences().getStringSet(CUSTOM_NUMBERS, null);
        // The returned set is copied into a new TreeSet, which gives sorted order and a set the
        // caller may modify; when nothing is stored an empty set is returned.
        return customNumbers == null ? new TreeSet<>() : new TreeSet<>(customNumbers);
    }

    /**
     * Save OwnContact in prefs.
     * 
     * @param ownContact
     *            may be <tt>null</tt> to clear the stored <tt>OwnContact</tt>
     */
    public static void saveOwnContact(@Nullable ContactWrapper ownContact) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        if (ownContact == null) {
            // Writing null removes the key, so readOwnContact then returns null.
            editor.putString(ME, null);
        } else {
            // Only a contact without presence may be stored, so presence is never part of the
            // serialized text.
            UniversalAssert.check(ownContact.getPresence() == null);
            editor.putString(ME, objectToString(ownContact));
        } // if
        editor.apply();
    } // saveOwnContact

    /**
     * Read OwnContact from prefs
     * 
     * @return contact the <tt>OwnContact</tt> stored with <tt>saveOwnContact</tt>
     */
    @Nullable
    public static ContactWrapper readOwnContact() {
        String ownContactString = getApplicationPreferences().getString(ME, null);
        if (ownContactString == null) {
            return null ; 
        } else {
        	// stringToObject yields null on any deserialization failure, which is passed on as
        	// null.
        	ContactWrapper ownContact = (ContactWrapper) stringToObject(ownContactString);
        	if (ownContact == null) {
        		return null ;
        	} else {
        		// A new ContactWrapperMutable built from the deserialized contact is returned on
        		// each call.
        		return new ContactWrapperMutable(ownContact);
        	}
        } // if
    } // readOwnContact

    /**
     * Trust is decided by fingerprint membership: the certificate's fingerprint, computed through
     * CertificateWrapper, must be in the stored set. The result is false when the preferences or
     * the set are missing, and each case is logged.
     */
    public static boolean isTrustedCertificate(@Nonnull X509Certificate cert) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException,
            IOException {

        boolean trusted = false;

        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            Set<String> certificateFingerprints = pref.getStringSet(CERTIFICATE_SET_KEY, null);
            if (certificateFingerprints != null) {
                trusted = certificateFingerprints.contains(new CertificateWrapper(cert).getFingerPrint());
            } else {
                LOG.error(Preferences.class.getCanonicalName() + ".isTrustedCertificate: certs is null.");
            }
        } else {
            LOG.error(Preferences.class.getCanonicalName() + ".isTrustedCertificate: pref is null.");
        }

        return trusted;
    }

    /**
     * Adds new certificate to prefs
     */
    public static void addCertificate(@Nonnull X509Certificate cert) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException,
            IOException {
        // The fingerprint set and the serialized certificate are written in one editor and one
        // apply, so both appear together. Adding the same certificate twice leaves the set
        // unchanged and overwrites its entry.
        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            Set<String> certificateFingerprints = pref.getStringSet(CERTIFICATE_SET_KEY, null);
            if (certificateFingerprints == null) {
                certificateFingerprints = new HashSet<>();
            } else {
                // the set returned by the preferences must not be modified
                certificateFingerprints = new HashSet<>(certificateFingerprints);
            }
            //editor shouldnt be null
            SharedPreferences.Editor editor = pref.edit();
            String fingerprint = new CertificateWrapper(cert).getFingerPrint();
            certificateFingerprints.add(fingerprint);

            // If serialization fails this is null, and putString with null leaves no entry under
            // the fingerprint; getStoredCertificates skips fingerprints that have no entry.
            String serialized = objectToString(cert);

            if (editor != null) {

                editor.putString(fingerprint, serialized);
                editor.putStringSet(CERTIFICATE_SET_KEY, certificateFingerprints);

                editor.apply();
            } else {
                LOG.error(Preferences.class.getCanonicalName() +
                        ".addCertificate: editor is null. Could not add certificate " +
                        cert.toString());
            }
        } else {
            LOG.error(Preferences.class.getCanonicalName() +
                    ".addCertificate: pref is null. Could not add certificate " +
                    cert.toString());
        }

    }

    @Nonnull
    public static List<X509Certificate> getStoredCertificates() throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException,
            IOException {
        // Certificates come back in the iteration order of the stored set, which is not sorted.
        // The list is empty when nothing is stored or the preferences are missing.
        List<X509Certificate> certList = new ArrayList<>();

        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            Set<String> certificateFingerprints = pref.getStringSet(CERTIFICATE_SET_KEY, null);
            if (certificateFingerprints != null) {

                for (String fingerprint : certificateFingerprints) {
                    // A fingerprint without a stored entry is skipped rather than failing the
                    // whole read.
                    String certificateSerialized = pref.getString(fingerprint, null);
                    if (certificateSerialized == null) {
                        continue;
                    }
                    certList.add((X509Certificate) stringToObject(certificateSerialized));

                }

            } else {
                LOG.error(Preferences.class.getCanonicalName() +
                        ".getStoredCertificates: certs is null.");
            }
        } else {
            LOG.error(Preferences.class.getCanonicalName() + ".getStoredCertificates: pref is null.");
        }
        return certList;

    }

    /**
     * Create a String from the <tt>Serializable</tt>.
     *
     * @param o
     *            the <tt>Serializable</tt> may <b>not</b> be <tt>null</tt>
     * @return a <tt>String</tt> serialized from the specified <tt>Serializable</tt>, or <tt>null</tt>
     */
    @Nullable
    public static String objectToString(@Nonnull Serializable o) {
        // Works in two stages: Java serialization into a byte array, then Base64 text of those
        // bytes. Base64.DEFAULT inserts line breaks into long output, and stringToObject decodes
        // with the same flag, which accepts them. Any IOException, such as an object graph with a
        // non-serializable field, is printed and returns null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            byte[] bytes = baos.toByteArray();
            baos.close();

            ByteArrayOutputStream baosB64 = new ByteArrayOutputStream();
            OutputStream b64os = new Base64OutputStream(baosB64, Base64.DEFAULT);
            b64os.write(bytes);
            b64os.close();
            baosB64.close();
            // Base64 output is ASCII, so the platform default charset of new String produces the
            // same text on any device.
            return new String(baosB64.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Create an Object from the <tt>String</tt>.
     *
     * @param s
     *            the <tt>String</tt> may <b>not</b> be <tt>null</tt>
     * @return the <tt>Object</tt> deserialized from the specified <tt>String</tt>, or <tt>null</tt>
     */
    @Nullable
    public static Object stringToObject(@Nonnull String s) {
        // Reverses objectToString by decoding Base64 and then reading one serialized object. Any
        // exception, including bad Base64, an unknown class or a truncated stream, is printed and
        // gives null.
        Object o = null;
        ObjectInputStream ois = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            InputStream b64is = new Base64InputStream(bais, Base64.DEFAULT);
            ois = new ObjectInputStream(b64is);
            o = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Deletes cert from prefs
     *
     * @param certWrapper cert to be deleted
     */
    public static void deleteCertificate(@Nonnull CertificateWrapper certWrapper) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException {

        // The fingerprint comes from the wrapper, so the certificate's entry key is removed even
        // when the fingerprint set is missing. Only the case where both exist updates the set.
        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            Set<String> certificateFingerprints = pref.getStringSet(CERTIFICATE_SET_KEY, null);

            SharedPreferences.Editor editor = pref.edit();

            String fingerprint = certWrapper.getFingerPrint();

            if (certificateFingerprints != null) {
                // the set returned by the preferences must not be modified
                certificateFingerprints = new HashSet<>(certificateFingerprints);
                certificateFingerprints.remove(fingerprint);

            } else {
                LOG.error(Preferences.class.getCanonicalName() +
                        ".deleteCertificate: certs is null. Could not delete certificate " +
                        certWrapper.toString());
            }
            if (editor != null) {

                editor.remove(fingerprint);
                if (certificateFingerprints != null) {
                    editor.putStringSet(CERTIFICATE_SET_KEY, certificateFingerprints);
                }

                editor.apply();
            } else {
                LOG.error(Preferences.class.getCanonicalName() +
                        ".deleteCertificate: editor is null. Could not delete certificate " +
                        certWrapper.toString());
            }
        } else {
            LOG.error(Preferences.class.getCanonicalName() +
                    ".deleteCertificate: pref is null. Could not delete certificate " +
                    certWrapper.toString());
        }
    }

    public static Date getLastCrashDialogShownDate() {
        // With no stored value this is 0, so the result is the epoch instant, which is earlier
        // than any real dialog date.
        Long lastLog = getApplicationPreferences().getLong(LAST_LOG, 0);
        return new Date(lastLog);
    }

    public static void setLastCrashDialogShownDate(@Nonnull Date newDate) {
        saveLong(LAST_LOG, newDate.getTime());
    }

    @Nonnull
    public static String readDeviceID() {
        // Returns an empty string, never null, when no device id has been saved.
        return StringUtils.getNonnull(getApplicationPreferences().getString(DEVICE_ID, ""));
    }

    public static void saveDeviceID(@Nonnull String deviceID) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putString(DEVICE_ID, deviceID);
        editor.apply();
    }

    @Nonnull
    public static String readPushToken() {
        // Starts as an empty string so the method returns "" both when no token is stored and when
        // the preferences are missing.
        String token = "";
        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            token = pref.getString(PUSH_TOKEN, "");
            token = StringUtils.getNonnull(token);
        } else {
            LOG.error(Preferences.class.getCanonicalName() + ".readPushToken: getApplicationPreferences() is null.");
        }
        return token;
    }

    public static void savePushToken(@Nonnull String pushToken) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putString(PUSH_TOKEN, pushToken);
        editor.apply();
    }

    @Nullable
    public static String readPushEncryptionKey() {
        String pushEncryptionKey = getApplicationPreferences().getString(PUSH_ENCRYPTION_KEY, null);
        return pushEncryptionKey;
    }

    /**
     * A null key is written with putString, which removes any stored encryption key.
     */
    public static void savePushEncryptionKey(@Nullable String pushEncryptionKey) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putString(PUSH_ENCRYPTION_KEY, pushEncryptionKey);
        editor.apply();
    }

    public static int readTriggerConnectionServicePhoneAccountActivationCount() {
        // Defaults to 0 when no count has been saved.
        int triggerConnectionServicePhoneAccountActivationCount = getApplicationPreferences().getInt(TRIGGER_CONNECTION_SERVICE_PHONE_ACCOUNT_ACTIVATION_COUNT, 0);
        return triggerConnectionServicePhoneAccountActivationCount;
    }

    public static void saveTriggerConnectionServicePhoneAccountActivationCount(int count) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putInt(TRIGGER_CONNECTION_SERVICE_PHONE_ACCOUNT_ACTIVATION_COUNT, count);
        editor.apply();
    }

    @Nullable
    public static String readServerVersion() {
        String serverVersion = getApplicationPreferences().getString(SERVER_VERSION, null);
        return serverVersion;
    }

    public static void saveServerVersion(@Nullable String serverVersion) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putString(SERVER_VERSION, serverVersion);
        editor.apply();
    }

    public static boolean isBetaEnabled() {
        // Beta is off unless it has been explicitly enabled.
        boolean beta = getApplicationPreferences().getBoolean(BETA, false);
        return beta;
    }

    public static void setBetaEnabled(boolean beta) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putBoolean(BETA, beta);
        editor.apply();
    }

    /**
     * @param parameters may be <tt>null</tt>
     */
    public static void savePreferredLoginParameters(@Nullable WebserviceLoginParameters parameters) throws MalformedURLException {

        // Only a non-null parameters object is written; null is logged and nothing in the stored
        // parameters changes. The VALID flag is not touched here and is only set through
        // setLoginParametersValid.
        if (parameters != null) {
            SharedPreferences.Editor editor = getApplicationPreferences().edit();
            editor.putString(USER_NAME, parameters.getUserName());

            Crypt crypt = ProcallApp.getInstance().getCrypt();

            // The password is stored only in encrypted form by the app's Crypt object, and a null
            // password is stored as an empty string. When Crypt is missing the PASSWORD key is
            // left as it was, so an older encrypted password stays in place.
            if (crypt != null) {
                editor.putString(PASSWORD,
                        parameters.getPassword() == null ?
                                "" : ProcallApp.getInstance().getCrypt().encrypt(parameters.getPassword()));
            } else {
                LOG.error("Preferences.savePreferredLoginParameters: " +
                        "ProcallApp.getInstance().getCrypt() is null.");
            }

            editor.putString(URL, parameters.getServerUrl());
            editor.putString(UCCONNECT_ID, parameters.getUcconnectId());
            editor.putBoolean(UCCONNECT_ENABLED, parameters.isUcconnect());
            editor.putBoolean(SOFTPHONE_DEVICE_KEY, parameters.isSoftphoneDevice());
            // A null controller is stored as "", which readLoginParameters turns back into null.
            editor.putString(CONTROLLER, parameters.getController() != null ? parameters.getController() : "");
            editor.apply();
        } else {
            LOG.error(Preferences.class.getCanonicalName() +
                    ".savePreferredLoginParameters: parameters is null. Could not save loginParameters.");
        }
    }

    /**
     * Writes the flag that readLoginParameters copies into WebserviceLoginParameters.setValid;
     * absent, it reads as false.
     */
    public static void setLoginParametersValid(boolean valid) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putBoolean(VALID, valid);
        editor.apply();
    }

    /**
     * @param trafficMap the traffic metrics to store, keyed by name
     */
    public static void saveTrafficMap(@Nonnull TreeMap<String, WebServiceConnector.TrafficMetric> trafficMap) {
        // The name set and the per-name values go into one apply. Names dropped from the map leave
        // their size and count entries in the file, but readTrafficMap ignores them because it
        // only walks the stored name set.
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putStringSet(DATA_USAGE_KEYS, trafficMap.keySet());

        for (Map.Entry<String, WebServiceConnector.TrafficMetric> entry : trafficMap.entrySet()) {
            final String                                key = entry.getKey();
            final WebServiceConnector.TrafficMetric     value = entry.getValue();

            editor.putLong(key + DATA_USAGE_SIZE_SUFFIX, value.size);
            // The count is narrowed to int by the cast, while the size keeps its long width.
            editor.putInt(key + DATA_USAGE_COUNT_SUFFIX, (int) value.count);
        }

        editor.apply();
    }

    /**
     * @return the stored traffic metrics; empty if none are stored
     */
    @Nonnull
    public static TreeMap<String, WebServiceConnector.TrafficMetric> readTrafficMap() {
        // The result is a TreeMap sorted by metric name, and it is empty when no name set is
        // stored. A missing size or count reads as 0.
        final TreeMap<String, WebServiceConnector.TrafficMetric>    ret = new TreeMap<>();
        final SharedPreferences                                     prefs = getApplicationPreferences();
        final Set<String>                                           keys = prefs.getStringSet(DATA_USAGE_KEYS, null);

        if (keys != null) {
            for (String key : keys) {
                final WebServiceConnector.TrafficMetric trafficMetric = new WebServiceConnector.TrafficMetric();

                trafficMetric.size = prefs.getLong(key + DATA_USAGE_SIZE_SUFFIX, 0);
                trafficMetric.count = prefs.getInt(key + DATA_USAGE_COUNT_SUFFIX, 0);

                ret.put(key, trafficMetric);
            }
        }

        return ret;
    }

    public static boolean readUserWasLoggedInFlag() {
        return getApplicationPreferences().getBoolean(USER_WAS_ALREADY_LOGGED_IN, false);
    }

    public static void saveUserWasLoggedInFlag(boolean userWasAlreadyLoggedIn) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putBoolean(USER_WAS_ALREADY_LOGGED_IN, userWasAlreadyLoggedIn);
        editor.apply();
        // Each save is logged with the new value.
        LOG.info("'UserWasLoggedInFlag' persistes to '" + userWasAlreadyLoggedIn + "'");
    }

    /**
     * @return the currently stored {@link WebserviceLoginParameters} from {@code Preferences}, or {@code null} if they
     * could not be created
     */
    @Nullable
    public static WebserviceLoginParameters readLoginParameters() {
        // Reads every login field from the application file and builds the parameters object.
        // Missing values get defaults: ucconnect false, softphone SOFTPHONE_DEVICE_DEFAULT, valid
        // false, and controller "" mapped to null.
        WebserviceLoginParameters       loginParameters = null;
        SharedPreferences               pref = getApplicationPreferences();
        String                          userName = pref.getString(USER_NAME, null);
        String                          password;
        String                          encryptedPassword = pref.getString(PASSWORD, null);

        // The password is decrypted only when one is stored and the app's Crypt is available;
        // otherwise it is null.
        password = (encryptedPassword != null && ProcallApp.getInstance().getCrypt() != null) ?
                ProcallApp.getInstance().getCrypt().decrypt(encryptedPassword) :
                null;

        String                          serverUrl = pref.getString(URL, null);
        String                          ucconnectId = pref.getString(UCCONNECT_ID, null) ;
        boolean                         isUcconnect = pref.getBoolean(UCCONNECT_ENABLED, false) ;
        boolean                         isSoftphoneDevice = pref.getBoolean(SOFTPHONE_DEVICE_KEY, SOFTPHONE_DEVICE_DEFAULT);
        String                          controller = pref.getString(CONTROLLER, "");

        try {
            // If the constructor throws MalformedURLException, for example for an unparsable
            // stored server URL, the exception is printed and null is returned.
            loginParameters = new WebserviceLoginParameters(serverUrl, userName, password);
            loginParameters.setUcconnect(isUcconnect);
            loginParameters.setUcconnectId(ucconnectId);
            loginParameters.setValid(pref.getBoolean(VALID, false));
            loginParameters.setSoftphoneDevice(isSoftphoneDevice);
            loginParameters.setController(StringUtils.isNullOrEmpty(controller) ? null : controller);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return loginParameters;
    }

    /**
     * All application settings share the "UserDefaults" file; mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences getApplicationPreferences() {
        return ProcallApp.getInstance().getSharedPreferences("UserDefaults", 0);
    }

    /**
     * Removes each fingerprint's certificate entry and then the fingerprint set itself. When the
     * set or the editor is missing, nothing is removed and an error is logged.
     */
    public void deleteCertificates() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

        SharedPreferences pref = getApplicationPreferences();
        if (pref != null) {
            Set<String> certificateFingerprints = pref.getStringSet(CERTIFICATE_SET_KEY, null);

            SharedPreferences.Editor editor = pref.edit();

            if (certificateFingerprints != null && editor != null) {

                for (String fingerprint : certificateFingerprints) {
                    editor.remove(fingerprint);
                    editor.apply();
                }
                certificateFingerprints.clear();
                editor.remove(CERTIFICATE_SET_KEY);
                editor.apply();

            } else {
                LOG.error(Preferences.class.getCanonicalName() +
                        ".deleteCertificates: certs OR editor is null. Could not delete certificates. ");
            }
        } else {
            LOG.error(Preferences.class.getCanonicalName() +
                    ".deleteCertificates: pref is null. Could not delete certificates. ");
        }

    }


    @Override
    public WebserviceLoginParameters getWebserviceLoginParameters() {
        // Delegates to the static reader, so the interface and direct static callers see the same
        // stored values.
        return readLoginParameters();
    }

    @Override
    public void setWebserviceLoginParameters(@Nonnull WebserviceLoginParameters webserviceLoginParameters) {
        // The save's checked MalformedURLException is printed and swallowed, because the interface
        // method does not declare it.
        try {
            savePreferredLoginParameters(webserviceLoginParameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean getUserWasAlreadyLoggedInFlag() {
        return readUserWasLoggedInFlag();
    }

    @Override
    public void setUserWasAlreadyLoggedInFlag(boolean loggedInFlag) {
        saveUserWasLoggedInFlag(loggedInFlag);
    }

    /**
     * @return {@code null} if encryption did not work
     */
    @Nullable
    public static String encrypt(@Nonnull String plainString) {
        try {
            // Encrypts with AESCrypt under a fixed password string, independent of the Crypt
            // object used for the stored login password. A GeneralSecurityException gives null.
            return AESCrypt.encrypt("AES_PASSWORD_PLACEHOLDER", plainString);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * @return {@code null} if decryption did not work
     */
    @Nullable
    public static String decrypt(@Nonnull String encryptedString) {
        try {
            // Must use the same password string as encrypt so that its output decrypts. Failure,
            // such as malformed input or a mismatched key, gives null.
            return AESCrypt.decrypt("AES_PASSWORD_PLACEHOLDER", encryptedString);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * Save in preferences whether the softphone device is used
     */
    public static void saveSoftphoneDevice(boolean isSoftphoneDevice) {
        // Shares SOFTPHONE_DEVICE_KEY with savePreferredLoginParameters, so either method
        // overwrites the value the other wrote.
        getApplicationPreferences().edit().putBoolean(SOFTPHONE_DEVICE_KEY, isSoftphoneDevice).apply();
    }

    /**
     * Reads from preferences whether the softphone device is used
     *
     * @return true if the softphone device is used;
     */
    public static boolean readSoftphoneDevice() {
        return getApplicationPreferences().getBoolean(SOFTPHONE_DEVICE_KEY, SOFTPHONE_DEVICE_DEFAULT);
    }

    @Nonnull
    public static String readLineLabel(@Nonnull String lineId) {
        // Looks in the line-label file by line id first. If nothing is there, it falls back to the
        // legacy file keyed by the line's phone number, copies any label found to the new file
        // under the line id and removes the legacy entry. For example, line "L1" with number "100"
        // and legacy "100" → "Office" ends with "L1" → "Office". It returns "" when neither file
        // has a label.
        String          label = getSharedPreferences(LINE_LABELS).getString(lineId, null);

        if (label != null) {
            return label;
        } else {
            LineWrapper line = ProcallApp.getInstance().getCtiManager().getLineWrapperById(lineId);

            if (line != null) {
                String phoneNumber = line.getPhoneNumber();

                if (phoneNumber != null) {
                    String label2 = getSharedPreferences(LINENAMES).getString(phoneNumber, null);

                    if (label2 != null) {
                        saveLineLabel(lineId, label2);
                        getSharedPreferences(LINENAMES).edit().remove(phoneNumber).apply();
                        return label2;
                    }
                }
            }
        }

        return "";
    }

    public static void saveLineLabel(@Nonnull String lineId, @Nonnull String label) {
        SharedPreferences.Editor    editor = getSharedPreferences(LINE_LABELS).edit();

        // An empty label removes the entry instead of storing "", so readLineLabel again tries the
        // legacy file before returning "".
        if (label.isEmpty()) {
            editor.remove(lineId);
        } else {
            editor.putString(lineId, label);
        }

        editor.apply();
    }

    @Nonnull
    public static SharedPreferences getSharedPreferences(@Nonnull String name) {
        // Opens any named private preferences file, so the line-label files stay separate from
        // "UserDefaults".
        return ProcallApp.getInstance().getSharedPreferences(name, 0);
    }

    /**
     * Save in preferences whether to dial directly using the softphone
     *
     * @param dialDirectlyUsingSoftphone
     */
    public static void saveDialDirectlyUsingSoftphone(boolean dialDirectlyUsingSoftphone) {
        getApplicationPreferences().edit()
                .putBoolean(CALL_DIRECTLY_USING_SOFTPHONE, dialDirectlyUsingSoftphone).apply();
    }

    /**
     * Reads from preferences whether to dial directly using the softphone
     *
     * @return true if dialing directly using the softphone;
     */
    public static boolean readDialDirectlyUsingSoftphone() {
        // Dialing directly through the softphone is off until it has been saved as true.
        return getApplicationPreferences().getBoolean(CALL_DIRECTLY_USING_SOFTPHONE, false);
    }

    public static boolean isPushAvailable() {
        // Push counts as available until it has been saved as false.
        return getApplicationPreferences().getBoolean(IS_PUSH_AVAILABLE, true);
    }

    public static void savePushAvailable(boolean isPushAvailable) {
        saveBoolean(IS_PUSH_AVAILABLE, isPushAvailable);
    }

    public static void clearOwnContact() {
    }

    /**
     * Generic boolean writer into the application file; it is used for the push, notification and
     * rating-dialog flags.
     */
    public static void saveBoolean(@Nonnull String KEY, boolean value) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putBoolean(KEY, value);
        editor.apply();
    }

    public static void saveLong(@Nonnull String KEY, long value) {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putLong(KEY, value);
        editor.apply();
    }

    public static boolean readBoolean(@Nonnull String key) {
        // Absent keys read as true, so each notification type counts as enabled until it is
        // switched off.
        return getApplicationPreferences().getBoolean(key, true);
    }

    public static boolean isNotificationForTextChatEnabled() {
        return isNotificationEnabled(R.string.textChatNotifications);
    }

    public static boolean isNotificationForIncomingCallsEnabled() {
        return isNotificationEnabled(R.string.incomingCallNotifications);
    }

    public static boolean isNotificationForMissedCallsEnabled() {
        return isNotificationEnabled(R.string.missedCallNotifications);
    }

    private static boolean isNotificationEnabled(int resId) {
        // The stored key is the text of the string resource, so changing that resource text makes
        // earlier saved settings unreachable.
        return readBoolean(ProcallApp.getInstance().getResources().getString(resId));
    }

    public static void setNotificationForTextChat(boolean enabled) {
        String key = ProcallApp.getInstance().getApplicationContext().getString(R.string.textChatNotifications);
        // The flag is written before the re-registration; apply updates the in-memory preferences
        // at once, so any read made during that call sees the new value. The same order holds in
        // the two setters below.
        saveBoolean(key, enabled);
        ProcallApp.getInstance().getSettingsManager().registerRemoteNotificationSubscriptions();
    }

    public static void setNotificationForIncomingCalls(boolean enabled) {
        String key = ProcallApp.getInstance().getApplicationContext().getString(R.string.incomingCallNotifications);
        saveBoolean(key, enabled);
        ProcallApp.getInstance().getSettingsManager().registerRemoteNotificationSubscriptions();
    }

    public static void setNotificationForMissedCalls(boolean enabled) {
        String key = ProcallApp.getInstance().getApplicationContext().getString(R.string.missedCallNotifications);
        saveBoolean(key, enabled);
        ProcallApp.getInstance().getSettingsManager().registerRemoteNotificationSubscriptions();
    }

    public static boolean showPlayStoreFeedbackDialog() {
        // The rating dialog may be shown until dontShowPlaystoreDialogAgain stores false.
        return getApplicationPreferences().getBoolean(PLAY_STORE_FEEDBACK, true);
    }

    public static void dontShowPlaystoreDialogAgain() {
        saveBoolean(PLAY_STORE_FEEDBACK, false);
    }

    /**
     * Adds the given number of calendar days in the default time zone to the current time. For
     * example, days = 7 stores the epoch milliseconds of the same clock time seven days ahead, and
     * a negative value stores a past time, so the check below passes at once.
     */
    public static void saveNextDateForRatingDialog(int days) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);

        saveLong(PLAY_STORE_SHOW_NEXT_DATE, c.getTime().getTime());
    }

    public static boolean checkIfItIsTimeToShowRatingDialogAgain() {
        // When nothing is stored or the value is 0, the dialog may be shown. Otherwise it may be
        // shown only once the stored moment is strictly in the past.
        long neededTimestamp = getApplicationPreferences().getLong(PLAY_STORE_SHOW_NEXT_DATE, 0);
        if (neededTimestamp > 0) {
            Date date = new Date(neededTimestamp);
            return date.before(new Date());
        }
        return true;
    }

    public static void saveSuccessfulLoginForToday() {
        // At most one login per local calendar day is counted. firstLoginToday records today's
        // date as a side effect, so later logins that day see false.
        if (firstLoginToday()) {
            final int currentCount = getCurrentCountOfLogins();
            final int newCount = currentCount + 1;
            SharedPreferences.Editor editor = getApplicationPreferences().edit();
            editor.putInt(COUNT_OF_LOGINS, newCount);
            editor.apply();
        }
    }

    private static boolean firstLoginToday() {
        String lastUsageDate = getApplicationPreferences().getString(LAST_APP_USAGE, "");
        Date date = new Date();
        // Dates are compared as yyyy-MM-dd strings in the default time zone. Two logins on the
        // same local day format to the same string, so only the first returns true.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate =  sdf.format(date);
        if (lastUsageDate.equals(currentDate)) {
            return false;
        } else {
            // The check also writes the new day, so calling it twice on one day returns true and
            // then false.
            SharedPreferences.Editor editor = getApplicationPreferences().edit();
            editor.putString(LAST_APP_USAGE, currentDate);
            editor.apply();
            return true;
        }
    }

    public static void resetCountOfSuccessfulLogin() {
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        // Zeroes the count but leaves LAST_APP_USAGE, so a later login on the same day is still
        // not counted.
        editor.putInt(COUNT_OF_LOGINS, 0);
        editor.apply();
    }

    public static int getCurrentCountOfLogins() {
        return getApplicationPreferences().getInt(COUNT_OF_LOGINS,0);
    }

    public static void savePlaystoreRatingDialogCount() {
        // Adds one to the stored count, starting from 0 when no count exists.
        final int current = getPlaystoreRatingDialogCount() + 1;
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putInt(COUNT_OF_PLAYSTORE_DIALOG_SHOWN, current);
        editor.apply();
    }

    public static int getPlaystoreRatingDialogCount() {
        return getApplicationPreferences().getInt(COUNT_OF_PLAYSTORE_DIALOG_SHOWN, 0);
    }

    private static void saveTimespotToOneYearInFuture() {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Stores the epoch milliseconds of the same clock time one calendar year from now.
        c.add(Calendar.YEAR, 1);
        saveLong(PLAYSTORE_RATING_PERIOD_OF_TIME, c.getTime().getTime());
    }

    public static void tryToResetPlaystoreRatingCounter() {
        // The first call, with no stored moment, only starts a one-year period and does not reset
        // the count. Later calls do nothing until that moment has passed; then they start a new
        // year and zero the dialog count.
        long neededTimestamp = getApplicationPreferences().getLong(PLAYSTORE_RATING_PERIOD_OF_TIME, 0);
        if (neededTimestamp > 0) {
            Date date = new Date(neededTimestamp);
            if (date.before(new Date())) {
                saveTimespotToOneYearInFuture();
                // year start (again)
                SharedPreferences.Editor editor = getApplicationPreferences().edit();
                editor.putInt(COUNT_OF_PLAYSTORE_DIALOG_SHOWN, 0);
                editor.apply();
            }
        } else {
            saveTimespotToOneYearInFuture();
        }
    }

} // class Preferences
