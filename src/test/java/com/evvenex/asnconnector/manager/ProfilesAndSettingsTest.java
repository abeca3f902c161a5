/*
 * Builds PersistenceManager and SettingsManager on a ServerReplacement connector and logs in as
 * alice only afterwards, so each manager is in place before any data comes in. The profile test
 * gathers the profiles handed to its subscriber in a queue and checks the first. The settings test
 * gives SettingsManager an in-memory Persistence. It then waits for an encryption key to be saved
 * after setPushToken and checks the server version stored along the way.
 */
package com.evvenex.asnconnector.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PersistenceManager and SettingsManager as ProcallApp creates them, logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesAndSettingsTest
{
	private ServerReplacement uc;

	@Before
	public void start() throws Exception
	{
		uc = new ServerReplacement();
	}

	@After
	public void stop() throws Exception
	{
		uc.stop();
	}

	@Test
	public void presenceProfilesAreReadFromThePersistenceStore() throws Exception
	{
		WebServiceConnector connector = uc.connector("d1");
		PersistenceManager persistenceManager = new PersistenceManager(connector);
		BlockingQueue<PresenceProfileWrapper> profiles = new LinkedBlockingQueue<>();
		// Subscribing before logIn means no profile delivered during the login is missed.
		persistenceManager.addPresenceProfilesSubscriber(new EventListener<PresenceProfileWrapper>(PresenceProfileWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<PresenceProfileWrapper> added)
			{
				profiles.addAll(added);
			}
		});
		uc.logIn(connector, "alice");
		// Waits up to 20 seconds; on timeout poll gives null and assertNotNull fails. Only the
		// first profile is checked.
		PresenceProfileWrapper meeting = profiles.poll(20, TimeUnit.SECONDS);
		assertNotNull(meeting);
		assertEquals("In a meeting", meeting.getDisplayName());
		assertEquals(AsnAbsentStateEnum.EABSENTSTATEBUSY, meeting.getAbsentState());
		assertEquals("1 h", meeting.getRuntimeReadableString());
	}

	@Test
	public void aPushTokenIsRegisteredWithTheServerAndItsKeyKept() throws Exception
	{
		WebServiceConnector connector = uc.connector("d1");
		Settings settings = new Settings();
		SettingsManager settingsManager = new SettingsManager(connector, "android.com.evvenex.apps.android.procallmobileng", settings);
		uc.logIn(connector, "alice");
		settingsManager.setPushToken("token-1");
		// Blocks until saveEncryptionKey has queued a key.
		assertNotNull(settings.keys.poll(20, TimeUnit.SECONDS));
		// The manager must also have saved the server's version through saveServerVersion.
		assertEquals("7.1.0", settings.serverVersion);
	}

	/** Settings in memory, as Preferences keeps them for the app. */
	private static class Settings implements SettingsManager.Persistence
	{
		/**
		 * Lets the test block until the manager saves a key.
		 */
		final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
		/**
		 * Volatile, so a write made from another thread is seen by the test thread.
		 */
		volatile String serverVersion;
		/**
		 * Holds whatever saveDeviceID stores, so a device id assigned during the test is read back
		 * later.
		 */
		private String deviceId = "";
		private String pushToken;

		@Override
		public String readDeviceID()
		{
			return deviceId;
		}

		@Override
		public int readNotificationSubscriptions()
		{
			// Subscribes to every notification type.
			return AsnAppsRegisterPushTypeFlags.ESUBSCRIBETOALL.getValue();
		}

		@Override
		public void savePushToken(String pushToken)
		{
			this.pushToken = pushToken;
		}

		@Override
		public String readPushToken()
		{
			return pushToken;
		}

		@Override
		public void saveServerVersion(String serverVersion)
		{
			this.serverVersion = serverVersion;
		}

		@Override
		public String readServerVersion()
		{
			return serverVersion;
		}

		@Override
		public void saveEncryptionKey(String encryptionKey)
		{
			// LinkedBlockingQueue rejects null with a NullPointerException, so a null key is
			// skipped rather than thrown back into the manager's call.
			if (encryptionKey != null)
			{
				keys.add(encryptionKey);
			}
		}

		/**
		 * Registration is not kept: readPushRegistration returns false every time.
		 */
		@Override
		public void savePushRegistration(boolean registered)
		{
		}

		@Override
		public boolean readPushRegistration()
		{
			return false;
		}

		@Override
		public void saveDeviceID(String deviceId)
		{
			this.deviceId = deviceId;
		}

		@Override
		public void saveDataUsage(TreeMap<String, WebServiceConnector.TrafficMetric> dataUsage, Callback<Void> callback)
		{
			// Data usage is not stored; the save completes at once, and each read gives a new
			// empty map.
			callback.call(null);
		}

		@Override
		public TreeMap<String, WebServiceConnector.TrafficMetric> readDataUsage()
		{
			return new TreeMap<>();
		}

		/**
		 * The softphone flag is not kept; readSoftphoneDevice returns false.
		 */
		@Override
		public void saveSoftphoneDevice(boolean softphoneDevice)
		{
		}

		@Override
		public boolean readSoftphoneDevice()
		{
			return false;
		}
	}
}
