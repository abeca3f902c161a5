/*
 * Before each test a ContactManager and a ChatManager are built on one connector, the connector
 * logs in as alice, and only then is a SearchController created that fills groups with named
 * ContactGroups. names() reads the display names out of one named group. Tests set a filter or add
 * a favourite and wait until the groups show what is expected. stop destroys the controller before
 * stopping the server.
 */
package com.evvenex.procallclient.controller;

import static com.evvenex.asnconnector.ServerReplacement.until;

import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ChatUserApp;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.ContactManagerTest;
import com.evvenex.asnconnector.manager.FileTransferManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.util.ObservableList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact search as the search screens run it: a SearchController on the managers, logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SearchControllerTest
{
	private ServerReplacement uc;
	private ContactManager contacts;
	private final ObservableList<ContactGroup> groups = new ObservableList<>();
	private SearchController controller;

	@Before
	public void logIn() throws Exception
	{
		uc = new ServerReplacement();
		WebServiceConnector connector = uc.connector("d1");
		contacts = new ContactManager(connector, new ContactManagerTest.Store(0));
		// The chat store lives in the system's temporary directory.
		ChatUserApp.Store store = new ChatUserApp.Store(new File(System.getProperty("java.io.tmpdir")));
		// File transfer messages are ignored.
		ChatManager chats = new ChatManager(connector, new FileTransferManager(connector, store, message -> {}), store);
		uc.logIn(connector, "alice");
		controller = new SearchController(contacts, chats, groups, SearchController.SearchFilter.CONTACTS_SEARCH);
	}

	@After
	public void stop() throws Exception
	{
		// The controller is destroyed before the server stops.
		controller.destroy();
		uc.stop();
	}

	/** The display names in the group with this name. */
	private List<String> names(String group)
	{
		List<String> names = new ArrayList<>();
		// Iterates over copies, so the controller changing groups meanwhile does not disturb the
		// loop.
		for (ContactGroup each : new ArrayList<>(groups))
		{
			if (group.equals(each.getName()))
			{
				for (ContactWrapper contact : new ArrayList<>(each))
				{
					// A null contact is kept as null, so it still shows in the compared list.
					names.add(contact == null ? null : contact.getDisplayName());
				}
			}
		}
		return names;
	}

	@Test
	public void aDirectorySearchShowsTheMatchingEntriesAndNoneElse() throws Exception
	{
		// toString equality means each group must hold exactly these names in this order; any
		// extra match fails the wait.
		controller.setFilterString("Br");
		until("the matching favourites (Bob, and Carol of the monitored team), users and directory entries",
			() -> names(SearchController.IDS_SEARCH_FAVOURITES).toString().equals("[Bob Brenner, Carol Brandt]")
				&& names(SearchController.IDS_PROCALL_USERS).toString().equals("[Bob Brenner, Carol Brandt]")
				&& names(SearchController.IDS_META_DIRECTORY).toString().equals("[Erin Brook]"));
	}

	/** Two favourites with the same name are both shown. */
	@Test
	public void favouritesWithTheSameNameAreAllShown() throws Exception
	{
		// Waits for the first favourite before adding its namesake.
		until("Bob in the favourites", () -> names(SearchController.IDS_SEARCH_FAVOURITES).contains("Bob Brenner"));
		AsnNetDatabaseContact namesake = new AsnNetDatabaseContact();
		namesake.setU8sDisplayName("Bob Brenner");
		namesake.setU8sEntryID("namesake");
		namesake.setU8sEntryIDDB("DB1");
		namesake.setU8sEntryIDStore("");
		// A distinct entry id with the same display name; a count of 2 shows favourites are not
		// merged by name.
		contacts.addContactToFavorites(new ContactWrapper(namesake), (operation, e) -> {});
		until("both Bobs in the favourites", () -> names(SearchController.IDS_SEARCH_FAVOURITES).stream().filter("Bob Brenner"::equals).count() == 2);
	}
}
