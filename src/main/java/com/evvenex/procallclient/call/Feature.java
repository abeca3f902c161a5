package com.evvenex.procallclient.call;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.EnumCallFeatures;
import com.evvenex.asnconnector.manager.CTIManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A feature that a call offers (dial digits, redirect, hang up...); executing it tells the listener, and hang-up hangs the call up. */
public class Feature
{
	public interface OnFeatureExecuteListener
	{
		void onFeatureExecute(Feature feature);
	}

	/** By EnumCallFeatures order: the localisation key of the name and the name of the icon's drawable. */
	private static final String[] NAMES = {"IDS_DIAL_DIGITS", "IDS_CALL_REDIRECT", "IDS_BLIND_TRANSFER", "IDS_MAKE_CALL", "IDS_HANGUP"};
	private static final String[] IMAGES = {"numeric_keypad2", "arrow_right", "arrow_loop3", "numeric_keypad2", "phone_hang_up"};

	@Nonnull
	private final EnumCallFeatures id;
	@Nullable
	private final AsnCtiCallInformation callInfo;
	@Nullable
	private final String extra;
	@Nonnull
	private final CTIManager ctiManager;
	@Nonnull
	private final OnFeatureExecuteListener listener;

	public Feature(@Nonnull EnumCallFeatures id, @Nullable AsnCtiCallInformation callInfo, @Nullable String extra, @Nonnull CTIManager ctiManager,
			@Nonnull OnFeatureExecuteListener listener)
	{
		this.id = id;
		this.callInfo = callInfo;
		this.extra = extra;
		this.ctiManager = ctiManager;
		this.listener = listener;
	}

	@Nonnull
	public EnumCallFeatures getId()
	{
		return id;
	}

	@Nullable
	public AsnCtiCallInformation getCallInfo()
	{
		return callInfo;
	}

	@Nonnull
	public String getName()
	{
		return NAMES[id.ordinal()];
	}

	@Nullable
	public String getExtra()
	{
		return extra;
	}

	@Nonnull
	public String getCallFeatureToCreateImages()
	{
		return IMAGES[id.ordinal()];
	}

	public void execute()
	{
		if (id == EnumCallFeatures.ECFEATUREHANGUP && callInfo != null)
		{
			ctiManager.clearCall(callInfo, (operation, e) -> { });
		}
		listener.onFeatureExecute(this);
	}
}
