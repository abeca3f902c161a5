package com.evvenex.apps.android.procallmobileng.component.contact;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.ContactSearchFragmentMaterialDesign;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.Action;
import com.evvenex.procallclient.controller.SearchController.SearchFilter;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The contact search for the filter in "SEARCH_FILTER"; "CHAT_WRAPPER" is the chat that a
 * participant is added to. A number picked on a detail screen (request 1002) is passed back.
 */
public class ContactSearchActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		if (getIntent().getSerializableExtra("SEARCH_FILTER") == SearchFilter.GROUP_CHAT_CONTACTS_SEARCH)
		{
			return new ContactSearchFragmentGroupChat();
		}
		return FeatureUtils.isNewSearchScreenEnabled() ? new ContactSearchFragmentMaterialDesign() : new ContactSearchFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		if (getIntent().getExtras() != null)
		{
			fragmentArgs.putAll(getIntent().getExtras());
		}
	}

	/**
	 * Acts on a contact picked for a transfer (its numbers to choose from), a chat (opened) or a
	 * chat's new participant (invited). False for a contact search: the caller shows the details.
	 */
	public boolean pick(@Nonnull ContactWrapper contact)
	{
		SearchFilter filter = (SearchFilter) getIntent().getSerializableExtra("SEARCH_FILTER");
		ChatWrapper chat = (ChatWrapper) getIntent().getSerializableExtra("CHAT_WRAPPER");
		if (filter == null || filter == SearchFilter.CONTACTS_SEARCH)
		{
			return false;
		}
		if (filter == SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER)
		{
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra("contact", contact);
			intent.putExtra("SHOW_PHONE_NUMERS_ONLY", true);
			startActivityForResult(intent, 1002);
		}
		else if (filter == SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH && chat != null)
		{
			ProcallApp.getInstance().getChatManager().inviteToGroupChat(chat, Collections.singletonList(contact.getSipUri()));
			finish();
		}
		else
		{
			ProcallApp.getInstance().navigateBackToRootActivity();
			Communication.onAction(this, Action.TEXT_CHAT, contact, null);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002)
		{
			setResult(resultCode, data);
			if (resultCode == 1)
			{
				finish();
			}
		}
	}
}
