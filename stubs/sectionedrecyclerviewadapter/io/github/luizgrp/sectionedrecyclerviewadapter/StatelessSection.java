// Stand-in for the SectionedRecyclerViewAdapter library (not served): a section without
// loading/failed/empty states.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section
{
	public StatelessSection(SectionParameters parameters)
	{
		super(parameters);
	}
}
