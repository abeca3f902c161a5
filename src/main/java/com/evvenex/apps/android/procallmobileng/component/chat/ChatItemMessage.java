package com.evvenex.apps.android.procallmobileng.component.chat;

import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.io.File;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rows of the message list made from a chat's events: texts, files and the changes of a group
 * chat's members.
 */
public class ChatItemMessage
{
	/** url: a local file, shown when it exists; payload: else a Base64 picture (a file's preview). */
	private static final ImageLoader IMAGE_LOADER = (imageView, url, payload) ->
	{
		if (!StringUtils.isNullOrEmpty(url) && new File(url).exists())
		{
			Glide.with(imageView).load(new File(url)).into(imageView);
		}
		else if (payload instanceof String && !((String) payload).isEmpty())
		{
			byte[] bytes = StringUtils.base64StringToByteArray((String) payload);
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
		else
		{
			imageView.setImageDrawable(null);
		}
	};

	private ChatItemMessage()
	{
	}

	@Nonnull
	public static ImageLoader getImageLoader()
	{
		return IMAGE_LOADER;
	}

	/**
	 * Null for an event that is not shown (deleted, typing, conversation state). previous is the
	 * older neighbour: the author of a group chat message shows when it differs from the
	 * previous one's.
	 */
	@Nullable
	public static Message newMessageFromEvent(@Nonnull ChatWrapper chat, @Nonnull AsnChatEvent event, @Nullable AsnChatEvent previous, @Nullable AsnChatEvent next)
	{
		String text = createStringForEvent(event, chat);
		if (text == null)
		{
			return null;
		}
		if (ChatWrapper.isStatusMessage(event))
		{
			return new StatusMessage(String.valueOf(event.getIConvSequenceID()), text, event, dateOf(event));
		}
		Message message = ChatWrapper.isFileTransferMessage(event) ? new FileTransferMessage(chat, event, text) : new TextMessage(chat, event, text);
		if (chat.isGroupChat() && message.direction == Message.Direction.INCOMING
				&& (previous == null || ChatWrapper.isStatusMessage(previous) || !Objects.equals(event.getU8sSenderURI(), previous.getU8sSenderURI())))
		{
			message.author = chat.eventDisplayName(event);
		}
		return message;
	}

	@Nullable
	public static String createStringForEvent(@Nonnull AsnChatEvent event, @Nonnull ChatWrapper chat)
	{
		if (!ChatWrapper.isVisibleMessage(event))
		{
			return null;
		}
		if (ChatWrapper.isStatusMessage(event))
		{
			StringBuilder names = new StringBuilder();
			for (String sip : event.getAsnChatConversation().getU8sUsersModified())
			{
				ContactWrapper contact = chat.getContactFor(sip);
				names.append(names.length() > 0 ? ", " : "").append(contact != null ? contact.getDisplayName() : ContactWrapper.formatSipAddressForUser(sip));
			}
			return Localization.localize(ChatWrapper.isStatusMessageAdded(event) ? R.string.IDS_TEXTCHAT_USERS_ADDED : R.string.IDS_TEXTCHAT_USERS_REMOVED, names);
		}
		AsnBinaryTransferMetaData file = FileTransferWrapper.getMetaData(event);
		return file != null && ChatWrapper.isFileTransferMessage(event) ? StringUtils.getNonnull(file.getU8sFileName()) : ChatWrapper.getChatMessage(event);
	}

	/** forLog: shortened, for a log line. */
	public static String createStringForEvent(@Nonnull AsnChatEvent event, @Nonnull ChatWrapper chat, boolean forLog)
	{
		String text = StringUtils.getNonnull(createStringForEvent(event, chat));
		return forLog ? StringUtils.shortenedDataString(text) : text;
	}

	@Nonnull
	private static Date dateOf(@Nonnull AsnChatEvent event)
	{
		Date date = ChatWrapper.getChatDate(event);
		return date != null ? date : new Date();
	}

	private static class User implements IUser
	{
		private final String id;
		private final String name;

		User(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getAvatar()
		{
			return null;
		}
	}

	public abstract static class Message implements IMessage
	{
		public enum Type
		{
			TEXT, FILETRANSFER, STATUS
		}

		public enum Direction
		{
			INCOMING, OUTGOING
		}

		private final String id;
		private final String text;
		private final IUser user;
		public final Date createdAt;
		private final Type type;
		@Nullable
		private final AsnChatEvent payload;
		private final Direction direction;
		/** The sender's name above the text; null for none. */
		@Nullable
		String author;
		@Nullable
		ReplyMessage replyMessage;
		@Nonnull
		ChatWrapper.DeliveryStatus deliveryStatus = ChatWrapper.DeliveryStatus.UNKNOWN;

		Message(String id, String text, IUser user, Date createdAt, Type type, @Nullable AsnChatEvent payload, Direction direction)
		{
			this.id = id;
			this.text = text;
			this.user = user;
			this.createdAt = createdAt;
			this.type = type;
			this.payload = payload;
			this.direction = direction;
		}

		/** A message of the chat: its sender, the message it answers and its delivery state. */
		Message(@Nonnull ChatWrapper chat, @Nonnull AsnChatEvent event, String text, Type type, @Nullable FileTransferWrapper file)
		{
			this(String.valueOf(event.getIConvSequenceID()), text, new User(chat.isMe(event) ? chat.getMySip() : event.getU8sSenderURI(), chat.eventDisplayName(event)),
					dateOf(event), type, event, chat.isMe(event) ? Direction.OUTGOING : Direction.INCOMING);
			AsnChatEvent replyTo = ChatWrapper.replyToEvent(event);
			replyMessage = replyTo != null ? new ReplyMessage(replyTo, chat) : null;
			deliveryStatus = chat.getDeliveryStatus(event, file);
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public String getText()
		{
			return text;
		}

		@Override
		public IUser getUser()
		{
			return user;
		}

		@Override
		public Date getCreatedAt()
		{
			return createdAt;
		}

		public Type getType()
		{
			return type;
		}

		/** The chat event; null for a row of the screen's own. */
		@Nullable
		public Object getPayload()
		{
			return payload;
		}

		public Direction getDirection()
		{
			return direction;
		}
	}

	public static class TextMessage extends Message
	{
		/** The text searched for in the chat; its matches are marked. */
		public static String chat_search_string = "";
		/** The id of the message found by the search, "" for none. */
		public static String conversation_id = "";

		TextMessage(@Nonnull ChatWrapper chat, @Nonnull AsnChatEvent event, String text)
		{
			super(chat, event, text, Type.TEXT, null);
		}
	}

	public static class FileTransferMessage extends Message
	{
		FileTransferMessage(@Nonnull ChatWrapper chat, @Nonnull AsnChatEvent event, String fileName)
		{
			super(chat, event, fileName, Type.FILETRANSFER, ProcallApp.getInstance().getFileTransferManager().getFileTransferWrapper(event));
		}
	}

	public static class StatusMessage extends Message
	{
		/** A row of the screen's own (group chat being created or failed); its id is no sequence id. */
		public StatusMessage(String text, Date createdAt)
		{
			this("status", text, null, createdAt);
		}

		StatusMessage(String id, String text, @Nullable AsnChatEvent event, Date createdAt)
		{
			super(id, text, new User("", ""), createdAt, Type.STATUS, event, Direction.INCOMING);
		}
	}
}
