/*
 * Creates, resets and versions the app's SQLite database, which holds cached images, revisions,
 * contacts, chats, journals, lines, stored exceptions and other serialized objects. The schema
 * version comes from the installed package's versionCode, read when the class loads. Any change of
 * versionCode therefore reaches onUpgrade or onDowngrade, and both go through
 * performDatabaseChanges. That method rebuilds the tables through resetDB when the stored version
 * is below a fixed threshold, then writes the new version inside a transaction. onCreate and
 * clearDB use the same resetDB to lay down an empty schema.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.log.AndroidLoggerFactory;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy object database instantiation, encapsulate all SQLite functionality.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    @Nonnull
    private static Logger LOG = LoggerFactory.getLogger(AbstractDBHelper.class);

    /**
     * Fallback schema version, kept only if the static block below cannot read the package's
     * versionCode.
     */
    private static int DATABASE_VERSION = 5;

    /**
     * Each table keys its rows by text ids (contacts by a three-part entry id) and holds one
     * serialized object or string per row. CREATE IF NOT EXISTS lets these statements run against
     * a database where some tables survived a reset.
     */
    @Nonnull
    private static final String[] TABLES_CREATE = new String[] {
            "CREATE TABLE IF NOT EXISTS imagesWithExpiryDate (hash TEXT primary key, binary TEXT, expiryDate INTEGER);",
            "CREATE TABLE IF NOT EXISTS revisions (key TEXT primary key, revisionNumber LONG);",
            "CREATE TABLE IF NOT EXISTS groupClusters (id TEXT primary key, groupCluster BLOB);",
            "CREATE TABLE IF NOT EXISTS contacts (entryId TEXT,entryIdDb TEXT,entryIdStore TEXT, contact BLOB ,PRIMARY KEY (entryId, entryIdDb,entryIdStore));",
            "CREATE TABLE IF NOT EXISTS journals (id TEXT primary key, journal BLOB);",
            "CREATE TABLE IF NOT EXISTS fileTransfers (id TEXT primary key, fileTransfer BLOB);",
            "CREATE TABLE IF NOT EXISTS chats (conversationId TEXT primary key, chat BLOB);",
            "CREATE TABLE IF NOT EXISTS lines (id TEXT primary key, line BLOB);",
            "CREATE TABLE IF NOT EXISTS exceptions (id TEXT primary key, stacktrace TEXT);"
    };

    /**
     * Drop statements for the same nine tables. resetDB skips the fileTransfers entry, so that
     * table and its rows outlive a reset.
     */
    @Nonnull
    private static final String[] TABLES_DROP = new String[] {
            "DROP TABLE IF EXISTS imagesWithExpiryDate;",
            "DROP TABLE IF EXISTS revisions;",
            "DROP TABLE IF EXISTS groupClusters;",
            "DROP TABLE IF EXISTS contacts;",
            "DROP TABLE IF EXISTS journals;",
            "DROP TABLE IF EXISTS fileTransfers;",
            "DROP TABLE IF EXISTS chats;",
            "DROP TABLE IF EXISTS lines;",
            "DROP TABLE IF EXISTS exceptions;",
    };

    @Nonnull
    private static String DATABASE_NAME = "procall_db";

    /**
     * Runs once when the class is loaded, before any helper is built, so the constructor already
     * sees the versionCode as the schema version. It needs ProcallApp's instance to exist by then.
     */
    static
    {
        try
        {
            PackageManager manager = ProcallApp.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    ProcallApp.getInstance().getPackageName(), 0);
            DATABASE_VERSION = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            LOG.error("Error getting versionCode",
                      exception);
        }

    }

    /**
     * Constructor
     *
     * @param context the application context
     */
    public DatabaseOpenHelper(@Nonnull final Context context)
    {
        // On first open, SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the
        // file and calls onCreate, onUpgrade or onDowngrade to match. The null factory selects the
        // default cursor.
        super(context,
              DATABASE_NAME,
              null,
              DATABASE_VERSION);
    }

    /**
     * Create a new tables
     *
     * @param db database instance
     */
    @Override
    public void onCreate(@Nonnull final SQLiteDatabase db)
    {
        // A fresh database gets its full schema through the same path a reset uses.
        resetDB(db);
    }


    private boolean isTableExistent(@Nonnull final SQLiteDatabase db,
                                    final String tableName)
    {
        Cursor cursor = null;
        boolean exists = false;
        try
        {
            final String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

            cursor = db.rawQuery(query,
                                 new String[] {tableName});
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    exists = true;
                }
            }
        }
        catch (Exception e)
        {
            LOG.error("Error while checking if table (name:" + tableName + ") exists");
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Upgrade db version
     *
     * @param db         database instance
     * @param oldVersion old version ID
     * @param newVersion new version ID
     */

    private void performDatabaseChanges(@Nonnull final SQLiteDatabase db,
                                        final int oldVersion,
                                        final int newVersion)
    {
        // The AbstractDBHelper lock is held for the whole change, as in onConfigure.
        AbstractDBHelper.tryLock();
        LOG.debug("Database upgrading new:" + newVersion + " old:" + oldVersion);

        // Device info is written to the log only when the version actually changes.
        if (oldVersion != newVersion)
        {
            AndroidLoggerFactory.writeDeviceInfoLog(ProcallApp.getInstance(),
                                                    true);
        }

        // Stored versions below this threshold get every table except fileTransfers dropped and
        // recreated empty. For example, an old value of 5 (the fallback) always triggers a reset.
        if (oldVersion < 20061900)
        {
            resetDB(db);
        }

        try
        {
            // The version is written in its own transaction. If that fails, the error is logged
            // and the stored version stays as it was.
            db.beginTransaction();
            db.setVersion(newVersion);
            db.setTransactionSuccessful();

            LOG.info("Database version upgraded from " + oldVersion + " to " + newVersion);
        }
        catch (Exception ex)
        {
            LOG.info("Could not upgrade database version from " + oldVersion + " to " + newVersion);
        }
        finally
        {
            db.endTransaction();
        }
        AbstractDBHelper.unLock();
    }

    @Override
    public void onUpgrade(@Nonnull final SQLiteDatabase db,
                          final int oldVersion,
                          final int newVersion)
    {
        performDatabaseChanges(db,
                               oldVersion,
                               newVersion);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so opening the file after moving to a lower
     * versionCode would fail. Here a downgrade takes the same path as an upgrade, and a target
     * below the threshold resets the tables.
     */
    @Override
    public void onDowngrade(@Nonnull final SQLiteDatabase db,
                            final int oldVersion,
                            final int newVersion)
    {
        performDatabaseChanges(db,
                               oldVersion,
                               newVersion);
    }

    /**
     * Configuration runs under the same AbstractDBHelper lock that performDatabaseChanges takes.
     */
    @Override
    public void onConfigure(@Nonnull final SQLiteDatabase db)
    {
        AbstractDBHelper.tryLock();
        super.onConfigure(db);
        AbstractDBHelper.unLock();
    }

    @Override
    public synchronized void close()
    {
        super.close();
    }

    public void clearDB()
    {
        // getWritableDatabase opens the file first, which may itself run onCreate or onUpgrade
        // before this reset.
        resetDB(getWritableDatabase());
    }

    protected void resetDB(@Nonnull final SQLiteDatabase db)
    {
        // Drops and creates share one transaction, so the reset is committed as a whole.
        db.beginTransaction();

        for (String table : TABLES_DROP)
        {
            // fileTransfers is never dropped, and its CREATE below does nothing when the table
            // already exists.
            if(!table.contains("fileTransfers")) {
                try
                {
                    // A failing statement is logged and skipped rather than ending the loop. The
                    // transaction is still marked successful afterwards, so the statements that
                    // did run are committed.
                    db.execSQL(table);
                }
                catch (Exception e)
                {
                    LOG.error("Error while executing: " + table + " msg:" + e.getMessage());
                }
            }
        }

        for (final String tableCreate : TABLES_CREATE)
        {
            try
            {
                db.execSQL(tableCreate);
            }
            catch (Exception e)
            {
                LOG.error("Error while executing: " + tableCreate + " msg:" + e.getMessage());
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        LOG.info("Database cleared");
    }


}
