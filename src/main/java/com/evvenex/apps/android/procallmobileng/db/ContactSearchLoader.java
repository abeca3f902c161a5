/*
 * Looks up device contacts from the phone content provider and merges the phone rows of one
 * contact into a single AsnNetDatabaseContact. Each contact is marked as coming from the local
 * phone book and returned as a ContactWrapper. A single worker thread runs the searches in the
 * order restart queues them. destroy stops it.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.core.content.ContextCompat;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * Searches the device's address book: restart(filter) hands the contacts whose name or number
 * contains the filter to the callback, on a worker thread; searches run one after the other, so the
 * last result belongs to the last filter. Without the contacts permission the result is empty.
 */
public class ContactSearchLoader
{
	/**
	 * Used as both the database part and the store part of each device contact's entry id.
	 */
	private static final String PHONE_BOOK = "localphonebook";

	@Nonnull
	private final AbstractActivity activity;
	@Nonnull
	private final Callback<List<ContactWrapper>> callback;
	/**
	 * A single thread, so queued searches never run at the same time and their results reach the
	 * callback in order.
	 */
	@Nonnull
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public ContactSearchLoader(@Nonnull AbstractActivity activity, @Nonnull Callback<List<ContactWrapper>> callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Every filter is queued and none is dropped; after destroy the call is ignored.
	 */
	public void restart(@Nonnull String filter)
	{
		if (!executor.isShutdown())
		{
			executor.execute(() -> callback.call(load(filter)));
		}
	}

	public void destroy()
	{
		// Pending searches are discarded and the running one is interrupted, so their results may
		// never reach the callback.
		executor.shutdownNow();
	}

	@Nonnull
	private List<ContactWrapper> load(@Nonnull String filter)
	{
		// Keyed by contact id so that several phone rows of one contact become one entry; the
		// insertion order keeps the display-name sort of the query.
		Map<String, AsnNetDatabaseContact> contacts = new LinkedHashMap<>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			// For the filter "an" the pattern is "%an%"; a % or _ inside the filter also acts as a
			// LIKE wildcard.
			String pattern = "%" + filter + "%";
			try (Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE},
				Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?", new String[] {pattern, pattern}, Phone.DISPLAY_NAME))
			{
				// The resolver may return a null cursor, which then yields an empty result.
				while (cursor != null && cursor.moveToNext())
				{
					AsnNetDatabaseContact contact = contacts.get(cursor.getString(0));
					if (contact == null)
					{
						contact = new AsnNetDatabaseContact();
						contact.setU8sEntryID(cursor.getString(0));
						contact.setU8sEntryIDDB(PHONE_BOOK);
						contact.setU8sEntryIDStore(PHONE_BOOK);
						contact.setU8sDatabaseName(Localization.localize(R.string.IDS_DATASOURCE_SMARTPHONE));
						contact.setU8sDisplayName(cursor.getString(1));
						contacts.put(cursor.getString(0), contact);
					}
					// One number per kind is kept: a later row of the same type overwrites the
					// earlier one, and every type other than mobile or home is stored as business.
					if (cursor.getInt(3) == Phone.TYPE_MOBILE)
					{
						contact.setU8sPhoneMobile(cursor.getString(2));
					}
					else if (cursor.getInt(3) == Phone.TYPE_HOME)
					{
						contact.setU8sPhoneHome(cursor.getString(2));
					}
					else
					{
						contact.setU8sPhoneBusiness(cursor.getString(2));
					}
				}
			}
		}
		List<ContactWrapper> result = new ArrayList<>();
		for (AsnNetDatabaseContact contact : contacts.values())
		{
			result.add(new ContactWrapper(contact));
		}
		return result;
	}
}
