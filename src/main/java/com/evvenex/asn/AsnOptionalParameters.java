/*
 * Typed ArrayList of optional key/value parameters, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnOptionalParameters extends ArrayList<AsnOptionalParam>
{
}
