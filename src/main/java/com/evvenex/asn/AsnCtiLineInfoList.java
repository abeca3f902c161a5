/*
 * Plain ArrayList of line info entries, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnCtiLineInfoList extends ArrayList<AsnCtiLineInfo>
{
}
