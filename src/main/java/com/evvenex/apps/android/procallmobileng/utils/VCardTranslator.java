/*
 * Builds vCard 3.0 text from a ContactWrapper and writes it as UTF-8 to a .vcf file in the
 * activity's cache folder, returning that file. line adds a property only for a non-empty value,
 * and escape guards the structured text fields. I/O failures propagate as IOException.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/** Writes a contact as a vCard 3.0 file into the cache folder, from where the FileProvider shares it. */
public final class VCardTranslator
{
	private VCardTranslator()
	{
	}

	@Nonnull
	public static File getVCardFileFromContact(@Nonnull ContactWrapper contactWrapper, @Nonnull AbstractActivity activity) throws IOException
	{
		// A wrapper with no contact still gives a card, holding just FN and IMPP from the wrapper.
		AsnNetDatabaseContact contact = contactWrapper.getContact() != null ? contactWrapper.getContact() : new AsnNetDatabaseContact();
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		// Escaping keeps a ";" in a name from shifting N's five parts. N is always written, since
		// ";;;" makes its value non-empty.
		line(card, "N", escape(contact.getU8sLastName()) + ";" + escape(contact.getU8sFirstName()) + ";;;");
		line(card, "FN", escape(contactWrapper.getDisplayName()));
		line(card, "ORG", escape(contact.getU8sCompany()));
		// Phone numbers, e-mail and the SIP URI go in unescaped.
		line(card, "TEL;TYPE=WORK", contact.getU8sPhoneBusiness());
		line(card, "TEL;TYPE=CELL", contact.getU8sPhoneMobile());
		line(card, "TEL;TYPE=HOME", contact.getU8sPhoneHome());
		line(card, "EMAIL;TYPE=INTERNET", contact.getU8sEMail());
		line(card, "IMPP", contactWrapper.getSipUri());
		card.append("END:VCARD\r\n");
		// Java's \w covers only ASCII letters, digits and "_", so "Ann Müller" becomes
		// "Ann_M_ller.vcf". A second contact with the same name overwrites the earlier file.
		File file = new File(activity.getCacheDir(), contactWrapper.getDisplayName().replaceAll("[^\\w.-]", "_") + ".vcf");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			writer.write(card.toString());
		}
		return file;
	}

	private static void line(@Nonnull StringBuilder card, @Nonnull String name, String value)
	{
		if (value != null && !value.isEmpty())
		{
			card.append(name).append(':').append(value).append("\r\n");
		}
	}

	@Nonnull
	private static String escape(String value)
	{
		// Backslashes go first so the ones added for "," and ";" are not doubled; "a,b" becomes
		// "a\,b".
		return value == null ? "" : value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;");
	}
}
