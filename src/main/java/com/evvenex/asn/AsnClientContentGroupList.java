/*
 * Plain ArrayList of content groups, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnClientContentGroupList extends ArrayList<AsnClientContentGroup>
{
}
