package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallInformationList;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnLineForwards;
import com.evvenex.asn.EnumCallState;
import com.evvenex.asnconnector.manager.CTIManager;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A phone line with its forwards and calls; lines are equal by their id, the line's own phone number (a URI). */
public class LineWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Nonnull
	private final AsnCtiLineInfo lineInfo;
	private final boolean localDeviceOnly;
	private boolean doNotDisturb;
	@Nullable
	private AsnLineForwards forwardedLines;
	@Nullable
	private AsnCtiCallInformationList callInfos;

	public LineWrapper(@Nonnull AsnCtiLineInfo lineInfo)
	{
		this(lineInfo, false);
	}

	/** localDeviceOnly: the phone of this device itself, a line that the server doesn't know. */
	public LineWrapper(@Nonnull AsnCtiLineInfo lineInfo, boolean localDeviceOnly)
	{
		this.lineInfo = lineInfo;
		this.localDeviceOnly = localDeviceOnly;
	}

	public String getLineId()
	{
		return lineInfo.getU8sLinePhoneNumber();
	}

	@Nonnull
	public AsnCtiLineInfo getLineInfo()
	{
		return lineInfo;
	}

	public String getPhoneNumber()
	{
		return lineInfo.getU8sPhoneNumber();
	}

	/** A softphone line of the server's A/V calls (its URI marks it). */
	public boolean isSoftphone()
	{
		return getLineId() != null && getLineId().contains(";phys=SIPAV");
	}

	public boolean isLocalDeviceOnly()
	{
		return localDeviceOnly;
	}

	public boolean hasActiveCall()
	{
		return getMostSignificantCall() != null;
	}

	/** The first active call that is not on hold, else the first active call. */
	@Nullable
	public AsnCtiCallInformation getMostSignificantCall()
	{
		AsnCtiCallInformation held = null;
		for (AsnCtiCallInformation call : callInfos != null ? callInfos : new AsnCtiCallInformationList())
		{
			if (CTIManager.isActiveCall(call))
			{
				if (call.getICallState() != EnumCallState.ECALLSTATEHOLD.getValue())
				{
					return call;
				}
				held = held != null ? held : call;
			}
		}
		return held;
	}

	public void setDoNotDisturb(boolean doNotDisturb)
	{
		this.doNotDisturb = doNotDisturb;
	}

	@Nullable
	public AsnLineForwards getForwardedLines()
	{
		return forwardedLines;
	}

	public void setForwardedLines(@Nullable AsnLineForwards forwardedLines)
	{
		this.forwardedLines = forwardedLines;
	}

	@Nullable
	public AsnCtiCallInformationList getCallInfos()
	{
		return callInfos;
	}

	public void setCallInfos(@Nullable AsnCtiCallInformationList callInfos)
	{
		this.callInfos = callInfos;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		return other instanceof LineWrapper && Objects.equals(getLineId(), ((LineWrapper) other).getLineId());
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(getLineId());
	}
}
