/*
 * A ChatWrapper that also implements MutableWrapper and declares ChatWrapper's state-changing
 * operations as public overrides. Each override only forwards to the ChatWrapper method of the
 * same name, with the same arguments, and returns its result unchanged, so all behaviour lives in
 * ChatWrapper. The three constructors forward in the same way: from an own SIP address and a chat
 * event, from an existing wrapper, or from an own SIP address and a connection id.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnChatConversation;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatUserStatusArgument;
import com.evvenex.asn.AsnPresence;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A ChatWrapper whose state the chat manager may change. */
public class ChatWrapperMutable extends ChatWrapper implements MutableWrapper
{
	private static final long serialVersionUID = 1L;

	public ChatWrapperMutable(@Nullable String mySip, @Nullable AsnChatEvent chatEvent)
	{
		super(mySip, chatEvent);
	}

	/**
	 * What the new wrapper takes over from the given one is decided by ChatWrapper's constructor.
	 */
	public ChatWrapperMutable(@Nonnull ChatWrapper chatWrapper)
	{
		super(chatWrapper);
	}

	public ChatWrapperMutable(@Nonnull String mySip, @Nonnull String connectionId)
	{
		super(mySip, connectionId);
	}

	/**
	 * A null event is passed on to ChatWrapper as it is.
	 */
	@Override
	public boolean add(@Nullable AsnChatEvent chatEvent)
	{
		return super.add(chatEvent);
	}

	@Override
	public void remove(@Nonnull AsnChatEvent chatEvent)
	{
		super.remove(chatEvent);
	}

	@Override
	public AsnChatEvent removeEvent(int seqId)
	{
		return super.removeEvent(seqId);
	}

	@Override
	public EventList removeEvents(int seqId)
	{
		return super.removeEvents(seqId);
	}

	@Override
	public EventList removeEventsDBMaintanance(int transactionId)
	{
		return super.removeEventsDBMaintanance(transactionId);
	}

	@Override
	public void setConversation(@Nonnull AsnChatConversation conversation)
	{
		super.setConversation(conversation);
	}

	@Override
	public void setMySip(@Nonnull String sip)
	{
		super.setMySip(sip);
	}

	@Override
	public void setLoadMoreSeqId(int sequenceId)
	{
		super.setLoadMoreSeqId(sequenceId);
	}

	/**
	 * The Boolean object is handed back as ChatWrapper returns it; it is not unboxed here.
	 */
	@Override
	public Boolean setLastReadConvSeqId(int lastReadConvSeqId)
	{
		return super.setLastReadConvSeqId(lastReadConvSeqId);
	}

	@Override
	public boolean userStatusUpdate(@Nonnull AsnChatUserStatusArgument status)
	{
		return super.userStatusUpdate(status);
	}

	@Override
	public void clearTypingEvents()
	{
		super.clearTypingEvents();
	}

	@Override
	public void setChatContactAndPartyContacts(@Nonnull ContactWrapper partyContact, @Nonnull List<ContactWrapper> partyContacts, @Nonnull List<ContactWrapper> nonPartyContacts)
	{
		super.setChatContactAndPartyContacts(partyContact, partyContacts, nonPartyContacts);
	}

	@Override
	public void updateChatContactAndPartyContacts(ContactWrapper contact)
	{
		super.updateChatContactAndPartyContacts(contact);
	}

	@Override
	public void setGroupChatFailed(boolean value, String errorMessage)
	{
		super.setGroupChatFailed(value, errorMessage);
	}

	@Override
	public void setPresence(@Nullable AsnPresence presence)
	{
		super.setPresence(presence);
	}
}
