package com.evvenex.asnconnector.connection;

import javax.annotation.Nullable;

/** Gets the answered operation, or the exception that ended its request. */
public interface RequestListener<O>
{
	void requestFinished(@Nullable O operation, @Nullable Exception e);
}
