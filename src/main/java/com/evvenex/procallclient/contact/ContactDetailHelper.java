/*
 * getContactDetails builds the ordered sections of the detail screen: add puts an entry into a
 * section, dropping empty values unless told otherwise, and addIfFilled keeps only sections that
 * got entries. The other static methods decide from the contact's SIP URI, its mail fields and the
 * contact manager's rights which chat and mail ways to offer, and getPermissionDetail turns a
 * presence rights number into a localized detail.
 */
package com.evvenex.procallclient.contact;

import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.contact.ContactDetailSection.ContactDetailSectionType;
import com.evvenex.procallclient.contact.ContactWrapperDetail.ContactWrapperDetailType;
import com.evvenex.procallclient.util.Localization;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds the detail sections of a contact and tells which ways of contact it offers. */
public final class ContactDetailHelper
{
	private ContactDetailHelper()
	{
	}

	/**
	 * The first section is the chat section ("IDS_CHAT": text, audio and video chat with the SIP
	 * address), then the sections that have entries.
	 */
	@Nonnull
	public static List<ContactDetailSection> getContactDetails(@Nonnull ContactWrapper contactWrapper)
	{
		List<ContactDetailSection> sections = new ArrayList<>();
		String sip = contactWrapper.getSipUri();
		ContactDetailSection chat = new ContactDetailSection(ContactDetailSectionType.Chat, "IDS_CHAT");
		// Chat entries are kept even for a null or empty SIP address, so the chat section is
		// always first and always has three entries; whether chat is possible is told separately
		// by canTextChat and canVideoChat.
		add(chat, ContactWrapperDetailType.TextChat, "IDS_TEXT_CHAT", sip, true);
		add(chat, ContactWrapperDetailType.AudioChat, "IDS_AUDIO_CHAT", sip, true);
		add(chat, ContactWrapperDetailType.VideoChat, "IDS_VIDEO_CHAT", sip, true);
		sections.add(chat);

		AsnNetDatabaseContact contact = contactWrapper.getContact();
		// Without the underlying database contact, only the chat section is returned.
		if (contact == null)
		{
			return sections;
		}
		ContactDetailSection phones = new ContactDetailSection(ContactDetailSectionType.PhoneNumbers, "IDS_PHONE_NUMBERS");
		// Entries appear in this order; the detail type picks the actions offered, so business
		// numbers only call, mobile and car numbers offer SMS and call, and the rest only call.
		add(phones, ContactWrapperDetailType.BusinessNumber, "IDS_PHONE_BUSINESS", contact.getU8sPhoneBusiness(), false);
		add(phones, ContactWrapperDetailType.BusinessNumber, "IDS_PHONE_BUSINESS2", contact.getU8sPhoneBusiness2(), false);
		add(phones, ContactWrapperDetailType.BusinessNumber, "IDS_PHONE_COMPANY", contact.getU8sCompanyMainTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.BusinessNumber, "IDS_PHONE_ASSISTANT", contact.getU8sAssistantTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.MobileNumber, "IDS_PHONE_MOBILE", contact.getU8sPhoneMobile(), false);
		add(phones, ContactWrapperDetailType.MobileNumber, "IDS_PHONE_CAR", contact.getU8sCarTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_PRIMARY", contact.getU8sPrimaryTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_HOME", contact.getU8sPhoneHome(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_HOME2", contact.getU8sPhoneHome2(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_CALLBACK", contact.getU8sCallbackTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_RADIO", contact.getU8sRadioTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_PAGER", contact.getU8sPagerTelephoneNumber(), false);
		add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_OTHER", contact.getU8sOtherTelephoneNumber(), false);
		// Further numbers the wrapper holds follow after the contact's own fields, each titled
		// like the other phone.
		for (String otherPhone : contactWrapper.getOtherMatchingPhones())
		{
			add(phones, ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_OTHER", otherPhone, false);
		}
		addIfFilled(sections, phones);

		ContactDetailSection internet = new ContactDetailSection(ContactDetailSectionType.Internet, "IDS_INTERNET");
		add(internet, ContactWrapperDetailType.EMail, "IDS_EMAIL", contact.getU8sEMail(), false);
		// All three mail fields share one title, so a contact with two addresses shows IDS_EMAIL
		// twice.
		add(internet, ContactWrapperDetailType.EMail, "IDS_EMAIL", contact.getU8sEMail2(), false);
		add(internet, ContactWrapperDetailType.EMail, "IDS_EMAIL", contact.getU8sEMail3(), false);
		addIfFilled(sections, internet);

		ContactDetailSection business = new ContactDetailSection(ContactDetailSectionType.BusinessCompany, "IDS_BUSINESS");
		add(business, ContactWrapperDetailType.Company, "IDS_COMPANY", contact.getU8sCompany(), false);
		// Street and city are joined by one space and trimmed, so when either part comes back
		// empty the address shows without a stray blank, and with both empty the entry is dropped.
		String street = StringUtils.getNonnull(contact.getU8sBusinessAddressStreet());
		String city = StringUtils.getNonnull(contact.getU8sBusinessAddressCity());
		add(business, ContactWrapperDetailType.Address, "IDS_ADDRESS", (street + " " + city).trim(), false);
		addIfFilled(sections, business);

		ContactDetailSection dataSource = new ContactDetailSection(ContactDetailSectionType.DataSource, "IDS_DATASOURCE");
		// The section and its single entry share one title key.
		add(dataSource, ContactWrapperDetailType.DataSource, "IDS_DATASOURCE", contact.getU8sDatabaseName(), false);
		addIfFilled(sections, dataSource);
		return sections;
	}

	private static void add(@Nonnull ContactDetailSection section, @Nonnull ContactWrapperDetailType type, @Nonnull String title, @Nullable String value, boolean evenIfEmpty)
	{
		// Only the chat entries pass evenIfEmpty and so can hold a null value; every other entry
		// has a non-empty value.
		if (evenIfEmpty || !StringUtils.isNullOrEmpty(value))
		{
			section.getEntries().add(new ContactWrapperDetail<String>(type, title, value));
		}
	}

	private static void addIfFilled(@Nonnull List<ContactDetailSection> sections, @Nonnull ContactDetailSection section)
	{
		// An empty section is left out entirely rather than shown with no entries.
		if (!section.getEntries().isEmpty())
		{
			sections.add(section);
		}
	}

	public static boolean isValidSipContact(@Nullable ContactWrapper contactWrapper)
	{
		// A null wrapper gives false, as does a null or empty SIP URI.
		return contactWrapper != null && !StringUtils.isNullOrEmpty(contactWrapper.getSipUri());
	}

	public static boolean canTextChat(@Nonnull ContactManager contactManager, @Nullable ContactWrapper contactWrapper)
	{
		// Needs both a SIP address on the contact and the text chat right reported by the contact
		// manager.
		return isValidSipContact(contactWrapper) && contactManager.hasTextChatRight();
	}

	public static boolean canVideoChat(@Nonnull ContactManager contactManager, @Nullable ContactWrapper contactWrapper)
	{
		// The && chain stops at the first false, so availableForVideoChat is reached only on a
		// non-null wrapper with a SIP address and with the right granted.
		return isValidSipContact(contactWrapper) && contactManager.hasVideoChatRight() && contactWrapper.availableForVideoChat();
	}

	public static boolean hasMailAdress(@Nullable ContactWrapper contactWrapper)
	{
		AsnNetDatabaseContact contact = contactWrapper != null ? contactWrapper.getContact() : null;
		// True when at least one of the three mail fields is filled; a wrapper without database
		// contact has none.
		return contact != null && !(StringUtils.isNullOrEmpty(contact.getU8sEMail()) && StringUtils.isNullOrEmpty(contact.getU8sEMail2())
			&& StringUtils.isNullOrEmpty(contact.getU8sEMail3()));
	}

	/** The permission level by name (its title is already in the user's language); null for an unknown level. */
	@Nullable
	public static ContactWrapperDetail<ContactWrapper.Permissions> getPermissionDetail(@Nonnull ContactWrapper.Permissions permissions)
	{
		AsnPresenceCommonRights rights = AsnPresenceCommonRights.fromValue(permissions.getPresenceRights());
		if (rights == null)
		{
			return null;
		}
		// The key drops the first character of the constant's name, e.g. a constant named AB gives
		// IDS_PERMISSION_B.
		String title = Localization.localize("IDS_PERMISSION_" + rights.name().substring(1));
		// Only type and title are set; the value stays null and the permissions object itself is
		// not kept.
		return new ContactWrapperDetail<>(ContactWrapperDetailType.Permission, title, null);
	}
}
