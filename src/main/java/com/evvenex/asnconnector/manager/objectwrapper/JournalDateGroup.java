package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The journal entries of one day, newest first. Records the indexes added, removed and changed since the last
 * clearModifiedState; entries are told apart by connection id. Groups order by day.
 */
public class JournalDateGroup extends ArrayList<AsnNetDatabaseJournal> implements Comparable<JournalDateGroup>
{
	private static final long serialVersionUID = 1L;

	/** Newest start time first. */
	@Nonnull
	public static final Comparator<AsnNetDatabaseJournal> comp = (first, second) -> startOf(second).compareTo(startOf(first));

	@Nonnull
	private final Date date;
	@Nonnull
	private final List<Integer> added = new ArrayList<>();
	@Nonnull
	private final List<Integer> removed = new ArrayList<>();
	@Nonnull
	private final List<Integer> changed = new ArrayList<>();

	public JournalDateGroup(@Nonnull Date date)
	{
		this.date = DateUtils.dateRemoveTimeComponents(date);
	}

	@Nonnull
	private static Date startOf(@Nonnull AsnNetDatabaseJournal journal)
	{
		Date start = AsnDateUtil.getDate(journal.getStStartTime());
		return start != null ? start : new Date(0);
	}

	@Nonnull
	public Date getDate()
	{
		return date;
	}

	public boolean handlesJournal(@Nonnull AsnNetDatabaseJournal journal)
	{
		return date.equals(DateUtils.dateRemoveTimeComponents(startOf(journal)));
	}

	private int indexOf(@Nonnull String connectionId)
	{
		for (int i = 0; i < size(); ++i)
		{
			if (get(i).getU8sConnectionID().equals(connectionId))
			{
				return i;
			}
		}
		return -1;
	}

	/** Refills the group with the entries of its day (in the given, newest-first order); the modified state tells what this changed. */
	public void apply(@Nonnull List<AsnNetDatabaseJournal> journals)
	{
		clearModifiedState();
		List<AsnNetDatabaseJournal> old = new ArrayList<>(this);
		List<String> oldIds = new ArrayList<>();
		for (AsnNetDatabaseJournal journal : old)
		{
			oldIds.add(journal.getU8sConnectionID());
		}
		clear();
		for (AsnNetDatabaseJournal journal : journals)
		{
			if (handlesJournal(journal))
			{
				add(journal);
			}
		}
		for (int i = 0; i < old.size(); ++i)
		{
			if (indexOf(oldIds.get(i)) < 0)
			{
				removed.add(i);
			}
		}
		for (int i = 0; i < size(); ++i)
		{
			int oldIndex = oldIds.indexOf(get(i).getU8sConnectionID());
			if (oldIndex < 0)
			{
				added.add(i);
			}
			else if (oldIndex != i || old.get(oldIndex) != get(i))
			{
				changed.add(i);
			}
		}
	}

	/** Marks the given entries that the group holds as changed. */
	public void setChanged(@Nonnull List<AsnNetDatabaseJournal> journals)
	{
		for (AsnNetDatabaseJournal journal : journals)
		{
			setChanged(journal);
		}
	}

	public void setChanged(@Nonnull AsnNetDatabaseJournal journal)
	{
		int index = indexOf(journal.getU8sConnectionID());
		if (index >= 0 && !changed.contains(index))
		{
			changed.add(index);
		}
	}

	public boolean modified()
	{
		return !added.isEmpty() || !removed.isEmpty() || !changed.isEmpty();
	}

	public void clearModifiedState()
	{
		added.clear();
		removed.clear();
		changed.clear();
	}

	/** The unread entries of the day, or null if there are none. */
	@Nullable
	public JournalDateGroup getUnreadGroup()
	{
		JournalDateGroup unread = new JournalDateGroup(date);
		for (AsnNetDatabaseJournal journal : this)
		{
			if (Objects.equals(journal.getIReadFlag(), 0))
			{
				unread.add(journal);
			}
		}
		return unread.isEmpty() ? null : unread;
	}

	@Override
	public int compareTo(@Nonnull JournalDateGroup other)
	{
		return date.compareTo(other.date);
	}

	@Override
	public String toString()
	{
		return "JournalDateGroup " + date + " " + super.toString();
	}
}
