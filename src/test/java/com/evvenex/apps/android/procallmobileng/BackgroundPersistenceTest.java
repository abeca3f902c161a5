/*
 * Checks in two JVMs that saved data survives a restart. This process logs alice in, receives a
 * chat, a journal entry and favourites, then sends the app to the background. It waits until the
 * session has ended and all four stores hold that data. It then copies the app's databases and
 * shared_prefs folders to a temporary folder and starts SecondStart in a new JVM, pointing it at
 * that copy through -Dsaved. The test passes only if that process exits with 0; its output goes to
 * target/second-start.log.
 */
package com.evvenex.apps.android.procallmobileng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvenex.apps.android.procallmobileng.db.ChatDBHelper;
import com.evvenex.apps.android.procallmobileng.db.ContactDBHelper;
import com.evvenex.apps.android.procallmobileng.db.GroupClusterDBHelper;
import com.evvenex.apps.android.procallmobileng.db.JournalDBHelper;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.JournalService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class BackgroundPersistenceTest
{
	/** In the background the app saves favourites, chats and journal; its next start shows them before it logs in. */
	@Test
	public void backgroundSavesAndNextStartShowsSavedData() throws Exception
	{
		// Constructing AppUnderTest already logs alice in and registers the push token.
		final AppUnderTest app = new AppUnderTest();
		final String conversation = app.bobWrites("See you at five");
		app.server.server.domain(JournalService.class).addCallEntries("call-1", "sip:bob@uc.example", "sip:alice@uc.example",
				AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT, Instant.now(), 30);
		final ProcallApp procall = ProcallApp.getInstance();
		// Waits until all three kinds of data have reached the app before it is backgrounded, so
		// the saving step has something to save.
		AppUnderTest.waitFor(() -> procall.getChatManager().getChat(conversation) != null && procall.getJournalManager().search("call-1") != null
				&& !procall.getContactManager().getFavoriteGroups().isEmpty());

		app.toBackground();
		// Each round reads the tables afresh and needs alice logged out plus a match in all four
		// stores.
		AppUnderTest.waitFor(() -> !app.loggedIn() && new JournalDBHelper().<AsnNetDatabaseJournal>read(null).stream().anyMatch(entry -> entry.getU8sConnectionID().equals("call-1"))
				&& new ChatDBHelper().<ChatWrapper>read(null).stream().anyMatch(chat -> chat.getConversationId().equals(conversation))
				&& new ContactDBHelper().<ContactWrapper>read(null).stream().anyMatch(contact -> "Bob Brenner".equals(contact.getDisplayName()))
				&& !new GroupClusterDBHelper().read(null).isEmpty());

		// The DB is closed and pending SharedPreferences writes are flushed before copying, so the
		// copied files are complete.
		app.server.stop();
		procall.getDbHelper().close();
		android.app.QueuedWork.waitToFinish();
		final File saved = Files.createTempDirectory("saved-app").toFile();
		for (String folder : new String[] {"databases", "shared_prefs"})
		{
			// Only these two folders of the data directory are carried over to the second start.
			copyFolder(new File(procall.getDataDir(), folder), new File(saved, folder));
		}
		final Path log = Path.of("target", "second-start.log");
		// A separate JVM gives the second start fresh static and Robolectric state. The classpath
		// is read from target/classpath.txt, which must exist before the test runs.
		final Process secondStart = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx2g",
				"-Drobolectric.usePreinstrumentedJars=false", "-Dsaved=" + saved, "-cp", Files.readString(Path.of("target", "classpath.txt")).trim(),
				"org.junit.runner.JUnitCore", SecondStart.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Fails if the second start has not finished within 5 minutes.
		assertTrue(secondStart.waitFor(5, TimeUnit.MINUTES));
		assertEquals("second start, see " + log, 0, secondStart.exitValue());
	}

	private static void copyFolder(File from, File to) throws Exception
	{
		to.mkdirs();
		// Copies one level deep; a subfolder would be copied as an empty folder.
		for (File file : from.listFiles())
		{
			Files.copy(file.toPath(), new File(to, file.getName()).toPath());
		}
	}
}
