/*
 * Adds no state or logic: every override forwards to the ContactWrapper method of the same name,
 * so all behaviour lives there and this type only puts the changing calls (set, presence, images,
 * rights) on the wrapper the managers hold.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnPresence;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A ContactWrapper whose state the managers may change. */
public class ContactWrapperMutable extends ContactWrapper implements MutableWrapper
{
	private static final long serialVersionUID = 1L;

	public ContactWrapperMutable(@Nonnull String displayName)
	{
		super(displayName);
	}

	public ContactWrapperMutable(@Nonnull ContactWrapper contactWrapper)
	{
		super(contactWrapper);
	}

	public ContactWrapperMutable(@Nonnull AsnNetDatabaseContact contact)
	{
		super(contact);
	}

	@Override
	public void set(@Nonnull ContactWrapper other)
	{
		// Takes over the other wrapper's state through ContactWrapper.set; the three constructors
		// likewise pass straight to the matching ContactWrapper constructor.
		super.set(other);
	}

	@Override
	public void setPresence(@Nullable AsnPresence presence)
	{
		super.setPresence(presence);
	}

	@Override
	public void mergePresence(@Nullable AsnPresence presence)
	{
		// mergePresence and setPresence remain distinct calls; which fields each one touches is
		// decided in ContactWrapper.
		super.mergePresence(presence);
	}

	@Override
	public void setUnknownPresence()
	{
		super.setUnknownPresence();
	}

	@Override
	public void restorePresence()
	{
		super.restorePresence();
	}

	@Override
	public void setImageHash(@Nullable String hash)
	{
		super.setImageHash(hash);
	}

	@Override
	public void setImageData(@Nullable String imageData)
	{
		super.setImageData(imageData);
	}

	@Override
	public void setLargeImageHash(@Nullable String newHash)
	{
		super.setLargeImageHash(newHash);
	}

	@Override
	public void setActualDynamicRights(@Nonnull Integer presenceRights)
	{
		super.setActualDynamicRights(presenceRights);
	}
}
