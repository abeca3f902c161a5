/*
 * Holds the three-part key of a server contact (entry id, database, store), copied from a contact
 * or another id, checked by isValid and isComplete, and compared, hashed and printed by those
 * three values so it can key maps and sets of contacts.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactID;
import com.evvenex.asnconnector.util.StringUtils;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The id of a database contact (entry id, database, store); equal to any id with the same three values. */
public class ContactId extends AsnNetDatabaseContactID implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ContactId()
	{
	}

	public ContactId(@Nonnull AsnNetDatabaseContact contact)
	{
		setU8sEntryID(contact.getU8sEntryID());
		setU8sEntryIDDB(contact.getU8sEntryIDDB());
		setU8sEntryIDStore(contact.getU8sEntryIDStore());
	}

	public ContactId(@Nonnull AsnNetDatabaseContactID id)
	{
		setU8sEntryID(id.getU8sEntryID());
		setU8sEntryIDDB(id.getU8sEntryIDDB());
		setU8sEntryIDStore(id.getU8sEntryIDStore());
	}

	public boolean isValid()
	{
		// The store is not checked here, so an id with entry id and database but an empty store is
		// valid yet not complete; null and empty both fail.
		return !StringUtils.isNullOrEmpty(getU8sEntryID()) && !StringUtils.isNullOrEmpty(getU8sEntryIDDB());
	}

	/** Valid and with its store, so the server can find the contact by it. */
	public boolean isComplete()
	{
		return isValid() && !StringUtils.isNullOrEmpty(getU8sEntryIDStore());
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (!(obj instanceof AsnNetDatabaseContactID))
		{
			return false;
		}
		AsnNetDatabaseContactID other = (AsnNetDatabaseContactID) obj;
		// Any AsnNetDatabaseContactID with the same three values matches, not only a ContactId.
		return Objects.equals(getU8sEntryID(), other.getU8sEntryID()) && Objects.equals(getU8sEntryIDDB(), other.getU8sEntryIDDB())
			&& Objects.equals(getU8sEntryIDStore(), other.getU8sEntryIDStore());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getU8sEntryID(), getU8sEntryIDDB(), getU8sEntryIDStore());
	}

	@Override
	public String toString()
	{
		// Database, then store, then entry id, joined by "|"; a null part prints as "null".
		return getU8sEntryIDDB() + "|" + getU8sEntryIDStore() + "|" + getU8sEntryID();
	}
}
