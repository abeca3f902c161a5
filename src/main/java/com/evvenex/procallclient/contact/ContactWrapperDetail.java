package com.evvenex.procallclient.contact;

import com.evvenex.procallclient.Action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One shown detail of a contact (a number, an address, a chat way...); T is the kind of data it was made from. */
public class ContactWrapperDetail<T>
{
	public enum ContactWrapperDetailType
	{
		BusinessNumber(Action.CALL),
		MobileNumber(Action.SMS, Action.CALL),
		PhoneNumber(Action.CALL),
		FaxNumber,
		EMail(Action.EMAIL),
		Address(Action.MAP),
		Appointment,
		Internet(Action.WEB),
		Company,
		DataSource,
		Permission,
		TextChat(Action.TEXT_CHAT),
		AudioChat(Action.AUDIO_CHAT),
		VideoChat(Action.VIDEO_CHAT);

		@Nonnull
		private final List<Action> actions;

		ContactWrapperDetailType(Action... actions)
		{
			this.actions = Collections.unmodifiableList(Arrays.asList(actions));
		}

		/** The first action is the detail's own one; a mobile number offers SMS first and the call second. */
		@Nonnull
		public List<Action> getActions()
		{
			return actions;
		}
	}

	@Nonnull
	private final ContactWrapperDetailType type;
	@Nonnull
	private String title;
	@Nullable
	private final String value;

	public ContactWrapperDetail(@Nonnull ContactWrapperDetailType type, @Nonnull String title, @Nullable String value)
	{
		this.type = type;
		this.title = title;
		this.value = value;
	}

	@Nonnull
	public ContactWrapperDetailType getType()
	{
		return type;
	}

	@Nonnull
	public String getTitle()
	{
		return title;
	}

	public void setTitle(@Nonnull String title)
	{
		this.title = title;
	}

	@Nullable
	public String getValue()
	{
		return value;
	}

	public boolean isPhoneNumber()
	{
		return type == ContactWrapperDetailType.BusinessNumber || type == ContactWrapperDetailType.MobileNumber
			|| type == ContactWrapperDetailType.PhoneNumber || type == ContactWrapperDetailType.FaxNumber;
	}
}
