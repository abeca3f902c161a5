/*
 * Stores group clusters through AbstractDBHelper: each AsnClientContentGroupCluster goes into
 * table groupClusters, keyed by its id as text, with the serialized object in column groupCluster.
 * read returns them as an AsnClientContentGroupClusterList.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.database.sqlite.SQLiteStatement;

import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentGroupClusterList;
import com.evvenex.asnconnector.manager.AbstractManager;

import java.io.IOException;

/** The contact group clusters (table groupClusters): one serialized cluster per id. */
public class GroupClusterDBHelper extends AbstractDBHelper
{
	private static final String[] TRANSACTION_COLUMN = new String[] {"groupCluster"};

	@Override
	protected String[] getTransactionColumn()
	{
		return TRANSACTION_COLUMN;
	}

	@Override
	protected String getSqlInsertStatement()
	{
		return "insert into groupClusters (id, groupCluster) values (?, ?);";
	}

	@Override
	protected String getTableName()
	{
		return "groupClusters";
	}

	@Override
	protected <T> boolean fillStatement(final T data, final SQLiteStatement statement) throws IOException
	{
		final AsnClientContentGroupCluster cluster = (AsnClientContentGroupCluster) data;
		// String.valueOf stores a null id as the text "null".
		statement.bindString(1, String.valueOf(cluster.getU8sID()));
		statement.bindBlob(2, serialize(cluster));
		return true;
	}

	/**
	 * Wraps the base class's rows, including the partial result after a read error, in the list
	 * type, so callers get an AsnClientContentGroupClusterList and not a plain List.
	 */
	@Override
	public AsnClientContentGroupClusterList read(AbstractManager.Revision revision)
	{
		final AsnClientContentGroupClusterList clusters = new AsnClientContentGroupClusterList();
		clusters.addAll(super.read(revision));
		return clusters;
	}
}
