/*
 * Shows one journal entry passed whole as the "journalId" argument. createAction picks the
 * call-back channel from the entry's CallType optional parameter. createDetail wraps the entry's
 * number in a ContactWrapperDetail of the matching kind, so the two always agree. Both are public
 * and static, and the call-back button here uses them. onCreateView fills in the name, the
 * formatted address, the kind icon and the button. It also writes a history of every journal entry
 * with the same number, one line each with direction and start time.
 */
package com.evvenex.apps.android.procallmobileng.component.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.procallclient.Action;
import com.evvenex.procallclient.contact.ContactWrapperDetail;
import com.evvenex.procallclient.contact.ContactWrapperDetail.ContactWrapperDetailType;
import com.evvenex.procallclient.util.JournalUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One journal entry (argument "journalId": the AsnNetDatabaseJournal): the party, its calls with this user, and a call back. */
public class JournalDetailFragment extends AbstractFragment
{
	/** How a call back goes, by the entry's call type; null when there is no one to call back (no number, a group chat). */
	@Nullable
	public static Action createAction(@Nonnull AsnNetDatabaseJournal journal)
	{
		// No number, or a group chat, means there is no single party to call back.
		if (JournalUtil.getPhoneNumber(journal).isEmpty() || JournalManager.isGroupChat(journal))
		{
			return null;
		}
		// A missing parameter, or one without integer data, leaves type null.
		final AsnOptionalParamChoice callType = AsnOptionalParamUtil.getParamValue("CallType", journal.getOptionalParams());
		final AsnNetDatabaseJournalCallType type = callType == null || callType.getIntegerdata() == null ? null : AsnNetDatabaseJournalCallType.fromValue(callType.getIntegerdata());
		// For example, an entry without CallType is called back as a normal call.
		if (type == null)
		{
			return Action.CALL;
		}
		switch (type)
		{
			case EJOURNALCALLTYPEIM:
				return Action.TEXT_CHAT;
			case EJOURNALCALLTYPEAUDIOCHAT:
				return Action.AUDIO_CHAT;
			// Every type other than IM and audio chat takes the video chat path.
			default:
				return Action.VIDEO_CHAT;
		}
	}

	/** The entry's number or SIP address as the detail the call back of createAction uses; null without that action. */
	@Nullable
	public static ContactWrapperDetail<String> createDetail(@Nonnull AsnNetDatabaseJournal journal)
	{
		// createAction decides first, so a null action always gives a null detail.
		final Action action = createAction(journal);
		if (action == null)
		{
			return null;
		}
		// The same number goes into each kind of detail; only the detail type and label change.
		final String number = JournalUtil.getPhoneNumber(journal);
		switch (action)
		{
			case TEXT_CHAT:
				return new ContactWrapperDetail<>(ContactWrapperDetailType.TextChat, "IDS_TEXT_CHAT", number);
			case AUDIO_CHAT:
				return new ContactWrapperDetail<>(ContactWrapperDetailType.AudioChat, "IDS_AUDIO_CHAT", number);
			case VIDEO_CHAT:
				return new ContactWrapperDetail<>(ContactWrapperDetailType.VideoChat, "IDS_VIDEO_CHAT", number);
			// Reached for Action.CALL, which becomes a phone number detail.
			default:
				return new ContactWrapperDetail<>(ContactWrapperDetailType.PhoneNumber, "IDS_PHONE_OTHER", number);
		}
	}

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.journal_detail, container, false);
		// Missing arguments or a missing entry give the bare layout with nothing filled in.
		final AsnNetDatabaseJournal journal = getArguments() != null ? (AsnNetDatabaseJournal) getArguments().getSerializable("journalId") : null;
		if (journal == null)
		{
			return view;
		}
		setTitle(JournalUtil.getDisplayName(journal));
		((TextView) view.findViewById(R.id.contactName)).setText(JournalUtil.getDisplayName(journal));
		((TextView) view.findViewById(R.id.lineName)).setText(ContactWrapper.formatSipAddressForUser(JournalUtil.getPhoneNumber(journal)));
		final ImageView callBack = view.findViewById(R.id.callBackBtn);
		// Written out in full because the imported JournalUtil is the procallclient one, not this
		// package's icon helper.
		com.evvenex.apps.android.procallmobileng.component.journal.JournalUtil.setImageInMaterialDesignJournalScreen(journal, callBack);
		// Hidden whenever createAction gives null, so the listener below is normally only
		// reachable with a real action.
		callBack.setVisibility(createAction(journal) != null ? View.VISIBLE : View.GONE);
		callBack.setOnClickListener(button -> {
			// The fragment may already be detached from its activity when the tap arrives; then
			// nothing happens.
			if (getAbstractActivity() != null)
			{
				// No contact is passed; the detail alone carries the number to call.
				Communication.onAction(getAbstractActivity(), createAction(journal), null, createDetail(journal));
			}
		});
		final StringBuilder calls = new StringBuilder();
		// If the manager has no list, only this entry is shown.
		final List<AsnNetDatabaseJournal> journals = ProcallApp.getInstance().getJournalManager().getJournals();
		for (AsnNetDatabaseJournal entry : journals != null ? journals : Collections.singletonList(journal))
		{
			// Entries are matched by exact number string, so this entry itself appears too when it
			// is in the list.
			if (JournalUtil.getPhoneNumber(entry).equals(JournalUtil.getPhoneNumber(journal)))
			{
				final Date start = AsnDateUtil.getDate(entry.getStStartTime());
				// For example, an inbound entry gives "← " plus its formatted start, and one
				// without a start date gives just the arrow. The trim below drops the final
				// newline.
				calls.append(JournalManager.inbound(entry) ? "← " : "→ ").append(start != null ? DateUtils.DAY_MONTH_YEAR_TIME_FORMATTER.format(start) : "").append('\n');
			}
		}
		((TextView) view.findViewById(R.id.journalCalls)).setText(calls.toString().trim());
		return view;
	}
}
