/*
 * Fills an address book insert intent with the contact's name and, when its database record is
 * present, its company, e-mail, business number and mobile number. It then opens the device's
 * contact editor with these values, and the user saves or discards them there.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.content.Intent;
import android.provider.ContactsContract;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import javax.annotation.Nonnull;

/** Copies a contact into the device's address book through the address book's own insert screen. */
public final class LocalContactUtil
{
	private LocalContactUtil()
	{
	}

	public static void importContactsToAddressbook(@Nonnull AbstractActivity activity, @Nonnull ContactWrapper contactWrapper)
	{
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, contactWrapper.getDisplayName());
		AsnNetDatabaseContact contact = contactWrapper.getContact();
		// Without a database record, only the display name is prefilled.
		if (contact != null)
		{
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getU8sCompany());
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getU8sEMail());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getU8sPhoneBusiness());
			// The business number is marked as a work phone and the mobile number, given as the
			// secondary phone, as a mobile phone, so the editor puts each into the matching field.
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact.getU8sPhoneMobile());
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		activity.startActivity(intent);
	}
}
