/*
 * Hosts the four tab fragments as hidden children of one container and switches between them by
 * hiding the old one and showing the new one. The current tab is tracked by selectedIndex, an
 * index into the child manager's fragment list. Tab labels come from each child's getName, in the
 * order of that list.
 */
package com.evvenex.apps.android.procallmobileng.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatListFragment;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactListViewFragment;
import com.evvenex.apps.android.procallmobileng.component.journal.JournalListFragment;
import com.evvenex.apps.android.procallmobileng.component.settings.SettingsListFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import javax.annotation.Nonnull;

/** The main screen without material design: the four tab fragments under a row of tabs. */
public class TabHostFragment extends AbstractFragment implements OnRefreshListener
{
	private int selectedIndex = 0;

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.tab_host, container, false);
		// The children already exist when the view is recreated, so they are added only once.
		if (getChildFragmentManager().getFragments().isEmpty())
		{
			final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			for (Fragment tab : new Fragment[] {new ContactListViewFragment(), new ChatListFragment(), new JournalListFragment(), new SettingsListFragment()})
			{
				transaction.add(R.id.tab_content, tab).hide(tab);
			}
			// Committed now so that getFragments below already lists the four tabs.
			transaction.commitNowAllowingStateLoss();
		}
		final TabLayout tabs = view.findViewById(R.id.tabs);
		for (Fragment tab : getChildFragmentManager().getFragments())
		{
			tabs.addTab(tabs.newTab().setText(((NamedTabFragment) tab).getName()), false);
		}
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				select(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}
		});
		// The explicit select makes the stored tab visible and sets the title. On the first pass,
		// old and new are the same fragment: it gets onDeSelect, a hide and a show in one
		// transaction, and then onSelect.
		tabs.selectTab(tabs.getTabAt(selectedIndex));
		select(selectedIndex);
		return view;
	}

	private void select(int index)
	{
		final List<Fragment> fragments = getChildFragmentManager().getFragments();
		final NamedTabFragment oldTab = (NamedTabFragment) fragments.get(selectedIndex);
		final NamedTabFragment newTab = (NamedTabFragment) fragments.get(index);
		// onDeSelect runs while selectedIndex still names the old tab.
		oldTab.onDeSelect();
		selectedIndex = index;
		getChildFragmentManager().beginTransaction().hide(oldTab).show(newTab).commitAllowingStateLoss();
		newTab.onSelect();
		setTitle(newTab.getName());
	}

	@Override
	public void onRefresh()
	{
		// Hidden tabs are refreshed as well, not just the selected one.
		for (Fragment tab : getChildFragmentManager().getFragments())
		{
			if (tab instanceof OnRefreshListener)
			{
				((OnRefreshListener) tab).onRefresh();
			}
		}
	}
}
