/*
 * Argument with five write-only values: iEncryption and iRegisterType as boxed Integers, plus
 * device, push-channel and push IDs as strings. All are null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAppsRegisterPushArgument implements Serializable
{
	private Integer iEncryption;
	private Integer iRegisterType;
	private String u8sDeviceID;
	private String u8sPushChannelID;
	private String u8sPushID;

	public void setIEncryption(Integer iEncryption) { this.iEncryption = iEncryption; }
	public void setIRegisterType(Integer iRegisterType) { this.iRegisterType = iRegisterType; }
	public void setU8sDeviceID(String u8sDeviceID) { this.u8sDeviceID = u8sDeviceID; }
	public void setU8sPushChannelID(String u8sPushChannelID) { this.u8sPushChannelID = u8sPushChannelID; }
	public void setU8sPushID(String u8sPushID) { this.u8sPushID = u8sPushID; }
}
