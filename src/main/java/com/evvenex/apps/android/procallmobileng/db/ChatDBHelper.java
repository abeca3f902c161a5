/*
 * Stores chats through AbstractDBHelper: each ChatWrapper goes into table chats, keyed by its id
 * as text, with the serialized object in column chat, which read returns.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;

import java.io.IOException;

/** The chats (table chats): a serialized ChatWrapper per conversation. */
public class ChatDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"chat"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into chats (conversationId, chat) values (?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "chats";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final ChatWrapper chat = (ChatWrapper) data;
		// String.valueOf stores a null id as the text "null".
		statement.bindString(1, String.valueOf(chat.getId()));
		statement.bindBlob(2, serialize(chat));
		return true;
	}
}
