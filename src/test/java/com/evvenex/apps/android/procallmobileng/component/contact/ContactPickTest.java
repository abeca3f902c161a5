/*
 * Checks how the search screen hands on a tapped contact, depending on its SearchFilter. For a
 * one-to-one chat the tap must start ChatActivity. For a blind transfer it must start, for a
 * result, a details screen that shows numbers only; a tapped number's result is then delivered
 * back by hand, and the search must finish with that number. search builds the screen from the
 * intent the app would use, types the query and waits for the name's row, and AddParticipantTest
 * also uses it.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.component.line.ChooseNumberResult;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.controller.SearchController.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class ContactPickTest
{
	/** The tabbed search hands a tapped contact on by its search type: a chat opens, a transfer gets the chosen number back. */
	@Test
	public void aContactPickedForAChatOrATransferIsHandedOn() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			ContactSearchActivity chat = search(app, SearchFilter.ONE2ONE_CHAT_CONTACTS_SEARCH, "brenner", "Bob Brenner");
			row(chat, R.id.contactName, "Bob Brenner").performClick();
			Intent started = shadowOf(chat).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());

			ContactSearchActivity transfer = search(app, SearchFilter.PHONE_NUMBER_SEARCH_FOR_BLIND_TRANSFER, "brenner", "Bob Brenner");
			row(transfer, R.id.contactName, "Bob Brenner").performClick();
			// The transfer search starts the numbers screen for a result, so that intent is taken
			// from the for-result queue.
			Intent numbers = shadowOf(transfer).getNextStartedActivityForResult().intent;
			// The extra is read under its key as spelled, "SHOW_PHONE_NUMERS_ONLY".
			assertTrue(numbers.getBooleanExtra("SHOW_PHONE_NUMERS_ONLY", false));
			ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, numbers).setup().get();
			// The calling activity is set so the details screen has a caller to return its result
			// to.
			shadowOf(detail).setCallingActivity(transfer.getComponentName());
			String number = StringUtils.formatPhoneNumber("+49 30 5550-202");
			// The row is found by the formatted number, but the result must carry the number in
			// its raw form.
			waitFor("the number", () -> find(detail.getWindow().getDecorView(), R.id.tvItem, number) != null);
			row(detail, R.id.tvItem, number).performClick();
			// Robolectric does not return results by itself, so the details screen's code and
			// intent are passed back to the transfer screen under the same request intent.
			shadowOf(transfer).receiveResult(numbers, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
			assertTrue(transfer.isFinishing());
			// The transfer screen must end with result code 1, and the picked number must be
			// readable from its result intent.
			assertEquals(1, shadowOf(transfer).getResultCode());
			assertEquals("+49 30 5550-202", ChooseNumberResult.getPhoneNumberResult(shadowOf(transfer).getResultIntent()));
		}
		finally
		{
			app.uc.stop();
		}
	}

	/** The search (started as the app starts it) for the filter, with the name found. */
	static ContactSearchActivity search(ContactsApp app, SearchFilter filter, String query, String name, ChatWrapper... chat) throws InterruptedException
	{
		// Only the first chat argument is used. With none, the CHAT_WRAPPER extra is put as null.
		Intent intent = new Intent(app.main, ContactSearchActivity.class).putExtra("SEARCH_FILTER", filter).putExtra("CHAT_WRAPPER", chat.length > 0 ? chat[0] : null);
		ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, intent).setup().get();
		// The search field is waited for because ContactsApp.first returns only visible views and
		// may find none at first.
		waitFor("the search field", () -> ContactsApp.first(search.getWindow().getDecorView(), SearchView.class) != null);
		// Passing false sets the query without submitting it.
		ContactsApp.first(search.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
		waitFor(name, () -> row(search, R.id.contactName, name) != null);
		return search;
	}
}
