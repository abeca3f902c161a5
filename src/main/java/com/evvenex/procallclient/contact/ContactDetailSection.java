/*
 * Holds a section type, a title key and an entry list that callers fill through getEntries, as
 * ContactDetailHelper does before deciding whether the section is shown at all.
 */
package com.evvenex.procallclient.contact;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** A titled group of a contact's details, as the detail screen shows it. */
public class ContactDetailSection
{
	public enum ContactDetailSectionType
	{
		Chat,
		PhoneNumbers,
		FaxNumbers,
		Internet,
		BusinessCompany,
		DataSource,
		Appointments
	}

	@Nonnull
	private final ContactDetailSectionType type;
	@Nonnull
	private final String title;
	/**
	 * The list is handed out as it is and raw-typed, so details of any type parameter can be mixed
	 * in it.
	 */
	@Nonnull
	private final List<ContactWrapperDetail> entries = new ArrayList<>();

	public ContactDetailSection(@Nonnull ContactDetailSectionType type, @Nonnull String title)
	{
		this.type = type;
		this.title = title;
	}

	@Nonnull
	public ContactDetailSectionType getType()
	{
		return type;
	}

	/** A text key. */
	@Nonnull
	public String getTitle()
	{
		return title;
	}

	@Nonnull
	public List<ContactWrapperDetail> getEntries()
	{
		return entries;
	}
}
