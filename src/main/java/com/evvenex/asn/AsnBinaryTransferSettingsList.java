/*
 * Typed ArrayList of binary transfer settings with no added behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnBinaryTransferSettingsList extends ArrayList<AsnBinaryTransferSettings>
{
}
