// Stand-in for ChatKit's MessageInput (com.stfalcon.chatkit): a text field between an attachment button and a send
// button; reports the text to send, the start and end of typing, and the wish to attach a file.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.evvenex.apps.android.procallmobileng.R;

public class MessageInput extends RelativeLayout implements TextWatcher
{
	/** Typing counts as stopped after this pause. */
	private static final long TYPING_TIMEOUT_MS = 1500;

	public interface InputListener
	{
		/** True: the text went out and the field is cleared. */
		boolean onSubmit(CharSequence input);
	}

	public interface TypingListener
	{
		void onStartTyping();

		void onStopTyping();
	}

	public interface AttachmentsListener
	{
		void onAddAttachments();
	}

	private final EditText input;
	private InputListener inputListener;
	private TypingListener typingListener;
	private AttachmentsListener attachmentsListener;
	private boolean typing;
	private final Runnable typingStopped = () ->
	{
		if (typing)
		{
			typing = false;
			if (typingListener != null)
			{
				typingListener.onStopTyping();
			}
		}
	};

	public MessageInput(Context context)
	{
		this(context, null);
	}

	public MessageInput(Context context, @Nullable AttributeSet attrs)
	{
		// The attributes go only to RelativeLayout, so the attachment button is always shown and
		// the typing pause stays fixed; ChatKit's MessageInput reads its own styled attributes,
		// such as showAttachmentButton, to change these.
		super(context, attrs);
		ImageButton attachmentButton = button(R.id.attachmentButton, android.R.drawable.ic_input_add, ALIGN_PARENT_START);
		ImageButton sendButton = button(R.id.messageSendButton, android.R.drawable.ic_menu_send, ALIGN_PARENT_END);
		sendButton.setEnabled(false);
		input = new EditText(context);
		input.setId(R.id.messageInput);
		input.setMaxLines(5);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		params.addRule(END_OF, R.id.attachmentButton);
		params.addRule(START_OF, R.id.messageSendButton);
		addView(input, params);
		input.addTextChangedListener(this);
		attachmentButton.setOnClickListener(view ->
		{
			if (attachmentsListener != null)
			{
				attachmentsListener.onAddAttachments();
			}
		});
		sendButton.setOnClickListener(view ->
		{
			if (inputListener != null && inputListener.onSubmit(input.getText()))
			{
				input.setText("");
			}
			removeCallbacks(typingStopped);
			typingStopped.run();
		});
	}

	private ImageButton button(int id, int icon, int alignment)
	{
		ImageButton button = new ImageButton(getContext());
		button.setId(id);
		button.setImageResource(icon);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		params.addRule(alignment);
		addView(button, params);
		return button;
	}

	public EditText getInputEditText()
	{
		return input;
	}

	public void setInputListener(InputListener inputListener)
	{
		this.inputListener = inputListener;
	}

	public void setTypingListener(TypingListener typingListener)
	{
		this.typingListener = typingListener;
	}

	public void setAttachmentsListener(AttachmentsListener attachmentsListener)
	{
		this.attachmentsListener = attachmentsListener;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
		findViewById(R.id.messageSendButton).setEnabled(text.toString().trim().length() > 0);
		if (text.length() > 0)
		{
			if (!typing)
			{
				typing = true;
				if (typingListener != null)
				{
					typingListener.onStartTyping();
				}
			}
			removeCallbacks(typingStopped);
			postDelayed(typingStopped, TYPING_TIMEOUT_MS);
		}
	}

	@Override
	public void afterTextChanged(Editable text)
	{
	}
}
