package ucserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactList;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Server replacement (a stand-in for the real communication server): the data file it serves, read at start. Users
 * with login, password, static rights and own contact; the directory's other contacts; the licence's seats; the
 * STUN/TURN list; and sections that the domains read themselves (see section()). Users' contacts get database "DB11"
 * (the server's users), the others "DB1", and an entry id where the file gives none.
 */
public class Directory
{
	public static class User
	{
		public String login;
		String password;
		public int staticRights = 7; // chat, audio and video: the client reads -1 as "not known yet"
		public AsnNetDatabaseContact contact;
		/** Base64 JPEG, or null. */
		public String photo;
		public List<String> favourites = new ArrayList<>();

		public String sip()
		{
			return contact.getU8sSIPAddress();
		}
	}

	public String serverVersion = "7.1.0";
	public String ucsid = "ucs-local";
	public int licenceSeats = 1;
	public AsnConfigSTUNandTURNList stunAndTurn = new AsnConfigSTUNandTURNList();
	public List<User> users = new ArrayList<>();
	public AsnNetDatabaseContactList contacts = new AsnNetDatabaseContactList();
	private transient JsonObject root;

	static Directory load(Gson gson, Path file) throws IOException
	{
		String text = Files.readString(file, StandardCharsets.UTF_8);
		Directory directory = gson.fromJson(text, Directory.class);
		directory.root = gson.fromJson(text, JsonObject.class);
		for (User user : directory.users)
		{
			identify(user.contact, "DB11", user.login);
		}
		for (int i = 0; i < directory.contacts.size(); i++)
		{
			identify(directory.contacts.get(i), "DB1", "c" + i);
		}
		return directory;
	}

	private static void identify(AsnNetDatabaseContact contact, String database, String entryId)
	{
		contact.setU8sEntryIDDB(contact.getU8sEntryIDDB() != null ? contact.getU8sEntryIDDB() : database);
		contact.setU8sEntryID(contact.getU8sEntryID() != null ? contact.getU8sEntryID() : entryId);
		contact.setU8sEntryIDStore(contact.getU8sEntryIDStore() != null ? contact.getU8sEntryIDStore() : "");
	}

	/** A part of the data file that a domain reads itself, or null. */
	public JsonElement section(String name)
	{
		return root.get(name);
	}

	/** The user with this login, or whose SIP address is "sip:" + this name. */
	public User user(String name)
	{
		for (User user : users)
		{
			if (user.login.equalsIgnoreCase(name) || user.sip().equalsIgnoreCase("sip:" + name))
			{
				return user;
			}
		}
		return null;
	}

	public User userBySip(String sip)
	{
		for (User user : users)
		{
			if (user.sip().equalsIgnoreCase(sip))
			{
				return user;
			}
		}
		return null;
	}

	/** Users' contacts first, then the others. */
	public List<AsnNetDatabaseContact> allContacts()
	{
		List<AsnNetDatabaseContact> all = new ArrayList<>();
		users.forEach(user -> all.add(user.contact));
		all.addAll(contacts);
		return all;
	}

	public AsnNetDatabaseContact contact(String entryId, String database, String store)
	{
		for (AsnNetDatabaseContact contact : allContacts())
		{
			if (contact.getU8sEntryID().equals(entryId) && contact.getU8sEntryIDDB().equals(database)
					&& contact.getU8sEntryIDStore().equals(store == null ? "" : store))
			{
				return contact;
			}
		}
		return null;
	}
}
