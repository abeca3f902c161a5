/*
 * Request data for logging on: authentication, an attach-to-contact value, optional parameters,
 * the client computer name and a version string.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnLogonArgument implements Serializable
{
	/**
	 * Every field here has a setter but no getter, and all start as null, so any field left unset
	 * stays null.
	 */
	private AsnAuthenticationChoice authentication;
	private Integer iAttachToContact;
	private AsnOptionalParameters optionalParams;
	private String u8sClientComputerName;
	private String u8sVersion;

	public void setAuthentication(AsnAuthenticationChoice authentication) { this.authentication = authentication; }
	public void setIAttachToContact(Integer iAttachToContact) { this.iAttachToContact = iAttachToContact; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public void setU8sClientComputerName(String u8sClientComputerName) { this.u8sClientComputerName = u8sClientComputerName; }
	public void setU8sVersion(String u8sVersion) { this.u8sVersion = u8sVersion; }
}
