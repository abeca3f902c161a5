package com.evvenex.apps.android.procallmobileng.component.chat;

import android.view.View;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.Date;

/** The day above a day's messages. */
public class ChatItemDateMessageViewHolder extends MessageHolders.DefaultDateHeaderViewHolder implements ChatItemBaseMessageViewHolder.DateOverlayString
{
	/** The day of the header hidden behind the date overlay, "" for none; such a header stays hidden when bound again. */
	public static String dateOverlayString = "";

	private final TextView text;
	private String formattedDate = "";

	public ChatItemDateMessageViewHolder(View itemView)
	{
		super(itemView);
		text = itemView.findViewById(R.id.messageText);
	}

	@Override
	public void onBind(Date date)
	{
		formattedDate = dateHeadersFormatter.format(date);
		text.setText(formattedDate);
		itemView.setVisibility(formattedDate.equals(dateOverlayString) ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public String getFormattedDateString()
	{
		return formattedDate;
	}
}
