/*
 * A list of Integer values, made empty or as a copy of a collection.
 */
package com.evvenex.asn;

import java.util.ArrayList;
import java.util.Collection;

public class SEQInteger extends ArrayList<Integer>
{
	public SEQInteger()
	{
	}

	public SEQInteger(Collection<? extends Integer> values)
	{
		super(values);
	}
}
