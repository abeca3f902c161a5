/*
 * Adds a directory contact to favourites and removes it again, checking both the contacts tab and
 * the detail menu item. The path runs from search results to contact details, then through two
 * clicks on the same menu item, with a confirmation dialog on the second click. Each state change
 * arrives asynchronously, so every check polls.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.procallclient.controller.SearchController.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class FavouritesTest
{
	/** A directory contact added from its details shows in the tab and leaves it when removed; the menu item follows. */
	@Test
	public void addingAndRemovingAFavouriteChangesTheTab() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			// The shared search helper opens the contact search for the query "brook" and returns
			// once Erin Brook is listed.
			ContactSearchActivity search = ContactPickTest.search(app, SearchFilter.CONTACTS_SEARCH, "brook", "Erin Brook");
			row(search, R.id.contactName, "Erin Brook").performClick();
			ContactDetailActivity detail = ContactsApp.next(search, ContactDetailActivity.class);
			// The item is fetched once and kept. Its title switches between the add and delete
			// strings, so later waits read the same object.
			MenuItem favourite = shadowOf(detail).getOptionsMenu().findItem(R.id.add_to_favorites);
			// Before any change, the item offers to add the contact.
			assertEquals(detail.getString(R.string.IDS_ADDCONTACTTOMONITOR), favourite.getTitle().toString());
			shadowOf(detail).clickMenuItem(R.id.add_to_favorites);
			waitFor("erin in the tab", () -> row(app.main, R.id.contactName, "Erin Brook") != null);
			waitFor("the remove item", () -> favourite.getTitle().toString().equals(detail.getString(R.string.IDS_DELETE_FAVORITE)));
			// A dialog is showing after the add. It is dismissed here so that the dialog fetched
			// after the next click belongs to that click.
			ShadowDialog.getLatestDialog().dismiss();
			// The same item now removes the contact, and the positive button of the dialog it
			// opens confirms the removal.
			shadowOf(detail).clickMenuItem(R.id.add_to_favorites);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The tab drops the row first, and the menu title is then checked to have switched
			// back to adding.
			waitFor("erin out of the tab", () -> row(app.main, R.id.contactName, "Erin Brook") == null);
			waitFor("the add item", () -> favourite.getTitle().toString().equals(detail.getString(R.string.IDS_ADDCONTACTTOMONITOR)));
		}
		finally
		{
			app.uc.stop();
		}
	}
}
