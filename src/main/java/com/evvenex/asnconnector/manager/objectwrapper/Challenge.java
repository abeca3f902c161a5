/*
 * Holds the contacts named in a server contact list as a contact group. Each contact becomes one
 * group item that selects it by ContactId, and ContactGroup.apply then fills the list with the
 * matching wrappers in that order.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentItem;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactList;

import javax.annotation.Nonnull;

/** The contacts that ask for the user's presence rights. */
public class Challenge extends ContactGroup
{
	private static final long serialVersionUID = 1L;

	public Challenge()
	{
		super(new AsnClientContentGroupCluster(), new AsnClientContentGroup());
	}

	/** Makes the group select exactly the given contacts. */
	public void setAsnClientContentGroupGroupOf(@Nonnull AsnNetDatabaseContactList contacts)
	{
		// A new group replaces the old one instead of being edited, so items from an earlier call
		// are gone. An empty contact list leaves a group with no items.
		AsnClientContentGroup challengeGroup = new AsnClientContentGroup();
		for (AsnNetDatabaseContact contact : contacts)
		{
			AsnClientContentItem item = new AsnClientContentItem();
			item.setSelectedNetDatabaseContactID(new ContactId(contact));
			challengeGroup.getListItems().add(item);
		}
		setAsnClientContentGroupGroup(challengeGroup);
	}
}
