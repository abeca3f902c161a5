/*
 * Read-only audio and video flags, each a Boolean that may be null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnContactCapabilities implements Serializable
{
	private Boolean bAudio;
	private Boolean bVideo;

	public Boolean getBAudio() { return bAudio; }
	public Boolean getBVideo() { return bVideo; }
}
