/*
 * Stores phone lines through AbstractDBHelper: each LineWrapper goes into table lines, keyed by
 * its line id as text, with the serialized object in column line, which read returns.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;

import java.io.IOException;

/** The phone lines (table lines): a serialized LineWrapper per line id. */
public class LineDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"line"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into lines (id, line) values (?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "lines";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final LineWrapper line = (LineWrapper) data;
		// String.valueOf stores a null line id as the text "null".
		statement.bindString(1, String.valueOf(line.getLineId()));
		statement.bindBlob(2, serialize(line));
		return true;
	}
}
