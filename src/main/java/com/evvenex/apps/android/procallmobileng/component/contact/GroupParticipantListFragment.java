/*
 * Reads the chat and the mode from the arguments and lists the chat's party contacts, where a tap
 * opens ContactDetailActivity. In CreateGroup mode it also turns on the options menu and puts a
 * name field above the list. The menu action builds a new ChatWrapper from the same contacts and
 * the typed name, asks the ChatManager to create it, opens it in ChatActivity and closes this
 * screen. groupName is set only in that mode, and only that mode has the menu that reads it.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.adapter.RecyclerViewAdapter;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.component.RecyclerViewComponent;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lists the participants of "CHAT_WRAPPER"; a tap shows a participant's details. For CreateGroup it
 * asks for the group's name and creates the group chat, then opens it.
 */
public class GroupParticipantListFragment extends AbstractFragment implements RecyclerViewAdapter.OnItemClickListener<ContactWrapper>
{
	public enum ActionBarType
	{
		CreateGroup,
		ParticipantList
	}

	/**
	 * Filled from "CHAT_WRAPPER" in onCreateView; its party contacts feed both the list and a new
	 * group.
	 */
	private ChatWrapper chat;
	/**
	 * Stays null unless the mode is CreateGroup.
	 */
	@Nullable
	private EditText groupName;

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		chat = (ChatWrapper) requireArguments().getSerializable("CHAT_WRAPPER");
		// Any other value, a missing one included, gives the plain participant list.
		boolean create = requireArguments().getSerializable("ACTION_BAR_TYPE") == ActionBarType.CreateGroup;
		// The menu exists only in create mode, so onCreateOptionsMenu never reads groupName while
		// it is null.
		setHasOptionsMenu(create);
		setTitle(create ? R.string.IDS_NEW_GROUP_CHAT : R.string.IDS_PARTICIPANTS);
		RecyclerViewComponent list = UIHelper.createReusableItemList(new ContactViewItemAdapter<ContactWrapper>(chat.getPartyContacts().getContactList())
		{
			@Nonnull
			@Override
			protected ContactWrapper dummyObject()
			{
				return new ContactWrapper();
			}
		}, inflater.getContext());
		list.setOnItemClickListener(this);
		if (!create)
		{
			return list;
		}
		// A vertical stack: the name field on top, then the list filling the rest.
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		groupName = new EditText(inflater.getContext());
		groupName.setHint(R.string.IDS_GROUP_NAME);
		layout.addView(groupName);
		layout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return layout;
	}

	@Override
	public void onCreateOptionsMenu(@Nonnull Menu menu, @Nonnull MenuInflater inflater)
	{
		menu.add(R.string.IDS_CREATE_GROUP).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener(item -> {
			// The name is read at the moment of the tap; an empty field gives an empty name, which
			// is passed on as it is.
			ChatWrapper group = new ChatWrapper(ChatManager.getSip(), chat.getPartyContacts().getContactList(), groupName.getText().toString());
			ProcallApp.getInstance().getChatManager().createGroupChat(group);
			// Bundle.getBoolean returns false when the key is missing. Going back to the root
			// first puts the new chat screen on top of the root.
			if (requireArguments().getBoolean("BACK_TO_ROOT"))
			{
				ProcallApp.getInstance().navigateBackToRootActivity();
			}
			Intent intent = new Intent(ProcallApp.getInstance(), ChatActivity.class);
			intent.putExtra("conversation_wrapper", group);
			// Needed because the intent is started from the application context rather than from
			// an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ProcallApp.getInstance().startActivity(intent);
			// This screen closes after the chat is opened; returning true marks the menu click as
			// handled.
			finishActivity();
			return true;
		});
	}

	@Override
	public void onItemClick(View view, ContactWrapper contact)
	{
		Intent intent = new Intent(requireContext(), ContactDetailActivity.class);
		intent.putExtra("contact", contact);
		startActivity(intent);
	}

	/**
	 * Long presses are ignored.
	 */
	@Override
	public void onItemLongClick(View view, ContactWrapper contact)
	{
	}
}
