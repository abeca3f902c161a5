/*
 * Reports each change to its observers right after ArrayList has made it. add, addAll, set, remove
 * and clear all route through single-element add, set or remove, so observers get one callback per
 * element, with its index at that moment. apply combines a predicate search with set, append or
 * remove. Observers are not serialized with the list.
 */
package com.evvenex.procallclient.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

/** A list that tells its observers, on the changing thread, of every element added, set or removed. */
public class ObservableList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * For objectRemoved, index is where the element was before removal and object is the element
	 * taken out.
	 */
	public interface ListObserver<T>
	{
		void objectAdded(int index, T object);

		void objectChanged(int index, T object);

		void objectRemoved(int index, T object);
	}

	/**
	 * Empty callbacks, so an observer overrides only the ones it needs.
	 */
	public static class ListObserverAdapter<T> implements ListObserver<T>
	{
		@Override
		public void objectAdded(int index, T object)
		{
		}

		@Override
		public void objectChanged(int index, T object)
		{
		}

		@Override
		public void objectRemoved(int index, T object)
		{
		}
	}

	/**
	 * Copy-on-write, so an observer may remove itself during a callback without breaking the loop.
	 */
	private final transient List<ListObserver<T>> observers = new CopyOnWriteArrayList<>();

	public void addObserver(ListObserver<T> observer)
	{
		observers.add(observer);
	}

	public void removeObserver(ListObserver<T> observer)
	{
		observers.remove(observer);
	}

	public void clearObserver()
	{
		observers.clear();
	}

	@Override
	public boolean add(T object)
	{
		// Goes through add(index, object), so an append is reported too.
		add(size(), object);
		return true;
	}

	@Override
	public void add(int index, T object)
	{
		super.add(index, object);
		for (ListObserver<T> observer : observers)
		{
			observer.objectAdded(index, object);
		}
	}

	@Override
	public boolean addAll(Collection<? extends T> objects)
	{
		// One callback per element in order, at increasing indices; returns true only if anything
		// was given.
		for (T object : objects)
		{
			add(object);
		}
		return !objects.isEmpty();
	}

	@Override
	public T set(int index, T object)
	{
		T old = super.set(index, object);
		for (ListObserver<T> observer : observers)
		{
			observer.objectChanged(index, object);
		}
		return old;
	}

	@Override
	public T remove(int index)
	{
		// Observers receive the element that was removed, not its replacement.
		T old = super.remove(index);
		for (ListObserver<T> observer : observers)
		{
			observer.objectRemoved(index, old);
		}
		return old;
	}

	@Override
	public boolean remove(Object object)
	{
		// Only the first element equal to the argument is removed and reported.
		int index = indexOf(object);
		if (index < 0)
		{
			return false;
		}
		remove(index);
		return true;
	}

	/** Sets the object in the place of the first element that is the same, or appends it; with remove, takes that element out instead. */
	public void apply(T object, boolean remove, BiPredicate<T, T> same)
	{
		int index = 0;
		// Matches by the predicate, not equals. For example, day groups count as the same if their
		// dates are equal.
		while (index < size() && !same.test(get(index), object))
		{
			index++;
		}
		if (remove)
		{
			if (index < size())
			{
				remove(index);
			}
		}
		else if (index < size())
		{
			set(index, object);
		}
		else
		{
			add(object);
		}
	}

	@Override
	public void clear()
	{
		// Removes from the end, so nothing shifts: a list of size 3 reports index 2, then 1, then
		// 0.
		for (int index = size() - 1; index >= 0; --index)
		{
			remove(index);
		}
	}
}
