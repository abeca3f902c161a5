/*
 * Runs a chat search through SearchController, which fills the observable groups list as the query
 * changes. Each added or changed group is reduced to its ChatWrapper items and handed to the
 * adapter on the UI thread. When a hit is tapped, the last typed query and the hit's most recent
 * event go to ChatActivity. onDestroy detaches the observer before destroying the controller.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the messages of all chats. Each hit shows as its chat with the found message; a tap
 * opens the chat at that message, with the search text marked.
 */
public class ChatSearchActivity extends AbstractActivity implements SearchView.OnQueryTextListener
{
	private final ObservableList<ContactGroup> groups = new ObservableList<>();
	private SearchController searchController;
	private ChatContactViewAdapter adapter;
	private RecyclerViewComponent list;
	/**
	 * Kept for open, which passes it on so the chat can mark the matches.
	 */
	private String query = "";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter = new ChatContactViewAdapter(new ArrayList<>());
		list = UIHelper.createReusableItemList(adapter, this);
		((ViewGroup) findViewById(R.id.content_frame)).addView(list);
		list.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListenerAdapter()
		{
			@Override
			public void onItemClick(View view, Object object)
			{
				if (object instanceof ChatWrapper)
				{
					open((ChatWrapper) object);
				}
			}
		});
		// The observer is registered before the controller receives the list, so no group it adds
		// is missed.
		groups.addObserver(new ObservableList.ListObserverAdapter<ContactGroup>()
		{
			@Override
			public void objectAdded(int index, ContactGroup group)
			{
				show(group);
			}

			@Override
			public void objectChanged(int index, ContactGroup group)
			{
				show(group);
			}
		});
		searchController = new SearchController(ProcallApp.getInstance().getContactManager(), ProcallApp.getInstance().getChatManager(), groups,
				SearchController.SearchFilter.CHAT_SEARCH);
		setTitle(R.string.IDS_SEARCH);
	}

	/** The hits so far; reading a hit not fetched yet fetches its page. */
	private void show(ContactGroup group)
	{
		// Copied into a new list on the calling thread, so the adapter gets a snapshot that later
		// changes to the group do not touch; items that are not ChatWrapper are skipped.
		List<ChatWrapper> hits = new ArrayList<>();
		for (int i = 0; i < group.size(); i++)
		{
			if (group.get(i) instanceof ChatWrapper)
			{
				hits.add((ChatWrapper) group.get(i));
			}
		}
		UIThread.run(() ->
		{
			adapter.setModel(hits);
			list.notifyDataSetChanged(true);
		});
	}

	private void open(ChatWrapper hit)
	{
		AsnChatEvent event = hit.getMostRecentEvent();
		// The hit is looked up as the full chat by its conversation id; without an event or a
		// known chat, the hit itself is used.
		ChatWrapper chat = event != null ? ProcallApp.getInstance().getChatManager().getChat(event.getU8sConversationID()) : null;
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("conversation_wrapper", ChatWrapper.generateLightChatWrapper(chat != null ? chat : hit));
		intent.putExtra("chat_search_string", query);
		// The found message's sequence id, or null when the hit has no event.
		intent.putExtra("chat_search_event_id", event != null ? event.getIConvSequenceID() : null);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem item = menu.findItem(R.id.search_input);
		SearchView searchView = (SearchView) item.getActionView();
		new SearchViewUtils(searchView).setHintWithDefaultColor(R.string.IDS_SEARCH, this);
		searchView.setOnQueryTextListener(this);
		// Expanded at once, so typing can start without a tap on the search icon.
		item.expandActionView();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text)
	{
		// Returning false leaves the submit to the SearchView's default handling; results follow
		// the text changes instead.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String text)
	{
		query = text;
		// An empty query is stored but not sent to the controller, so the hits of the last query
		// stay listed.
		if (!text.isEmpty())
		{
			searchController.setFilterString(text);
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// The observer goes first, so the controller's teardown triggers no show on a closing
		// screen.
		groups.clearObserver();
		searchController.destroy();
		super.onDestroy();
	}

	@Override
	protected Fragment createFragment()
	{
		// No fragment: the result list is added straight into content_frame in onCreate.
		return null;
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
