/*
 * PermissionFragment offers every AsnPresenceCommonRights value, titled through
 * ContactDetailHelper. It ticks the level that matches the contact's actual rights, or its minimum
 * rights when no actual ones exist. A tap sends the chosen level with setPresenceRightsForUser and
 * routes the outcome to changed.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.contact.ContactDetailHelper;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The presence rights the user grants the contact in "contact"; choosing a level also answers
 * the contact's open rights request.
 */
public class PermissionActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new PermissionFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		fragmentArgs.putSerializable("contact", getIntent().getSerializableExtra("contact"));
	}

	public static class PermissionFragment extends ContactOptionsFragment<AsnPresenceCommonRights>
	{
		@Nonnull
		@Override
		protected List<AsnPresenceCommonRights> getOptions()
		{
			// Every value of the enum, in declaration order.
			return Arrays.asList(AsnPresenceCommonRights.values());
		}

		@Nonnull
		@Override
		protected String getTitle(@Nonnull AsnPresenceCommonRights option)
		{
			// Wraps only this level in a Permissions object so the helper's title for it can be
			// reused; the other two fields are passed as -1.
			return ContactDetailHelper.getPermissionDetail(new ContactWrapper.Permissions(option.getValue(), -1, -1)).getTitle();
		}

		@Override
		protected boolean isChosen(@Nonnull AsnPresenceCommonRights option)
		{
			// Actual permissions win and minimum ones are the fallback. With neither, no row is
			// ticked.
			ContactWrapper.Permissions permissions = contact.getActualPermissions() != null ? contact.getActualPermissions() : contact.getMinimumPermissions();
			return permissions != null && permissions.getPresenceRights() == option.getValue();
		}

		@Override
		protected void choose(@Nonnull AsnPresenceCommonRights option)
		{
			// The option's numeric value is what gets sent; a null operation leaves only the
			// exception for changed.
			ProcallApp.getInstance().getContactManager().setPresenceRightsForUser(contact, option.getValue(),
				(operation, exception) -> changed(operation != null ? operation.getAsnError() : null, exception));
		}
	}
}
