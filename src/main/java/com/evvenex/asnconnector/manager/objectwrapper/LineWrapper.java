package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnCtiCallInformationList;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnLineForwards;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A phone line with its forwards and calls. */
public class LineWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Nonnull
	private final AsnCtiLineInfo lineInfo;
	private boolean doNotDisturb;
	@Nullable
	private AsnLineForwards forwardedLines;
	@Nullable
	private AsnCtiCallInformationList callInfos;

	public LineWrapper(@Nonnull AsnCtiLineInfo lineInfo)
	{
		this.lineInfo = lineInfo;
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
}
