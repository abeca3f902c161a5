/*
 * Opens the contact search in group-chat mode and checks which group a listed row maps to. The
 * activity is built directly from an intent carrying the filter. The test waits for Bob's row and
 * then asks the list fragment for the group of that row's section. With no recent-contacts
 * section, the first section is expected to map to the favourites group.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.procallclient.controller.SearchController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class GroupChatSearchTest
{
	/** Without the recent contacts section a row of section 0 belongs to group 0 (the favourites), not to none. */
	@Test
	public void aRowMapsToTheGroupOfItsSection() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			// The SEARCH_FILTER extra puts the search activity into group-chat mode, and setup()
			// runs it through to resumed.
			Intent intent = new Intent(app.main, ContactSearchActivity.class).putExtra("SEARCH_FILTER", SearchController.SearchFilter.GROUP_CHAT_CONTACTS_SEARCH);
			ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, intent).setup().get();
			waitFor("bob", () -> row(search, R.id.contactName, "Bob Brenner") != null);
			// The list fragment is hosted in content_frame. The cast fails if a different fragment
			// type sits there.
			ContactSearchFragmentGroupChat list = (ContactSearchFragmentGroupChat) search.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// getGroupForView maps the row back to its section's group, and that group's name must
			// be the favourites group name.
			assertEquals(SearchController.IDS_SEARCH_FAVOURITES, list.getGroupForView(row(search, R.id.contactName, "Bob Brenner")).getName());
		}
		finally
		{
			app.uc.stop();
		}
	}
}
