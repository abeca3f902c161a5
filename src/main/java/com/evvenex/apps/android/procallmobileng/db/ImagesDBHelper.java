/*
 * Caches image data as text per hash in the imagesWithExpiryDate table, each entry with an expiry
 * time. getImageCache reads synchronously under the helper lock and always returns an object; when
 * nothing is stored, that object is empty and already expired. saveImageCache hands an
 * insert-or-update to execute, which checks for an existing row and writes within one transaction.
 * ImageCache carries the values and chooses the expiry: thirty days when image data is present,
 * one day when it is empty, and never for PerminantImageCache.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagesDBHelper extends AbstractDBHelper
{
    /**
     * Empty, because rows here are written with ContentValues in saveImageCache; fillStatement
     * binds nothing and returns false.
     */
    private static final String SQL_INSERT_STATEMENT = "";

    private static final String TABLE_NAME = "imagesWithExpiryDate";

    /**
     * Row filter shared by the existence check, the read and the update, with the hash always
     * passed as a bound argument.
     */
    private static final String SELECTION = "hash = ?";

    private static Logger LOG = LoggerFactory.getLogger(ImagesDBHelper.class);

    private static final String[] TRANSACTION_COLUMN = new String[] {
            "binary",
            "expiryDate"
    };

    @Override
    protected String[] getTransactionColumn()
    {
        return TRANSACTION_COLUMN;
    }

    /**
     * Reports whether a row for the hash exists by querying for it and testing whether the cursor
     * has a first row. Query errors are logged and read as "not existing", which makes
     * saveImageCache insert.
     */
    private boolean exists(@Nonnull final String hash,
                           @Nonnull final SQLiteDatabase db)
    {
        // Asserts checkIfRunningSyncWithCommandQueue; saveImageCache calls this method from inside
        // the Runnable it passes to execute.
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        Cursor cursor = null;
        boolean exists = false;

        try
        {
            cursor = db.query(TABLE_NAME,
                    TRANSACTION_COLUMN,
                    SELECTION,
                    new String[] {hash},
                    null,
                    null,
                    null);

            if (cursor != null)
            {
                exists = cursor.moveToNext();
                cursor.close();
            }
        }
        catch (Exception ex)
        {
            LOG.error("Error while checking image hash",
                      ex);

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

    @Nonnull
    public ImageCache getImageCache(@Nonnull final String hash)
    {
        // Defaults returned when no row matches: an empty binary and an expiry at epoch 0, so the
        // result's isExpired is true.
        String binary = "";
        Date expirationDate = new Date(0L);

        // The lock is released in the finally block after the transaction ends, whether the read
        // succeeds or fails.
        tryLock();

        SQLiteDatabase db = getReadableDatabase();

        db.beginTransaction();
        Cursor cursor = null;
        try
        {
            cursor = db.query("imagesWithExpiryDate",
                    TRANSACTION_COLUMN,
                    SELECTION,
                    new String[] {hash},
                    null,
                    null,
                    null);

            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    binary = cursor.getString(0);

                    // expiryDate is stored as milliseconds since the epoch, the same value
                    // saveImageCache writes from Date.getTime().
                    expirationDate = new Date(cursor.getLong(1));
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            LOG.error("Error while reading image data in " + getClass().getSimpleName(),
                      ex);

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            db.endTransaction();

            unLock();
        }

        // A null binary column becomes an empty string to keep ImageCache non-null. The private
        // constructor keeps the stored expiry instead of computing a new one.
        return new ImageCache(hash,
                              binary == null ? "" : binary,
                              expirationDate);
    }

    public void saveImageCache(@Nonnull final ImageCache imageCache)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The existence check and the insert or update happen in this one transaction,
                // inside the Runnable handed to execute.
                @Nonnull final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try
                {
                    ContentValues values = new ContentValues();

                    values.put("hash",
                            imageCache.hash);
                    values.put("binary",
                            imageCache.binary);
                    values.put("expiryDate",
                            imageCache.expiryDate.getTime());

                    // Manual upsert: insert when the hash is new, otherwise overwrite binary and
                    // expiryDate on the existing row.
                    if (!exists(imageCache.hash,
                            db))
                    {
                        db.insert(TABLE_NAME,
                                null,
                                values);
                    }
                    else
                    {
                        db.update(TABLE_NAME,
                                values,
                                SELECTION,
                                new String[] {imageCache.hash});
                    }

                    db.setTransactionSuccessful();
                }
                catch (Exception ex)
                {
                    LOG.error("Error writing image data in " + getClass().getSimpleName(),
                              ex);
                }
                finally
                {
                    db.endTransaction();
                }
            }
        });
    }

    @Override
    protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
    {
        return false;
    }

    @Override
    protected String getSqlInsertStatement()
    {
        return SQL_INSERT_STATEMENT;
    }

    @Override
    protected String getTableName()
    {
        return TABLE_NAME;
    }

    @SuppressWarnings({
        "WeakerAccess",
        "unused"
    })
    public static class ImageCache
    {
        @Nonnull
        public final String hash;

        @Nonnull
        public final String binary;

        @Nonnull
        public final Date expiryDate;

        // Worked numbers: true gives 30 * 24 * 60 * 60 = 2,592,000 seconds and false gives 86,400.
        // The int product is widened to long before the multiplication by 1000L, so 2,592,000,000
        // ms does not overflow.
        @Nonnull
        private static Date getExpiryDate(final boolean cacheForLongerPeriod)
        {
            // 30 days when image data is present, 1 day otherwise
            long ExpiryInSeconds = (cacheForLongerPeriod ? 30 : 1) * 24 * 60 * 60;

            return new Date(System.currentTimeMillis() + ExpiryInSeconds * 1000L);
        }

        private ImageCache(@Nonnull final String hash,
                           @Nonnull final String binary,
                           @Nonnull final Date expiryDate)
        {
            this.hash = hash;
            this.binary = binary;
            this.expiryDate = expiryDate;
        }

        // The expiry depends on content: a non-empty binary is cached for 30 days, a null or empty
        // one for 1 day.
        public ImageCache(@Nonnull final String hash,
                          @Nonnull final String binary)
        {
            this(hash,
                 binary,
                 getExpiryDate(!StringUtils.isNullOrEmpty(binary)));
        }

        // Records a hash that has no image data, kept for one day.
        public ImageCache(@Nonnull final String hash)
        {
            this(hash,
                 "",
                 getExpiryDate(false));
        }

        // Only a time strictly later than the expiry counts as expired; a Date(0) from a missing
        // row is expired at once.
        public boolean isExpired()
        {
            return System.currentTimeMillis() > expiryDate.getTime();
        }

        // Returns the hash only when image data is stored, and an empty string otherwise.
        public String knownHash()
        {
            return binary.length() > 0 ? hash : "";
        }
    }

    /**
     * The expiry is Long.MAX_VALUE, which the current time can never exceed, so isExpired never
     * returns true.
     */
    public static class PerminantImageCache extends ImageCache
    {
        public PerminantImageCache(@Nonnull final String hash,
                                   @Nonnull final String binary)
        {
            super(hash,
                  binary,
                  new Date(Long.MAX_VALUE));
        }
    }
}
