package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asnconnector.util.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The chats whose last event falls on one day, newest first; the day is null (time stamp 0) for
 * chats without events. Groups are equal only to themselves.
 */
public class ChatGroup extends ArrayList<ChatWrapper>
{
	private static final long serialVersionUID = 1L;

	@Nullable
	private final Date date;
	private boolean modified;

	public ChatGroup(@Nullable Date day)
	{
		date = day;
	}

	public long getTimeStamp()
	{
		return date == null ? 0 : date.getTime();
	}

	@Nullable
	public Date getDate()
	{
		return date;
	}

	/** Keeps those of the chats that belong to this day; modified then tells whether this changed the group or one of its chats. */
	public void apply(@Nonnull List<ChatWrapper> chats)
	{
		List<ChatWrapper> kept = new ArrayList<>();
		modified = false;
		for (ChatWrapper chat : chats)
		{
			if (dayOf(chat) == getTimeStamp())
			{
				kept.add(chat);
				modified |= chat.hasChanged();
			}
		}
		kept.sort(Comparator.comparingLong(ChatGroup::timeOf).reversed());
		for (int i = 0; !modified && i < Math.max(size(), kept.size()); i++)
		{
			modified = i >= size() || i >= kept.size() || get(i) != kept.get(i);
		}
		clear();
		addAll(kept);
	}

	public boolean modified()
	{
		return modified;
	}

	public void clearModifiedState()
	{
		modified = false;
	}

	private static long timeOf(@Nonnull ChatWrapper chat)
	{
		Date session = chat.getSessionDate();
		return session == null ? 0 : session.getTime();
	}

	private static long dayOf(@Nonnull ChatWrapper chat)
	{
		Date session = chat.getSessionDate();
		return session == null ? 0 : DateUtils.dateRemoveTimeComponents(session).getTime();
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		return this == other;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}
