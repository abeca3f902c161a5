/*
 * Opens the contact search from the contacts tab's FAB and types three queries into its
 * SearchView: a surname, which must find only Carol; a number, which must find only Erin; and a
 * word with no match, which must empty the list and show the no-results view. names collects the
 * names from the rows currently laid out.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class ContactSearchTest
{
	/** The FAB of the contacts tab opens the search; it finds users and directory contacts by name and by number. */
	@Test
	public void findsDirectoryUsersByNameAndNumberAndSaysWhenThereIsNone() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			app.main.getFab().performClick();
			ContactSearchActivity search = ContactsApp.next(app.main, ContactSearchActivity.class);
			waitFor("the search field", () -> ContactsApp.first(search.getWindow().getDecorView(), SearchView.class) != null);
			SearchView field = ContactsApp.first(search.getWindow().getDecorView(), SearchView.class);
			RecyclerView results = search.findViewById(R.id.recyclerViewContactSearch);
			field.setQuery("brandt", false);
			// A set is compared, so the order of rows does not matter, and a contact listed twice
			// still matches a single name.
			waitFor("carol", () -> names(results).equals(Set.of("Carol Brandt")));
			field.setQuery("0199 302", false);
			waitFor("erin", () -> names(results).equals(Set.of("Erin Brook")));
			field.setQuery("zebra", false);
			// The no-match case needs both an empty adapter and a visible noSearchResults view.
			waitFor("nothing", () -> results.getAdapter().getItemCount() == 0 && search.findViewById(R.id.noSearchResults).getVisibility() == View.VISIBLE);
		}
		finally
		{
			app.uc.stop();
		}
	}

	/** The names in the list (a contact found in two sources stands twice). */
	private static Set<String> names(RecyclerView results)
	{
		// Only laid-out children are read, so rows outside the RecyclerView's laid-out area are
		// not counted. Each child must contain a TextView with id contactName.
		Set<String> names = new HashSet<>();
		for (int i = 0; i < results.getChildCount(); i++)
		{
			names.add(((TextView) results.getChildAt(i).findViewById(R.id.contactName)).getText().toString());
		}
		return names;
	}
}
