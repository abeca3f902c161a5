// Stand-in for the SectionedRecyclerViewAdapter library (not served): one RecyclerView adapter over
// sections kept in insertion order under their tags.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

	public String addSection(Section section)
	{
		String tag = UUID.randomUUID().toString();
		addSection(tag, section);
		return tag;
	}

	/** A tag already present keeps its place and gets the new section. */
	public void addSection(String tag, Section section)
	{
		sections.put(tag, section);
	}

	public void addSection(int index, String tag, Section section)
	{
		sections.remove(tag);
		List<Map.Entry<String, Section>> entries = new ArrayList<>(sections.entrySet());
		entries.add(Math.min(index, entries.size()), new AbstractMap.SimpleEntry<>(tag, section));
		sections.clear();
		for (Map.Entry<String, Section> entry : entries)
		{
			sections.put(entry.getKey(), entry.getValue());
		}
	}

	public Section getSection(String tag)
	{
		return sections.get(tag);
	}

	public void removeSection(String tag)
	{
		sections.remove(tag);
	}

	public void removeAllSections()
	{
		sections.clear();
	}

	@Override
	public int getItemCount()
	{
		int count = 0;
		for (Section section : sections.values())
		{
			count += section.getSectionItemsTotal();
		}
		return count;
	}

	/** Two view types per section in its current place: even for the header, odd for content rows. */
	@Override
	public int getItemViewType(int position)
	{
		int index = 0;
		for (Section section : sections.values())
		{
			int total = section.getSectionItemsTotal();
			if (position < total)
			{
				// View types follow a section's current place, two per section, so adding or
				// removing a section renumbers those after it; the library gives each section a
				// fixed block of types when it is added, which also covers footer and state rows.
				return index * 2 + (section.hasHeader() && position == 0 ? 0 : 1);
			}
			position -= total;
			index++;
		}
		throw new IndexOutOfBoundsException("No row at this position");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Section section = new ArrayList<>(sections.values()).get(viewType / 2);
		boolean header = viewType % 2 == 0;
		View view = LayoutInflater.from(parent.getContext()).inflate(header ? section.headerResourceId : section.itemResourceId, parent, false);
		return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		for (Section section : sections.values())
		{
			int total = section.getSectionItemsTotal();
			if (position < total)
			{
				if (section.hasHeader())
				{
					if (position == 0)
					{
						section.onBindHeaderViewHolder(holder);
						return;
					}
					position--;
				}
				section.onBindItemViewHolder(holder, position);
				return;
			}
			position -= total;
		}
	}
}
