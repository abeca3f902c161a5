/*
 * Stores a thrown exception as a row in the exceptions table, keyed by a hash of its stack trace,
 * with the printed trace as text. The class gives AbstractDBHelper the table name, the column
 * list, the insert SQL, and a fillStatement that binds one Throwable to that SQL's two
 * placeholders.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asnconnector.manager.AbstractManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionDBHelper extends AbstractDBHelper
{
    private static final String SQL_INSERT_STATEMENT = "insert into exceptions " +
            "(" +
                "id, " +
                "stacktrace" +
            ")" +
            " values (" +
                "?, " +
                "?" +
            ");";

    private static final String TABLE_NAME = "exceptions";

    private static Logger LOG = LoggerFactory.getLogger(ExceptionDBHelper.class);

    private static final String[] TRANSACTION_COLUMN = new String[] {
            "stacktrace"
    };

    @Override
    protected String[] getTransactionColumn()
    {
        return TRANSACTION_COLUMN;
    }

    @Override
    @Nonnull
    public List<String> read(AbstractManager.Revision rev) {
        return super.read(rev);
    }

    @Override
    protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
    {
        final Throwable throwable = (Throwable) data;

        // Arrays.hashCode over the StackTraceElements gives equal ids to throwables whose traces
        // are identical, even when their messages differ, so such rows share one primary key.
        int hash = Arrays.hashCode(throwable.getStackTrace());

        statement.bindLong(1,
                hash);

        // This call also prints the trace to standard error; the copy made below is what gets
        // stored.
        throwable.printStackTrace();
        PrintStream printStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The trace is captured in memory, then decoded with the platform default charset into
            // the stacktrace column.
            printStream = new PrintStream(byteArrayOutputStream);
            throwable.printStackTrace(printStream);

            statement.bindString(2,
                    new String(byteArrayOutputStream.toByteArray()));
        } finally {
            if (printStream != null) printStream.close();
            if (byteArrayOutputStream != null) byteArrayOutputStream.close();
        }

        return true;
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

}
