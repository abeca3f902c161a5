package com.evvenex.procallclient.call;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.EnumCallFeatures;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Something the user can do with a desk phone call: its name (an IDS key), an icon (a drawable
 * name) and, for hang-up, the remote number as extra. Each feature needs input first (digits, a
 * destination), so execute() hands it to the screen's listener.
 */
public class Feature
{
	public interface OnFeatureExecuteListener
	{
		void onFeatureExecute(Feature feature);
	}

	@Nonnull
	private final EnumCallFeatures id;
	@Nullable
	private final AsnCtiCallInformation callInfo;
	@Nonnull
	private final OnFeatureExecuteListener listener;

	public Feature(@Nonnull EnumCallFeatures id, @Nullable AsnCtiCallInformation callInfo, @Nonnull OnFeatureExecuteListener listener)
	{
		this.id = id;
		this.callInfo = callInfo;
		this.listener = listener;
	}

	@Nonnull
	public EnumCallFeatures getId()
	{
		return id;
	}

	@Nonnull
	public String getName()
	{
		return "IDS_CTI_FEATURE_" + id.name().substring(9);
	}

	@Nullable
	public String getExtra()
	{
		return id == EnumCallFeatures.ECFEATUREHANGUP && callInfo != null ? callInfo.getU8sRemoteNumberSC() : null;
	}

	@Nullable
	public AsnCtiCallInformation getCallInfo()
	{
		return callInfo;
	}

	@Nonnull
	public String getCallFeatureToCreateImages()
	{
		switch (id)
		{
			case ECFEATUREDIALDIGITS:
				return "numeric_keypad2";
			case ECFEATUREMAKECALL:
				return "phone_pick_up";
			case ECFEATUREHANGUP:
				return "phone_hang_up";
			default:
				return "phone_receiver3";
		}
	}

	public void execute()
	{
		listener.onFeatureExecute(this);
	}
}
