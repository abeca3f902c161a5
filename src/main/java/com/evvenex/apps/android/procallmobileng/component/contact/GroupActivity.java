/*
 * The activity copies the "contact" extra into the arguments of GroupFragment, which fills
 * ContactOptionsFragment's hooks from the ContactManager. The options are the editable favourites
 * groups, and the ticks come from the groups the contact is already in. A tap sends an add or
 * remove request, and its result goes to changed.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asn.AsnChangeClientContentOperation;
import com.evvenex.asn.AsnClientContentGroup;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.manager.ContactManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The user's own favourites groups, those holding the contact in "contact" ticked; a tap puts the
 * contact into a group or takes it out.
 */
public class GroupActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new GroupFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		// Only "contact" is passed on; any other extra of the intent does not reach the fragment.
		fragmentArgs.putSerializable("contact", getIntent().getSerializableExtra("contact"));
	}

	public static class GroupFragment extends ContactOptionsFragment<AsnClientContentGroup>
	{
		/**
		 * Looked up once, when the fragment object is constructed.
		 */
		@Nonnull
		private final ContactManager manager = ProcallApp.getInstance().getContactManager();

		@Nonnull
		@Override
		protected List<AsnClientContentGroup> getOptions()
		{
			List<AsnClientContentGroup> groups = new ArrayList<>();
			for (AsnClientContentGroup group : manager.getFavoriteGroups())
			{
				// Only a value of exactly 1 counts as editable; groups with any other value are
				// not offered.
				if (group.getIIsEditable() == 1)
				{
					groups.add(group);
				}
			}
			return groups;
		}

		@Nonnull
		@Override
		protected String getTitle(@Nonnull AsnClientContentGroup option)
		{
			return option.getU8sName();
		}

		@Override
		protected boolean isChosen(@Nonnull AsnClientContentGroup option)
		{
			// Groups are matched by U8sID, not by reference, so a group is ticked when any of the
			// contact's groups carries the same ID. This scan runs for each bound row.
			for (AsnClientContentGroup group : manager.getFavoritesGroups(contact))
			{
				if (group.getU8sID().equals(option.getU8sID()))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		protected void choose(@Nonnull AsnClientContentGroup option)
		{
			// One listener serves both requests. A null operation passes no AsnError, leaving the
			// exception alone to decide.
			RequestListener<AsnChangeClientContentOperation> listener = (operation, exception) -> changed(operation != null ? operation.getAsnError() : null, exception);
			// The tap toggles the group's current state: a ticked group is removed and an unticked
			// one is added.
			if (isChosen(option))
			{
				manager.removeContactFromFavoritesGroup(contact, 0, option, listener);
			}
			else
			{
				manager.addContactToFavoritesGroup(contact, option, false, listener);
			}
		}
	}
}
