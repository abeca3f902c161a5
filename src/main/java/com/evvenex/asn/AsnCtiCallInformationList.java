/*
 * Plain ArrayList of call information, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnCtiCallInformationList extends ArrayList<AsnCtiCallInformation>
{
}
