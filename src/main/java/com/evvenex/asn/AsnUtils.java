/*
 * Static helpers that forward to setters and getters of ASN message, argument and operation
 * objects. Each method acts only on the object passed in. The class keeps no state apart from the
 * cached conferencing flag value.
 */
package com.evvenex.asn;

import javax.annotation.Nullable;

/**
 * class AsnUtils
 * wrapper for ASN values and methods
 */
public class AsnUtils
{
	/**
	 * Holds the integer value of the conferencing presence flag, read once when the class loads;
	 * it is public and not final, so any caller can reassign it.
	 */
	public static Integer ConferencingValueOfAsnPresenceStateFlags = AsnPresenceStateFlags.ECONFERENCING.getValue();


	public static void setIReplyToSequenceIDOfAsnChatBinaryMessageArgument(AsnChatBinaryMessageArgument argument, Integer value)
	{
		argument.setIReplyToSequenceID(value);
	}


	public static void setIReplyToSequenceIDOfAsnChatTextMessageArgument(AsnChatTextMessageArgument argument, Integer value)
	{
		argument.setIReplyToSequenceID(value);
	}


	public static void setAsnReplyToEventOfAsnChatEventMessage(AsnChatEventMessage message, AsnChatEvent value)
	{
		message.setAsnReplyToEvent(value);
	}


	@Nullable

	public static AsnChatEvent getAsnReplyToEventOfAsnChatEventMessage(AsnChatEventMessage message)
	{
		return message.getAsnReplyToEvent();
	}


	@Nullable
	public static String getU8sForwardOriginOfAsnChatEventMessage(AsnChatEventMessage message)
	{
		return message.getU8sForwardOrigin();
	}


	/**
	 * Replaces any error the operation already carries with a new, default-constructed request
	 * error.
	 */
	public static void setAsnErrorOfAsnSetDynamicRightsOperation(AsnSetDynamicRightsOperation operation)
	{
		operation.setAsnError(new AsnRequestError());
	}


	/**
	 * Returns null instead of propagating if the constructor throws, so callers must check the
	 * result.
	 */
	public static AbstractAsnOperation newAsnChatForwardMessageOperation()
	{
		try
		{
			return new AsnChatForwardMessageOperation();
		}
		catch (Exception e)
		{
			// ignore
		}
		return null;
	}


	/**
	 * Sets the maximum number of chat events the server puts into one event.
	 */
	public static void setIMaxChatEventsPerEventOfAsnChatSubscribeEventsArgument(AsnChatSubscribeEventsArgument context, Integer maxNumberOfEvents)
	{
		context.setIMaxChatEventsPerEvent(maxNumberOfEvents);
	}


	/**
	 * Empty subclass with the same simple name as its base; inside AsnUtils that name resolves to
	 * this nested type rather than the base.
	 */
	public static class AsnChatForwardMessageArgument extends com.evvenex.asn.AsnChatForwardMessageArgument
	{
		
	}
}
