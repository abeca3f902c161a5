/*
 * Notification argument whose dynamic-rights list starts empty, not null, and has no setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSettingsDynamicRightsChangedArgument implements Serializable
{
	private AsnUserDynamicRightsList seqDynamicRightsList = new AsnUserDynamicRightsList();

	public AsnUserDynamicRightsList getSeqDynamicRightsList() { return seqDynamicRightsList; }
}
