package com.evvenex.apps.android.procallmobileng.component.journal;

import android.widget.ImageView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;

import javax.annotation.Nonnull;

/** The journal screen's icons for an entry. */
public final class JournalUtil
{
	/** By AsnNetDatabaseJournalCallType order (chat, audio and video, video, audio): the drawable. */
	private static final int[] CALL_TYPE_IMAGES = {R.drawable.journal_chat, R.drawable.camera_24dp, R.drawable.camera_24dp, R.drawable.smartphone2};

	private JournalUtil()
	{
	}

	/** Shows the kind of the entry's call (also the way a call back goes): chat, video or audio; an entry of no known kind as audio. */
	public static void setImageInMaterialDesignJournalScreen(@Nonnull AsnNetDatabaseJournal journal, @Nonnull ImageView imageView)
	{
		AsnOptionalParamChoice callType = AsnOptionalParamUtil.getParamValue("CallType", journal.getOptionalParams());
		int kind = callType != null && callType.getIntegerdata() != null && callType.getIntegerdata() >= 0
			&& callType.getIntegerdata() < CALL_TYPE_IMAGES.length ? callType.getIntegerdata() : CALL_TYPE_IMAGES.length - 1;
		imageView.setImageResource(CALL_TYPE_IMAGES[kind]);
	}
}
