/*
 * ArrayList of calls, with an empty constructor and one that copies the elements of a given
 * collection.
 */
package com.evvenex.asn;

import java.util.ArrayList;
import java.util.Collection;

public class AsnPresenceCalls extends ArrayList<AsnPresenceCall>
{
	public AsnPresenceCalls()
	{
	}

	public AsnPresenceCalls(Collection<? extends AsnPresenceCall> values)
	{
		super(values);
	}
}
