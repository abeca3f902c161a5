/*
 * Binds one chat message to a recycled row of the chatkit message list. onBind resets every view
 * from the Message: the bubble tint from the static found-message id, the text with search matches
 * spanned, italics for status rows, the time, the optional author, the answered message through
 * MessageWasRepliedContentLayout, and a picture for file transfers. Subclasses choose the bubble
 * colours and may extend what is bound after calling super.onBind. The day formatted at bind time
 * is what the date overlay reads.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.DateUtils;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;


import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A message row: the tinted bubble with the answered message, a file's picture, the text with the
 * chat search's matches marked, and the time.
 */
public abstract class ChatItemBaseMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ChatItemMessage.Message>
{
	/**
	 * Fully opaque ARGB colour (alpha 0xFF) of the background span laid under each match.
	 */
	private static final int SEARCH_MATCH_COLOR = 0xFFFFEB3B;

	/** The day that the date overlay shows while this row is the topmost. */
	public interface DateOverlayString
	{
		String getFormattedDateString();
	}

	protected final View bubble;
	protected final TextView text;
	protected final TextView time;
	protected final TextView author;
	private final ImageView image;
	private final MessageWasRepliedContentLayout reply;
	private String formattedDate = "";

	public ChatItemBaseMessageViewHolder(View itemView, Object payload)
	{
		super(itemView, payload);
		bubble = itemView.findViewById(R.id.bubble);
		// its own background, so that tinting one bubble leaves the others alone
		bubble.setBackground(bubble.getBackground().mutate());
		text = itemView.findViewById(R.id.messageText);
		// the text's links take its touches: a press elsewhere on it is the row's
		text.setOnClickListener(view -> itemView.performClick());
		text.setOnLongClickListener(view -> itemView.performLongClick());
		time = itemView.findViewById(R.id.messageTime);
		author = itemView.findViewById(R.id.messageAuthor);
		image = itemView.findViewById(R.id.messageImage);
		reply = new MessageWasRepliedContentLayout(itemView, ChatItemMessage.getImageLoader());
	}

	/** The bubble's colour; found: the message the chat search found. */
	protected abstract int bubbleColor(boolean found);

	@Override
	public void onBind(ChatItemMessage.Message message)
	{
		formattedDate = Localization.localize(DateUtils.prettyStringForDate(message.getCreatedAt()));
		// A row counts as found when its id, the event's sequence id as a string, equals the id
		// the chat search stored statically.
		bubble.getBackground().setTint(bubbleColor(message.getId().equals(ChatItemMessage.TextMessage.conversation_id)));
		text.setText(markSearchMatches(message.getText()));
		// Rows are recycled, so each property is set in both cases; otherwise a reused row would
		// keep the italics, author or picture of the message bound before it.
		text.setTypeface(null, message.getType() == ChatItemMessage.Message.Type.STATUS ? Typeface.ITALIC : Typeface.NORMAL);
		// setText here also drops whatever the outgoing subclass appended to the time on the
		// previous bind.
		time.setText(DateUtils.MINUTE_HOUR_FORMATTER.format(message.getCreatedAt()));
		author.setText(message.author);
		author.setVisibility(message.author != null ? View.VISIBLE : View.GONE);
		reply.setUiForAReplyMessage(message.replyMessage);
		// Only file transfer rows look up a wrapper, and the payload of such a row is the chat
		// event it was made from.
		FileTransferWrapper file = message.getType() == ChatItemMessage.Message.Type.FILETRANSFER
				? ProcallApp.getInstance().getFileTransferManager().getFileTransferWrapper((AsnChatEvent) message.getPayload()) : null;
		String preview = file != null ? FileTransferWrapper.getMetaData((AsnChatEvent) message.getPayload()).getOsPreview() : null;
		// && binds tighter than ||, so a picture shows for a file wrapper with a non-empty local
		// URI of an image, or with a non-empty preview in its metadata.
		boolean picture = file != null && (!file.getLocalUri().isEmpty() && file.getDocumentType() == FileTransferWrapper.DocumentType.IMAGE || preview != null && !preview.isEmpty());
		image.setVisibility(picture ? View.VISIBLE : View.GONE);
		if (picture)
		{
			// A non-image file passes a null URL, so only its preview is offered to the loader.
			imageLoader.loadImage(image, file.getDocumentType() == FileTransferWrapper.DocumentType.IMAGE ? file.getLocalUri() : null, preview);
		}
	}

	/**
	 * Scans left to right, ignoring case, and marks matches without overlap. Searching "aa" in
	 * "aaab" spans 0..2, resumes at 2 where "ab" fails, and stops at 3 because 3 + 2 > 4. A null
	 * or empty search returns the text unmarked.
	 */
	@Nonnull
	private static CharSequence markSearchMatches(@Nonnull String message)
	{
		String search = ChatItemMessage.TextMessage.chat_search_string;
		SpannableString marked = new SpannableString(message);
		if (search == null || search.isEmpty())
		{
			return marked;
		}
		int start = 0;
		while (start + search.length() <= message.length())
		{
			if (message.regionMatches(true, start, search, 0, search.length()))
			{
				marked.setSpan(new BackgroundColorSpan(SEARCH_MATCH_COLOR), start, start + search.length(), 0);
				start += search.length();
			}
			else
			{
				start++;
			}
		}
		return marked;
	}

	/** See DateOverlayString, which the subclasses implement. */
	public String getFormattedDateString()
	{
		return formattedDate;
	}

	/** The message a message answers: in a bubble, or above the chat input while writing the answer. */
	public static class MessageWasRepliedContentLayout
	{
		private final View layout;
		private final TextView author;
		private final TextView message;
		private final ImageView image;
		/** Shows the answered message's picture; null for none. */
		@Nullable
		private final ImageLoader imageLoader;

		public MessageWasRepliedContentLayout(@Nonnull View root, @Nullable ImageLoader imageLoader)
		{
			layout = root.findViewById(R.id.replyMessageLayout);
			author = root.findViewById(R.id.replyMessageAuthor);
			message = root.findViewById(R.id.replyMessageText);
			image = root.findViewById(R.id.replyMessageImage);
			this.imageLoader = imageLoader;
		}

		/** Null hides it. */
		public void setUiForAReplyMessage(@Nullable ReplyMessage replyMessage)
		{
			// Visibility is set before the null check, so a recycled row hides a reply left over
			// from its previous message.
			layout.setVisibility(replyMessage != null ? View.VISIBLE : View.GONE);
			if (replyMessage == null)
			{
				return;
			}
			author.setText(replyMessage.getAuthor());
			message.setText(replyMessage.getMessage());
			FileTransferWrapper file = replyMessage.getFileTransfer();
			// Only an image transfer shows, and only when a loader was given; the payload is null,
			// so no preview is offered.
			boolean picture = imageLoader != null && file != null && file.getDocumentType() == FileTransferWrapper.DocumentType.IMAGE;
			image.setVisibility(picture ? View.VISIBLE : View.GONE);
			if (picture)
			{
				imageLoader.loadImage(image, file.getLocalUri(), null);
			}
		}
	}
}
