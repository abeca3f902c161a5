package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.contactDetailscreen.ContactDetailFragmentMaterialDesign;

/**
 * A contact's details: "contact", "index" and "SHOW_PHONE_NUMERS_ONLY" go to the fragment. Started
 * for a result, a tapped number is returned with result code 1.
 */
public class ContactDetailActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new ContactDetailFragmentMaterialDesign();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		if (getIntent().getExtras() != null)
		{
			fragmentArgs.putAll(getIntent().getExtras());
		}
	}
}
