/*
 * A single-method hook that receives a result, which may be null.
 */
package com.evvenex.asnconnector.event;

import javax.annotation.Nullable;

public interface Callback<T>
{
	void call(@Nullable T result);
}
