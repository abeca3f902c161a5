/*
 * The journal tab of the older design. onCreateView builds a sectioned adapter and an
 * ObservableList of JournalDateGroup, and hands that list to a JournalDateController. Its added,
 * changed and removed events are posted with UIThread.run. Adds and changes go to showDay, and
 * removals drop the day's section. days mirrors the section order, so an index in it is the
 * section position. onDestroyView destroys the controller and drops the adapter and list, and the
 * null checks make events posted later do nothing.
 */
package com.evvenex.apps.android.procallmobileng.component.journal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.apps.android.procallmobileng.component.NamedTabFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.decoration.DateStringDelegate;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.procallclient.controller.JournalDateController;
import com.evvenex.procallclient.util.JournalUtil;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The journal tab of the older design: a section per day, newest first; a tap opens the entry, a long press its actions. */
public class JournalListFragment extends NamedTabFragment
{
	/**
	 * Section dates, newest first, each at most once; index i is the position of section i in the
	 * adapter. It is only touched on the main thread.
	 */
	@Nonnull
	private final List<Date> days = new ArrayList<>();
	@Nullable
	private RecyclerViewComponent listComponent;
	@Nullable
	private SectionedListAdapter adapter;
	@Nullable
	private JournalDateController journalDateController;

	public JournalListFragment()
	{
		super(R.string.IDS_JOURNAL);
	}

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Cleared with each new view, because the new adapter starts without sections.
		days.clear();
		adapter = new SectionedListAdapter();
		adapter.setShowEmptySection(false);
		listComponent = UIHelper.createReusableItemList(adapter, inflater.getContext());
		listComponent.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListenerAdapter()
		{
			@Override
			public void onItemClick(View view, Object object)
			{
				// Only journal entry rows open details; other objects, or a tap after the activity
				// is gone, are ignored.
				if (object instanceof AsnNetDatabaseJournal && getFragmentActivity() != null)
				{
					startActivity(new Intent(getFragmentActivity(), JournalContactDetailActivity.class).putExtra("journalId", (AsnNetDatabaseJournal) object));
				}
			}

			@Override
			public void onItemLongClick(View view, Object object)
			{
				if (object instanceof AsnNetDatabaseJournal && getAbstractActivity() != null)
				{
					UIHelper.showJournalDialog((AsnNetDatabaseJournal) object, getAbstractActivity());
				}
			}
		});
		// A fresh list per view; whatever the controller puts into it reaches the UI only through
		// the observer below.
		final ObservableList<JournalDateGroup> dateGroups = new ObservableList<>();
		dateGroups.addObserver(new ObservableList.ListObserverAdapter<JournalDateGroup>()
		{
			@Override
			public void objectAdded(int index, JournalDateGroup day)
			{
				// Posted to the UI thread so that days and the adapter are only changed from one
				// thread.
				UIThread.run(() -> showDay(day));
			}

			@Override
			public void objectChanged(int index, JournalDateGroup day)
			{
				UIThread.run(() -> showDay(day));
			}

			@Override
			public void objectRemoved(int index, JournalDateGroup day)
			{
				UIThread.run(() -> {
					// remove returns false for a day that has no section, and then nothing is
					// done. The section ID is the day's epoch milliseconds as a string, the same
					// ID showDay gives it.
					if (adapter != null && listComponent != null && days.remove(day.getDate()))
					{
						adapter.removeSection(adapter.getSectionById(String.valueOf(day.getDate().getTime())));
						listComponent.notifyDataSetChanged(true);
					}
				});
			}
		});
		// The observer is attached before the controller is built, so any event raised from its
		// constructor is caught too.
		journalDateController = new JournalDateController(ProcallApp.getInstance().getJournalManager(), dateGroups);
		return listComponent;
	}

	@Override
	public void onDestroyView()
	{
		if (journalDateController != null)
		{
			// Destroyed with the view; the next onCreateView builds a new one.
			journalDateController.destroy();
			journalDateController = null;
		}
		// Dropped so that events already posted find null here and are skipped by the checks in
		// showDay and objectRemoved.
		adapter = null;
		listComponent = null;
		super.onDestroyView();
	}

	/** Puts the day's section in its place (newest day first), or gives the section the day's new entries. */
	private void showDay(@Nonnull JournalDateGroup day)
	{
		// The view may be gone by the time a posted event runs.
		if (adapter == null || listComponent == null)
		{
			return;
		}
		// Finds the first index whose date is not later than this day. For example, with sections
		// for the 5th and the 3rd, the 4th gets position 1.
		int position = 0;
		while (position < days.size() && days.get(position).after(day.getDate()))
		{
			position++;
		}
		// An equal date at that position means the day already has a section, as after a change,
		// so it is not inserted twice.
		if (position == days.size() || !days.get(position).equals(day.getDate()))
		{
			days.add(position, day.getDate());
		}
		// The ID is the day's epoch milliseconds, so the same day always maps to the same section.
		// The day group itself is handed over as the section's entry list.
		adapter.addSection(String.valueOf(day.getDate().getTime()), position, new DateStringDelegate(day.getDate()), true, new JournalItemAdapter(day));
		listComponent.notifyDataSetChanged(true);
	}

	/** A day's entries: name (red while unread), direction, time and number, the kind of call. */
	private static class JournalItemAdapter extends ListItemAdapter<AsnNetDatabaseJournal>
	{
		/**
		 * Takes the day group as it stands; the adapter shows its entries in list order.
		 */
		JournalItemAdapter(@Nonnull List<AsnNetDatabaseJournal> entries)
		{
			super(entries);
		}

		@Override
		public View getView(ViewGroup parent, int viewType)
		{
			// attachToRoot is false because the RecyclerView adds the row itself.
			return LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_textleft_imageright, parent, false);
		}

		@Override
		public void setDataObject(View view, AsnNetDatabaseJournal journal, AsnNetDatabaseJournal previous)
		{
			final TextView name = view.findViewById(R.id.title);
			name.setText(JournalUtil.getDisplayName(journal));
			// Comparing with Integer.valueOf(0) avoids unboxing a null flag. Only 0 shows red;
			// null or any other value shows dark gray.
			name.setTextColor(Integer.valueOf(0).equals(journal.getIReadFlag()) ? Color.RED : view.getContext().getColor(R.color.dark_gray));
			// Only minute and hour are shown, because the section header carries the day. A
			// missing start leaves the time blank.
			final Date start = AsnDateUtil.getDate(journal.getStStartTime());
			((TextView) view.findViewById(R.id.text)).setText((JournalManager.inbound(journal) ? "← " : "→ ") + (start != null ? DateUtils.MINUTE_HOUR_FORMATTER.format(start) : "") + "  " + ContactWrapper.formatSipAddressForUser(JournalUtil.getPhoneNumber(journal)));
			// Written out in full because the imported JournalUtil is the procallclient class, not
			// this package's icon helper.
			com.evvenex.apps.android.procallmobileng.component.journal.JournalUtil.setImageInMaterialDesignJournalScreen(journal, view.findViewById(R.id.image));
		}
	}
}
