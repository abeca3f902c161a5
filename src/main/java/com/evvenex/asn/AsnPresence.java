/*
 * Serializable presence snapshot of one contact, holding capabilities, dynamic rights, custom
 * note, contact record, presence state, appointments, calls, line forwards, phone lines, contact
 * id and absent state. Only the dynamic rights, presence state, calls and absent state have
 * setters. Absent state has no getter. Every field starts null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnPresence implements Serializable
{
	private AsnContactCapabilities asnContactCapabilities;
	private AsnActualUserDynamicRights asnCurrentUserDynamicRights;
	private AsnCustomNote asnCustomNote;
	private AsnNetDatabaseContact asnRemoteContact;
	/**
	 * The state code splits as AsnPresenceStateMasks describes. For example, 0x0102 & 0x00FF gives
	 * 2, which is EBUSY, and the flag bit 0x0100 above it is EIDLE.
	 */
	private Integer iPresenceState;
	private AsnAppointmentList seqActualAppointments;
	private AsnPresenceCalls seqCalls;
	private AsnPresenceForwards seqLineForwards;
	private AsnPresenceLines seqPhoneLines;
	private String u8sContactId;
	private AsnAbsentState asnAbsentState;

	public AsnContactCapabilities getAsnContactCapabilities() { return asnContactCapabilities; }
	public AsnActualUserDynamicRights getAsnCurrentUserDynamicRights() { return asnCurrentUserDynamicRights; }
	public void setAsnCurrentUserDynamicRights(AsnActualUserDynamicRights asnCurrentUserDynamicRights) { this.asnCurrentUserDynamicRights = asnCurrentUserDynamicRights; }
	public AsnCustomNote getAsnCustomNote() { return asnCustomNote; }
	public AsnNetDatabaseContact getAsnRemoteContact() { return asnRemoteContact; }
	public Integer getIPresenceState() { return iPresenceState; }
	public void setIPresenceState(Integer iPresenceState) { this.iPresenceState = iPresenceState; }
	public AsnAppointmentList getSeqActualAppointments() { return seqActualAppointments; }
	public AsnPresenceCalls getSeqCalls() { return seqCalls; }
	public void setSeqCalls(AsnPresenceCalls seqCalls) { this.seqCalls = seqCalls; }
	public AsnPresenceForwards getSeqLineForwards() { return seqLineForwards; }
	public AsnPresenceLines getSeqPhoneLines() { return seqPhoneLines; }
	public String getU8sContactId() { return u8sContactId; }
	public void setAsnAbsentState(AsnAbsentState asnAbsentState) { this.asnAbsentState = asnAbsentState; }
}
