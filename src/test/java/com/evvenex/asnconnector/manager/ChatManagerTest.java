/*
 * Tests chatting between alice and bob, each a ChatUser made by ChatUserApp.isolated on one
 * ServerReplacement, so that each user runs a separate copy of the client's classes. A test acts
 * through one user and then uses until to wait for the effect in the other's app, since delivery
 * is asynchronous. Files to be sent and each user's storage live in a TemporaryFolder that JUnit
 * clears after each test. The last test drives a FileTransferManager directly, with a store whose
 * save always throws.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatEventMessage;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chats and their files between two users, each logged in to the server replacement through the managers of an app of his own. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest
{
	private static final String ALICE = "sip:alice@uc.example";
	private static final String BOB = "sip:bob@uc.example";
	/**
	 * Carol never logs in; she is only invited and looked for among the parties.
	 */
	private static final String CAROL = "sip:carol@uc.example";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ServerReplacement uc;
	private ChatUser alice;
	private ChatUser bob;

	@Before
	public void logIn() throws Exception
	{
		uc = new ServerReplacement();
		// Each user has a separate folder, so ChatUserApp.file can check that a download landed in
		// the receiver's folder.
		alice = ChatUserApp.isolated(uc, "alice", folder.newFolder());
		bob = ChatUserApp.isolated(uc, "bob", folder.newFolder());
	}

	@After
	public void stop() throws Exception
	{
		uc.stop();
	}

	@Test
	public void aTextArrivesInTheOthersConversationAndChatListWithReadReceiptAndTyping() throws Exception
	{
		// The chat has to be opened first, because send only finds a chat once the app has
		// reported it.
		alice.open(BOB);
		alice.send(BOB, "Lunch at noon?");
		until("bob's conversation", () -> bob.messages(ALICE).contains("Lunch at noon?"));
		// The chat list shows the sender's display name, not the address.
		until("bob's chat list", () -> bob.overview().contains("Alice Archer"));
		bob.read(ALICE);
		until("read receipt", () -> "READ".equals(alice.status(BOB, "Lunch at noon?")));
		bob.typing(ALICE, true);
		until("bob typing", () -> alice.typists(BOB).contains(BOB));
	}

	@Test
	public void aGroupChatIsCreatedRenamedAndGetsAThirdMember() throws Exception
	{
		alice.group("Plans", BOB);
		// Parties are the remote members only, so bob sees just alice.
		until("bob's group chat", () -> bob.parties("Plans").equals(List.of(ALICE)));
		alice.rename("Plans", "Launch plans");
		until("renamed", () -> bob.parties("Launch plans").equals(List.of(ALICE)));
		alice.invite("Launch plans", CAROL);
		until("carol in it", () -> bob.parties("Launch plans").equals(List.of(ALICE, CAROL)));
	}

	@Test
	public void aMessageIsForwarded() throws Exception
	{
		alice.open(BOB);
		alice.send(BOB, "The minutes");
		alice.group("Team", BOB);
		// Waits for both chats, since forward looks the message up in the one-to-one chat and
		// sends it into the group.
		until("group chat", () -> alice.parties("Team").contains(BOB) && !alice.messages(BOB).isEmpty());
		alice.forward(BOB, "The minutes", "Team");
		// A forwarded message is read back as "origin > text", with the origin being alice's
		// address.
		until("forwarded", () -> bob.messages("Team").equals(List.of(ALICE + " > The minutes")));
	}

	@Test
	public void aFileIsDownloadedByTheOtherWithTheSameBytes() throws Exception
	{
		byte[] bytes = send("report.pdf", 50_000);
		until("bob's copy", () -> bob.file(ALICE, "report.pdf") != null);
		assertArrayEquals(bytes, bob.file(ALICE, "report.pdf"));
	}

	@Test
	public void transfersBrokenOffResumeWithoutLosingData() throws Exception
	{
		// Each user logs out as soon as the next transfer it sees has moved some bytes. reconnect
		// waits until that user's broken transfer is pending again, so alice resumes before bob's
		// broken transfer is awaited.
		alice.loseConnectionDuringNextTransfer();
		bob.loseConnectionDuringNextTransfer();
		byte[] bytes = send("video.mp4", 300_000);
		alice.reconnect();
		bob.reconnect();
		until("bob's copy", () -> bob.file(ALICE, "video.mp4") != null);
		assertArrayEquals(bytes, bob.file(ALICE, "video.mp4"));
	}

	@Test
	public void aFailedSaveKeepsTheTransfersKnown() throws Exception
	{
		File file = folder.newFile("notes.txt");
		Files.write(file.toPath(), "notes".getBytes());
		FileTransferManager files = new FileTransferManager(uc.connector("c"), new FileTransferManager.Persistence()
		{
			@Override
			public void requestFilePermission(Callback<Boolean> completionHandler)
			{
				completionHandler.call(true);
			}

			@Override
			public String getStoragePath()
			{
				return file.getParent();
			}

			@Override
			public List<FileTransferWrapper> readFileTransfers(AbstractManager.Revision revision)
			{
				return null;
			}

			@Override
			public void saveFileTransfers(List<FileTransferWrapper> fileTransfers, AbstractManager.Revision revision, Callback<Void> completionHandler)
			{
				// Every save fails, as on a full disk.
				throw new IllegalStateException("disk full");
			}

			@Override
			public void broadcastFileChange(String localURI)
			{
			}
		}, message -> {});
		BlockingQueue<Object> done = new LinkedBlockingQueue<>();
		// The callback receives the new transfer wrapper, which is then polled below.
		files.initiateNewUploadFileItemAsync(file.getPath(), "", "notes.txt", "text/plain", done::add);
		// The manager looks transfers up by a chat event, so the test builds one that carries only
		// the upload's metadata.
		AsnChatEvent event = new AsnChatEvent();
		event.setAsnChatMessage(new AsnChatEventMessage());
		event.getAsnChatMessage().setAsnBinaryDescription(((FileTransferWrapper) done.poll(20, TimeUnit.SECONDS)).generateMetaData());
		// The handler has to run even though saving throws; otherwise the poll below returns null.
		files.persistData(nothing -> done.add("saved"));
		assertEquals("saved", done.poll(20, TimeUnit.SECONDS));
		// Even after the failed save, the transfer can still be found, together with its local
		// path.
		assertEquals(file.getPath(), files.getFileTransferWrapper(event).getLocalUri());
	}

	/** Alice sends bob a file of random bytes in their chat. */
	private byte[] send(String name, int size) throws Exception
	{
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable for a given size.
		new Random(size).nextBytes(bytes);
		File file = new File(folder.newFolder(), name);
		Files.write(file.toPath(), bytes);
		alice.open(BOB);
		alice.send(BOB, "Here it comes");
		// Waits until the text has reached bob, so the chat exists on his side before the file
		// follows.
		until("chat", () -> bob.messages(ALICE).contains("Here it comes"));
		alice.sendFile(BOB, file.getPath());
		return bytes;
	}
}
