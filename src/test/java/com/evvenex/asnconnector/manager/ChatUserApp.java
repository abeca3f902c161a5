/*
 * Implements ChatUser by wiring one user's client as the app does: a connector, a ContactManager
 * with an empty store, and a FileTransferManager and ChatManager that share a Store on the user's
 * folder, plus a ChatGroupController over them. The chatView subscriber keeps known up to date
 * with the chats the manager reports, and every lookup by chat name searches that list. A file
 * transfer subscriber records each transfer by id and can log the connector out in the middle of
 * one. isolated loads these classes again through a class loader for each user and points the copy
 * at the test's shared server. The queries read state at the moment they are called, so tests poll
 * them with until.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertTrue;

import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatParty;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.ChatGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.MimeTypeUtils;
import com.evvenex.procallclient.controller.ChatGroupController;
import com.evvenex.procallclient.util.ObservableList;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objenesis.ObjenesisStd;

/**
 * One user's chat as the app runs it: connector, contact, file transfer and chat managers made as ProcallApp makes them
 * (storing nothing, files in a folder of their own), the chat list controller, chats opened as ChatFragment opens
 * them. isolated() loads the client's classes for it once more, so that their statics (ChatManager's own address, the
 * file folder) are this user's alone, as in an app of its own.
 */
public class ChatUserApp implements ChatUser
{
	private final File folder;
	private final ServerReplacement uc;
	private final String login;
	private final WebServiceConnector connector;
	private final ChatManager chats;
	private final FileTransferManager files;
	private final ChatGroupController chatList;
	/**
	 * Copy-on-write because manager events add to it on their own threads while the test thread
	 * iterates over it.
	 */
	private final List<ChatWrapper> known = new CopyOnWriteArrayList<>();
	/**
	 * The latest wrapper the manager reported for each transfer id.
	 */
	private final Map<String, FileTransferWrapper> transfers = new ConcurrentHashMap<>();
	/**
	 * Set by loseConnectionDuringNextTransfer and cleared on first use, so only one transfer is
	 * broken off.
	 */
	private volatile boolean breakOff;
	/**
	 * Id of the transfer that was broken off; reconnect waits on it.
	 */
	private volatile String broken;
	private final EventListener<ChatWrapper> chatView = new EventListener<ChatWrapper>(ChatWrapper.class)
	{
		@Override
		public void onEvent(Action action, List<ChatWrapper> changed)
		{
			for (ChatWrapper chat : changed)
			{
				// Replaces the older wrapper of the same chat, comparing both ways, and drops it
				// for good on REMOVED. This keeps one wrapper per chat, holding the latest state.
				known.removeIf(old -> old.equals(chat) || chat.equals(old));
				if (action != Action.REMOVED)
				{
					known.add(chat);
				}
			}
		}
	};

	public ChatUserApp(ServerReplacement uc, String login, File folder) throws Exception
	{
		this.folder = folder;
		this.uc = uc;
		this.login = login;
		connector = uc.connector(login + "-phone");
		ContactManager contacts = new ContactManager(connector, new ContactManagerTest.Store(0));
		Store store = new Store(folder);
		files = new FileTransferManager(connector, store, message -> {});
		chats = new ChatManager(connector, files, store);
		chatList = new ChatGroupController(chats, contacts, new ObservableList<>());
		// Subscribed before the login, so the initial chats reach known.
		chats.addChatSubscriber(chatView);
		files.addSubscriber(new EventListener<FileTransferWrapper>(FileTransferWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<FileTransferWrapper> changed)
			{
				for (FileTransferWrapper transfer : changed)
				{
					transfers.put(transfer.getId(), transfer);
					// Breaks off only after some bytes have moved, so the resume has to continue a
					// partial transfer rather than start over.
					if (breakOff && transfer.getTransferStatus() == FileTransferWrapper.TransferStatus.PROCESSING && transfer.getProgressSize() > 0)
					{
						// Cleared before the logout, so that further progress events cannot log
						// out again.
						breakOff = false;
						broken = transfer.getId();
						connector.logout(false);
					}
				}
			}
		}, null);
		uc.logIn(connector, login);
		until(login + "'s chats", chats::didReceiveInitialData);
	}

	/** The user's app with the client's classes of its own. */
	public static ChatUser isolated(ServerReplacement uc, String login, File folder) throws Exception
	{
		// The build's class folders, resolved against the working directory.
		URL[] classes = {Path.of("target/classes").toUri().toURL(), Path.of("target/test-classes").toUri().toURL()};
		ClassLoader own = new URLClassLoader(classes, ChatUser.class.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// The same per-name lock the default loadClass uses, so that two threads cannot
				// define one class twice.
				synchronized (getClassLoadingLock(name))
				{
					Class<?> type = findLoadedClass(name);
					// Child-first for client classes found in these folders. ChatUser is left to
					// the parent so the returned object can be cast to the test's type; libraries
					// and platform classes also come from the parent.
					if (type == null && name.startsWith("com.evvenex.") && !name.equals(ChatUser.class.getName()) && findResource(name.replace('.', '/') + ".class") != null)
					{
						type = findClass(name);
					}
					return type != null ? type : super.loadClass(name, resolve);
				}
			}
		};
		// A ServerReplacement class belonging to this loader, distinct from the one the test uses.
		Class<?> replacement = own.loadClass(ServerReplacement.class.getName());
		// Objenesis creates the instance without running its constructor, so no second server is
		// started.
		Object sameServer = new ObjenesisStd().newInstance(replacement);
		Field server = replacement.getField("server");
		server.setAccessible(true);
		// Points the copy at the test's running server, so both users talk to the same one.
		server.set(sameServer, uc.server);
		return (ChatUser) own.loadClass(ChatUserApp.class.getName()).getConstructor(replacement, String.class, File.class).newInstance(sameServer, login, folder);
	}

	private ChatWrapper chat(String name)
	{
		// When several chats match, a later match replaces the one found only if that one's group
		// chat has not been created. For example, a not-yet-created group followed by a created
		// one of the same name yields the created one, which then wins over any later match.
		ChatWrapper found = null;
		for (ChatWrapper chat : known)
		{
			List<String> parties = partiesOf(chat);
			if ((chat.isGroupChat() ? name.equals(chat.getConversation().getU8sConversationName()) : parties.size() == 1 && parties.contains(name))
					&& (found == null || !found.isGroupChatCreated()))
			{
				found = chat;
			}
		}
		return found;
	}

	/** The chat, once this user's app knows it. */
	private ChatWrapper existing(String name)
	{
		try
		{
			// until throws on timeout; that is wrapped as unchecked because the ChatUser methods
			// declare no exceptions.
			until("chat " + name, () -> chat(name) != null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return chat(name);
	}

	private static List<String> partiesOf(ChatWrapper chat)
	{
		List<String> uris = new ArrayList<>();
		// A null chat gives an empty list.
		for (AsnChatParty party : chat == null ? new ArrayList<AsnChatParty>() : chat.getRemoteParties())
		{
			uris.add(party.getU8sContactURI());
		}
		return uris;
	}

	private List<AsnChatEvent> messagesOf(String chat)
	{
		List<AsnChatEvent> messages = new ArrayList<>();
		ChatWrapper wrapper = chat(chat);
		for (AsnChatEvent event : wrapper == null ? new ArrayList<AsnChatEvent>() : wrapper.getEvents())
		{
			// Only events that show as incoming or outgoing messages count.
			if (ChatWrapper.isVisibleInOutMessage(event))
			{
				messages.add(event);
			}
		}
		return messages;
	}

	private AsnChatEvent message(String chat, String text)
	{
		for (AsnChatEvent event : messagesOf(chat))
		{
			// A file message is matched by its file name, any other message by its text.
			if (text.equals(ChatWrapper.isFileTransferMessage(event) ? FileTransferWrapper.getMetaData(event).getU8sFileName() : ChatWrapper.getChatMessage(event)))
			{
				return event;
			}
		}
		return null;
	}

	private static ContactWrapper contact(String sip)
	{
		// A contact carrying only the SIP address.
		AsnNetDatabaseContact contact = new AsnNetDatabaseContact();
		contact.setU8sSIPAddress(sip);
		return new ContactWrapper(contact);
	}

	@Override
	public void open(String partner)
	{
		// Subscribes chatView to a new chat with the partner, as ChatFragment opens one; send then
		// waits in existing until the manager reports the chat.
		chats.addChatSubscriber(new ChatWrapper(new ChatWrapper(ChatManager.getSip(), contact(partner)), UUID.randomUUID().toString()), chatView);
	}

	@Override
	public void group(String name, String... members)
	{
		List<ContactWrapper> contacts = new ArrayList<>();
		for (String member : members)
		{
			contacts.add(contact(member));
		}
		// The group is made with the user's own address and the given members.
		chats.createGroupChat(new ChatWrapper(ChatManager.getSip(), contacts, name));
	}

	@Override
	public void rename(String chat, String name)
	{
		chats.renameGroupChat(existing(chat), name);
	}

	@Override
	public void invite(String chat, String member)
	{
		chats.inviteToGroupChat(existing(chat), List.of(member));
	}

	@Override
	public void send(String chat, String text)
	{
		chats.sendMessage(existing(chat), text, -1);
	}

	@Override
	public void sendFile(String chat, String path)
	{
		chats.sendFile(existing(chat), path, "", new File(path).getName(), MimeTypeUtils.getMimeTypeForFileName(path));
	}

	@Override
	public void typing(String chat, boolean typing)
	{
		chats.sendImTyping(existing(chat), typing);
	}

	@Override
	public void read(String chat)
	{
		existing(chat);
		List<AsnChatEvent> messages = messagesOf(chat);
		// Marks the last visible message; this needs at least one, since existing waits only for
		// the chat and not for its messages.
		chats.setRead(messages.get(messages.size() - 1));
	}

	@Override
	public void forward(String from, String text, String to)
	{
		// The message is found by its text in the source chat and forwarded by its sequence id.
		chats.forwardThisMessage(existing(to), existing(from).getConversationId(), message(from, text).getIConvSequenceID());
	}

	@Override
	public List<String> messages(String chat)
	{
		List<String> texts = new ArrayList<>();
		for (AsnChatEvent event : messagesOf(chat))
		{
			String text = ChatWrapper.isFileTransferMessage(event) ? FileTransferWrapper.getMetaData(event).getU8sFileName() : ChatWrapper.getChatMessage(event);
			texts.add(ChatWrapper.isForwardedMessage(event) ? ChatWrapper.forwardOrigin(event) + " > " + text : text);
		}
		return texts;
	}

	@Override
	public String status(String chat, String text)
	{
		AsnChatEvent event = message(chat, text);
		// Null while the message isn't known yet, otherwise the status's enum name, such as
		// "READ".
		return event == null ? null : chat(chat).getDeliveryStatus(event, null).name();
	}

	@Override
	public List<String> typists(String chat)
	{
		List<String> typists = new ArrayList<>();
		ChatWrapper wrapper = chat(chat);
		for (ContactWrapper contact : wrapper == null ? new ArrayList<ContactWrapper>() : wrapper.getTypingContacts())
		{
			typists.add(contact.getSipUri());
		}
		return typists;
	}

	@Override
	public List<String> parties(String chat)
	{
		return partiesOf(chat(chat));
	}

	@Override
	public List<String> overview()
	{
		List<String> names = new ArrayList<>();
		// Relies on addObserver reporting each current group through objectAdded, as it does for a
		// view attached just now; the observer is removed straight after.
		ObservableList.ListObserver<ChatGroup> view = new ObservableList.ListObserverAdapter<ChatGroup>()
		{
			@Override
			public void objectAdded(int index, ChatGroup group)
			{
				group.forEach(chat -> names.add(chat.getDisplayName()));
			}
		};
		chatList.addObserver(view);
		chatList.removeObserver(view);
		return names;
	}

	@Override
	public byte[] file(String chat, String name)
	{
		AsnChatEvent event = message(chat, name);
		FileTransferWrapper transfer = event == null ? null : files.getFileTransferWrapper(event);
		try
		{
			// Null until the transfer has completed, so until keeps waiting.
			if (transfer == null || transfer.getTransferStatus() != FileTransferWrapper.TransferStatus.COMPLETED)
			{
				return null;
			}
			// The download must be in this user's folder, which is what the separate class
			// loader's statics are meant to ensure.
			assertTrue("in the app's folder: " + transfer.getLocalUri(), transfer.getLocalUri().startsWith(folder.getPath()));
			return Files.readAllBytes(Path.of(transfer.getLocalUri()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void loseConnectionDuringNextTransfer()
	{
		breakOff = true;
	}

	@Override
	public void reconnect() throws Exception
	{
		// Waits until the broken transfer is pending again after the logout.
		until("a transfer broken off", () -> broken != null && transfers.get(broken).getTransferStatus() == FileTransferWrapper.TransferStatus.PENDING);
		FileTransferWrapper transfer = transfers.get(broken);
		// The break must have happened midway, with progress strictly between zero and the total
		// size.
		assertTrue("part done", transfer.getProgressSize() > 0 && transfer.getProgressSize() < transfer.getTotalSize());
		// Logs in again on the same connector, whose managers resume the transfer.
		uc.logIn(connector, login);
	}

	@Override
	public void logOut() throws Exception
	{
		connector.logout(false);
		// Waits until the server holds no sessions for the user.
		until(login + " logged out", () -> uc.server.sessionsOf(uc.server.directory().user(login)).isEmpty());
	}

	/** Stores nothing; files go to the folder. */
	public static class Store implements ChatManager.Persistence, FileTransferManager.Persistence
	{
		private final File folder;

		public Store(File folder)
		{
			this.folder = folder;
		}

		@Override
		public List<ChatWrapper> readChats(AbstractManager.Revision revision)
		{
			// No chats stored, so every chat comes from the server.
			return new ArrayList<>();
		}

		@Override
		public void saveChats(List<ChatWrapper> list, AbstractManager.Revision revision, Callback<Void> callback)
		{
			// Saves complete at once, calling the callback on the caller's thread.
			callback.call(null);
		}

		@Override
		public ContactWrapper readOwnContact()
		{
			return null;
		}

		@Override
		public void requestFilePermission(Callback<Boolean> completionHandler)
		{
			completionHandler.call(true);
		}

		@Override
		public String getStoragePath()
		{
			return folder.getPath();
		}

		@Override
		public List<FileTransferWrapper> readFileTransfers(AbstractManager.Revision revision)
		{
			// Null, as no transfers are stored.
			return null;
		}

		@Override
		public void saveFileTransfers(List<FileTransferWrapper> fileTransfers, AbstractManager.Revision revision, Callback<Void> completionHandler)
		{
			completionHandler.call(null);
		}

		@Override
		public void broadcastFileChange(String localURI)
		{
		}
	}
}
