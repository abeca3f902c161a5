package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnChatEvent;

import java.io.Serializable;
import java.util.Comparator;

/** Orders chat events by their sequence id; two events with the same id count as one. */
public class EventComparotor implements Comparator<AsnChatEvent>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(AsnChatEvent first, AsnChatEvent second)
	{
		return Integer.compare(first.getIConvSequenceID(), second.getIConvSequenceID());
	}
}
