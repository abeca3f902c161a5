/*
 * Stores journal entries through AbstractDBHelper: each AsnNetDatabaseJournal goes into table
 * journals, keyed by its connection id as text, with the serialized entry in column journal, which
 * read returns.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asn.AsnNetDatabaseJournal;

import java.io.IOException;

/** The journal (table journals): a serialized entry per connection id. */
public class JournalDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"journal"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into journals (id, journal) values (?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "journals";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final AsnNetDatabaseJournal journal = (AsnNetDatabaseJournal) data;
		// String.valueOf stores a null connection id as the text "null".
		statement.bindString(1, String.valueOf(journal.getU8sConnectionID()));
		statement.bindBlob(2, serialize(journal));
		return true;
	}
}
