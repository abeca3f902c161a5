/*
 * Checks how a sectioned list adapter maps flat row positions to sections and to positions within
 * a section, each section starting with a header row. Sections of two and three items give seven
 * rows, and the assertions probe the boundary at row 3, where B's header sits.
 */
package com.evvenex.apps.android.procallmobileng.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionedListAdapterTest
{
	/** Rows: 0 header A, 1-2 items of A, 3 header B, 4-6 items of B; a list view keeps room for every view type. */
	@Test
	public void theHeaderOfALaterSectionBelongsToItsSection()
	{
		final SectionedListAdapter adapter = new SectionedListAdapter();
		final SectionedListAdapter.Section a = adapter.addSection("A", items("a1", "a2"));
		final SectionedListAdapter.Section b = adapter.addSection("B", items("b1", "b2", "b3"));
		// Row 2 is A's last item, just before B's header.
		assertEquals(a, adapter.getSectionForItem(2));
		assertEquals(b, adapter.getSectionForItem(3));
		assertEquals(1, adapter.getSectionIndexForItem(3));
		// A header row has no position inside its section and reports -1; row 4, B's first item,
		// is position 0.
		assertEquals(-1, adapter.translateToSectionIndex(3));
		assertEquals(0, adapter.translateToSectionIndex(4));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(4));
		// Row 6, B's last item, must have a view type below the count.
		assertTrue(adapter.getItemViewType(6) < adapter.getViewTypeCount());
	}

	/**
	 * getView and setDataObject are empty because the assertions only ask about positions,
	 * sections and view types.
	 */
	private static ListItemAdapter<String> items(String... items)
	{
		return new ListItemAdapter<String>(Arrays.asList(items))
		{
			@Override
			public View getView(ViewGroup parent, int viewType)
			{
				return null;
			}

			@Override
			public void setDataObject(View view, String item, String previousItem)
			{
			}
		};
	}
}
