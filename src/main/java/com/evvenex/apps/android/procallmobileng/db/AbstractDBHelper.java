/*
 * Keeps each of the app's tables as rows of one value column that read turns back into objects.
 * Subclasses supply the table name, the insert SQL, the value column and the binding of one
 * object. save builds its transaction on the shared command queue. read and getNumOfEntries run on
 * the caller's thread between tryLock and unLock. Both read and write open the database through
 * the app's single db helper.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.util.SerialExecutionQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One table of the app's database: its rows hold serialized objects (or text) in the column
 * getTransactionColumn()[0]. Writes run one after another on a command queue; its lock
 * (tryLock/unLock) also guards reads. A save with a revision replaces the table and records the
 * revision under its key in "revisions"; a save without one adds rows (a row whose key exists
 * is skipped).
 */
public abstract class AbstractDBHelper
{
	private static final Logger LOG = LoggerFactory.getLogger(AbstractDBHelper.class);
	/**
	 * Static, so the writes of every table go through one queue and never overlap each other.
	 */
	@Nonnull
	private static final SerialExecutionQueue commandQueue = new SerialExecutionQueue("database");

	/**
	 * Only element 0 is used, as the column that read fetches.
	 */
	protected abstract String[] getTransactionColumn();

	protected abstract String getSqlInsertStatement();

	protected abstract String getTableName();

	/** Binds the data's columns to the insert statement; false skips the row. */
	protected abstract <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException;

	/**
	 * Every call must be paired with unLock; read and getNumOfEntries do this in a finally block
	 * so that an exception cannot leave the lock held.
	 */
	public static void tryLock()
	{
		commandQueue.tryLock();
	}

	public static void unLock()
	{
		commandQueue.unlock();
	}

	public void execute(@Nonnull Runnable command)
	{
		commandQueue.run(command);
	}

	/**
	 * Reports whether the caller already runs in step with the command queue.
	 */
	public boolean checkIfRunningSyncWithCommandQueue()
	{
		return commandQueue.checkIfRunningSync();
	}

	@Nonnull
	public SQLiteDatabase getReadableDatabase()
	{
		// Both accessors ask the app's one helper, so every table shares one database.
		return ProcallApp.getInstance().getDbHelper().getReadableDatabase();
	}

	@Nonnull
	public SQLiteDatabase getWritableDatabase()
	{
		return ProcallApp.getInstance().getDbHelper().getWritableDatabase();
	}

	/** All rows; the revision (if given) gets the number stored under its key, -1 for none. */
	@Nonnull
	@SuppressWarnings("unchecked")
	public <T> List<T> read(@Nullable AbstractManager.Revision revision)
	{
		final List<T> result = new ArrayList<>();
		tryLock();
		try
		{
			final SQLiteDatabase db = getReadableDatabase();
			if (revision != null)
			{
				try (Cursor cursor = db.query("revisions", new String[] {"revisionNumber"}, "key = ?", new String[] {revision.getKey()}, null, null, null))
				{
					// A revision whose key has no row in revisions gets -1.
					revision.setRevisionNumber(cursor.moveToNext() ? cursor.getInt(0) : -1);
				}
			}
			try (Cursor cursor = db.query(getTableName(), new String[] {getTransactionColumn()[0]}, null, null, null, null, null))
			{
				while (cursor.moveToNext())
				{
					// Blob cells are deserialized and other cells are read as text; the cast to T
					// is unchecked, so the caller must ask for the type the subclass stored.
					result.add((T) (cursor.getType(0) == Cursor.FIELD_TYPE_BLOB ? deserialize(cursor.getBlob(0)) : cursor.getString(0)));
				}
			}
		}
		catch (SQLiteException | IOException | ClassNotFoundException | ClassCastException e)
		{
			LOG.error("Reading " + getTableName() + " failed", e);
			if (revision != null)
			{
				revision.setRevisionNumber(-1);
			}
		}
		finally
		{
			unLock();
		}
		return result;
	}

	/**
	 * Returns at once; the work runs later on the command queue, and done is called there with
	 * null whether the transaction committed or rolled back.
	 */
	public <T> void save(@Nullable List<T> data, @Nullable AbstractManager.Revision revision, @Nullable Callback<Void> done)
	{
		execute(() -> {
			final SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try
			{
				if (revision != null)
				{
					// With a revision the table is emptied first, inside the transaction, so a
					// failed save leaves the old rows in place.
					db.delete(getTableName(), null, null);
				}
				try (final SQLiteStatement statement = db.compileStatement(getSqlInsertStatement()))
				{
					// Null data counts as an empty list; with a revision this leaves the table
					// empty and still records the revision.
					for (T item : data != null ? data : new ArrayList<T>())
					{
						// Clears the previous row's values so that none carry over into the next
						// row.
						statement.clearBindings();
						try
						{
							if (fillStatement(item, statement))
							{
								statement.executeInsert();
							}
						}
						catch (SQLiteConstraintException e)
						{
							LOG.warn("Row not added to " + getTableName() + ": " + e.getMessage());
						}
					}
				}
				if (revision != null)
				{
					final ContentValues values = new ContentValues();
					values.put("key", revision.getKey());
					values.put("revisionNumber", revision.getRevisionNumber());
					// CONFLICT_REPLACE keeps one row per revision key, overwriting the old number.
					db.insertWithOnConflict("revisions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// Without this mark, endTransaction rolls back the delete, the inserts and the
				// revision.
				db.setTransactionSuccessful();
			}
			catch (SQLiteException | IOException e)
			{
				LOG.error("Saving " + getTableName() + " failed", e);
			}
			finally
			{
				db.endTransaction();
			}
			if (done != null)
			{
				done.call(null);
			}
		});
	}

	public int getNumOfEntries()
	{
		tryLock();
		try
		{
			// queryNumEntries returns a long, which is narrowed to int.
			return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), getTableName());
		}
		finally
		{
			unLock();
		}
	}

	/**
	 * Uses Java serialization, so the object and every object it references must be Serializable;
	 * otherwise the IOException reaches save's catch.
	 */
	@Nonnull
	protected static byte[] serialize(@Nonnull Object object) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * The reverse of serialize; a class missing from the app throws ClassNotFoundException, which
	 * read catches.
	 */
	@Nonnull
	private static Object deserialize(@Nonnull byte[] data) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
		{
			return in.readObject();
		}
	}
}
