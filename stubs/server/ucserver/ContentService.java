package ucserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.evvenex.asn.AsnAdministrativeMonitorGroupList;
import com.evvenex.asn.AsnChangeClientContentArgument;
import com.evvenex.asn.AsnChangeClientContentOperation;
import com.evvenex.asn.AsnClientContentChangedOperation;
import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentGroupClusterList;
import com.evvenex.asn.AsnClientContentItem;
import com.evvenex.asn.AsnGetAndSubscribeAdministrativeMonitorContentOperation;
import com.evvenex.asn.AsnGetAndSubscribeAdministrativeMonitorContentResult;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactID;
import com.evvenex.asn.AsnNetDatabaseContactIDList;
import com.evvenex.asn.AsnNetDatabaseContactList;
import com.evvenex.asn.AsnSubscribeClientContentOperation;

/**
 * Server replacement (a stand-in for the real communication server): each user's client content, the favourites:
 * clusters of groups of contacts, and those contacts, with a revision that each change raises. A user's
 * "favourites" in the data file start his content. asnSubscribeClientContent sends a session the whole content when
 * its revision differs; asnChangeClientContent stores a change and pushes it as asnClientContentChanged to the user's
 * subscribed sessions. Also the administrative monitor groups of the data file ("monitorGroups").
 */
public class ContentService implements Domain
{
	/** The cluster id under which the client keeps its own favourites. */
	private static final String FAVOURITES_CLUSTER = "100";

	private static class Content
	{
		int revision;
		AsnClientContentGroupClusterList structure = new AsnClientContentGroupClusterList();
		final Map<String, AsnNetDatabaseContact> contacts = new LinkedHashMap<>();
	}

	private UcServer server;
	private final Map<Directory.User, Content> contents = new HashMap<>();
	private final Set<Session> subscribed = new HashSet<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		server.directory().users.forEach(user -> contents.put(user, favourites(user)));
		AsnAdministrativeMonitorGroupList monitorGroups = server.gson.fromJson(server.directory().section("monitorGroups"), AsnAdministrativeMonitorGroupList.class);
		operations.register(AsnGetAndSubscribeAdministrativeMonitorContentOperation::new, (session, argument) ->
		{
			AsnGetAndSubscribeAdministrativeMonitorContentResult result = new AsnGetAndSubscribeAdministrativeMonitorContentResult();
			result.getListAdministrativeMonitorGroups().addAll(Objects.requireNonNullElse(monitorGroups, new AsnAdministrativeMonitorGroupList()));
			return result;
		});
		operations.register(AsnSubscribeClientContentOperation::new, (session, argument) ->
		{
			subscribed.add(session);
			Content content = contents.get(session.user);
			if (!Objects.equals(Asn.get(argument, "iRevision"), content.revision))
			{
				session.push(changed(content, new ArrayList<>(content.contacts.values()), new AsnNetDatabaseContactIDList(), content.structure));
			}
			return null;
		});
		operations.register(AsnChangeClientContentOperation::new, this::change);
	}

	@Override
	public void sessionClosed(Session session)
	{
		subscribed.remove(session);
	}

	private Content favourites(Directory.User user)
	{
		Content content = new Content();
		if (user.favourites.isEmpty())
		{
			return content;
		}
		AsnClientContentGroup group = new AsnClientContentGroup();
		group.setU8sID("g:1");
		group.setU8sName("Contacts");
		group.setIIsEditable(1);
		for (String sip : user.favourites)
		{
			AsnNetDatabaseContact contact = server.directory().userBySip(sip).contact;
			AsnNetDatabaseContactID id = new AsnNetDatabaseContactID();
			id.setU8sEntryID(contact.getU8sEntryID());
			id.setU8sEntryIDDB(contact.getU8sEntryIDDB());
			id.setU8sEntryIDStore(contact.getU8sEntryIDStore());
			AsnClientContentItem item = new AsnClientContentItem();
			item.setU8sPresenceID(sip);
			item.setIIsEditable(1);
			item.setSelectedNetDatabaseContactID(id);
			item.getListNetDatabaseContactIDs().add(id);
			group.getListItems().add(item);
			content.contacts.put(key(contact), contact);
		}
		AsnClientContentGroupCluster cluster = new AsnClientContentGroupCluster();
		cluster.setU8sID(FAVOURITES_CLUSTER);
		cluster.setU8sName("Favorites");
		cluster.setIIsEditable(1);
		cluster.getListGroups().add(group);
		content.structure.add(cluster);
		content.revision = 1;
		return content;
	}

	private Object change(Session session, AsnChangeClientContentArgument argument)
	{
		Content content = contents.get(session.user);
		AsnNetDatabaseContactList added = Objects.requireNonNullElse(Asn.get(argument, "addedOrChangedContacts"), new AsnNetDatabaseContactList());
		AsnNetDatabaseContactIDList removed = Objects.requireNonNullElse(Asn.get(argument, "removedContacts"), new AsnNetDatabaseContactIDList());
		AsnClientContentGroupClusterList structure = Asn.get(argument, "listContentstructure");
		for (AsnNetDatabaseContact contact : added)
		{
			content.contacts.put(key(contact), contact);
		}
		for (AsnNetDatabaseContactID id : removed)
		{
			String removedKey = key(id);
			content.contacts.remove(removedKey);
			// a contact taken out of the content leaves its groups too
			content.structure.forEach(cluster -> cluster.getListGroups().forEach(group -> group.getListItems().removeIf(item ->
				key(item.getSelectedNetDatabaseContactID()).equals(removedKey))));
		}
		if (structure != null)
		{
			content.structure = structure;
		}
		content.revision++;
		AsnClientContentChangedOperation event = changed(content, added, removed, structure != null || removed.isEmpty() ? structure : content.structure);
		for (Session other : server.sessionsOf(session.user))
		{
			if (subscribed.contains(other))
			{
				other.push(event);
			}
		}
		return null;
	}

	private static AsnClientContentChangedOperation changed(Content content, List<AsnNetDatabaseContact> added, AsnNetDatabaseContactIDList removed,
			AsnClientContentGroupClusterList structure)
	{
		AsnNetDatabaseContactList contacts = new AsnNetDatabaseContactList();
		contacts.addAll(added);
		AsnClientContentChangedOperation event = new AsnClientContentChangedOperation();
		Asn.with(event.getAsnArgument(), "iRevision", content.revision, "addedOrChangedContacts", contacts, "removedContacts", removed,
				"listContentstructure", structure);
		return event;
	}

	private static String key(AsnNetDatabaseContact contact)
	{
		return key(contact.getU8sEntryIDDB(), contact.getU8sEntryID(), contact.getU8sEntryIDStore());
	}

	private static String key(AsnNetDatabaseContactID id)
	{
		return key(id.getU8sEntryIDDB(), id.getU8sEntryID(), id.getU8sEntryIDStore());
	}

	private static String key(String database, String entryId, String store)
	{
		return database + "/" + entryId + "/" + Objects.requireNonNullElse(store, "");
	}
}
