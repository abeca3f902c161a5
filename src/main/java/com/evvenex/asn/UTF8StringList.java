/*
 * A list of strings, made empty or as a copy of any collection's elements.
 */
package com.evvenex.asn;

import java.util.ArrayList;
import java.util.Collection;

public class UTF8StringList extends ArrayList<String>
{
	public UTF8StringList()
	{
	}

	public UTF8StringList(Collection<? extends String> values)
	{
		super(values);
	}
}
