/*
 * Stores file transfers through AbstractDBHelper: each FileTransferWrapper goes into table
 * fileTransfers, keyed by its id as text, with the serialized object in column fileTransfer, which
 * read returns.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;

import java.io.IOException;

/** The file transfers (table fileTransfers): a serialized FileTransferWrapper per transfer. */
public class FileTransferDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"fileTransfer"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into fileTransfers (id, fileTransfer) values (?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "fileTransfers";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final FileTransferWrapper fileTransfer = (FileTransferWrapper) data;
		// String.valueOf stores a null id as the text "null".
		statement.bindString(1, String.valueOf(fileTransfer.getId()));
		statement.bindBlob(2, serialize(fileTransfer));
		return true;
	}
}
