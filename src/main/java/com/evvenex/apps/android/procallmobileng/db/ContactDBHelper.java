/*
 * Stores contacts through AbstractDBHelper: each ContactWrapper goes into table contacts under the
 * three parts of its ContactId as text, with the serialized contact in column contact, which read
 * returns.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.manager.objectwrapper.ContactId;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.io.IOException;

/** The contacts (table contacts): a serialized ContactWrapper per contact id. */
public class ContactDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"contact"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into contacts (entryId, entryIdDb, entryIdStore, contact) values (?, ?, ?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "contacts";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final ContactWrapper contact = (ContactWrapper) data;
		final ContactId id = contact.getContactId();
		// A contact without a ContactId is skipped rather than stored without a key.
		if (id == null)
		{
			return false;
		}
		// Each id part goes in as text; a null part becomes "null".
		statement.bindString(1, String.valueOf(id.getU8sEntryID()));
		statement.bindString(2, String.valueOf(id.getU8sEntryIDDB()));
		statement.bindString(3, String.valueOf(id.getU8sEntryIDStore()));
		statement.bindBlob(4, serialize(contact));
		return true;
	}
}
