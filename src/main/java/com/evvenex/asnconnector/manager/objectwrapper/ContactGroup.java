package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asn.AsnClientContentGroupCluster;
import com.evvenex.asn.AsnClientContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The contacts of one group of the client content structure, in the order of the group's items.
 * Records the indexes added, removed and changed since the last clearModifiedState; groups are
 * equal only to themselves.
 */
public class ContactGroup extends ArrayList<ContactWrapper>
{
	private static final long serialVersionUID = 1L;

	@Nonnull
	protected AsnClientContentGroupCluster contentCluster;
	@Nonnull
	protected AsnClientContentGroup contentGroup;
	@Nonnull
	protected final List<Integer> added = new ArrayList<>();
	@Nonnull
	protected final List<Integer> removed = new ArrayList<>();
	@Nonnull
	protected final List<Integer> changed = new ArrayList<>();

	public ContactGroup(@Nonnull AsnClientContentGroupCluster cluster, @Nonnull AsnClientContentGroup group)
	{
		this.contentCluster = cluster;
		this.contentGroup = group;
	}

	public String getId()
	{
		return contentGroup.getU8sID();
	}

	public String getName()
	{
		return contentGroup.getU8sName();
	}

	@Nonnull
	public AsnClientContentGroup getAsnClientContentGroup()
	{
		return contentGroup;
	}

	public void setAsnClientContentGroupGroup(@Nonnull AsnClientContentGroup group)
	{
		this.contentGroup = group;
	}

	/** Same cluster and same group id. */
	public boolean matches(@Nonnull ContactGroup other)
	{
		return Objects.equals(contentCluster.getU8sID(), other.contentCluster.getU8sID()) && Objects.equals(getId(), other.getId());
	}

	/** The given contacts that the group's items select, in the items' order. */
	@Nonnull
	protected List<ContactWrapper> getCurrentItems(@Nonnull List<ContactWrapper> items)
	{
		List<ContactWrapper> result = new ArrayList<>();
		for (AsnClientContentItem item : contentGroup.getListItems())
		{
			for (ContactWrapper contact : items)
			{
				if (contact.matches(item.getSelectedNetDatabaseContactID()))
				{
					result.add(contact);
					break;
				}
			}
		}
		return result;
	}

	/** Refills the group from the given contacts; the modified state then tells what this changed. */
	public void apply(@Nonnull List<ContactWrapper> items)
	{
		clearModifiedState();
		List<ContactWrapper> current = getCurrentItems(items);
		List<ContactWrapper> old = new ArrayList<>(this);
		clear();
		addAll(current);
		for (int i = 0; i < old.size(); ++i)
		{
			if (!current.contains(old.get(i)))
			{
				removed.add(i);
			}
		}
		for (int i = 0; i < current.size(); ++i)
		{
			int oldIndex = old.indexOf(current.get(i));
			if (oldIndex < 0)
			{
				added.add(i);
			}
			else if (oldIndex != i || old.get(oldIndex) != current.get(i))
			{
				changed.add(i);
			}
		}
	}

	/** Marks the given contacts that the group holds as changed. */
	public void setChanged(@Nonnull List<ContactWrapper> contacts)
	{
		for (ContactWrapper contact : contacts)
		{
			int index = indexOf(contact);
			if (index >= 0 && !changed.contains(index))
			{
				changed.add(index);
			}
		}
	}

	/** Puts a page of contacts in place from offset on; entries beyond the size are dropped. */
	public void set(int offset, @Nonnull List<ContactWrapper> page)
	{
		for (int i = 0; i < page.size() && offset + i < size(); ++i)
		{
			super.set(offset + i, page.get(i));
			changed.add(offset + i);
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
