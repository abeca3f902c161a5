/*
 * Argument of asnAVDropCall. dropTarget is created up front and has no setter, so callers fill it
 * through getDropTarget; the reason and cause start null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVDropCallArgument implements Serializable
{
	private AsnAVDropTargetChoice dropTarget = new AsnAVDropTargetChoice();
	private Integer iAvDropReason;
	private String u8sCause;

	public AsnAVDropTargetChoice getDropTarget() { return dropTarget; }
	public Integer getIAvDropReason() { return iAvDropReason; }
	public void setIAvDropReason(Integer iAvDropReason) { this.iAvDropReason = iAvDropReason; }
	public void setU8sCause(String u8sCause) { this.u8sCause = u8sCause; }
}
