/*
 * Plain ArrayList of content items, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnClientContentItemList extends ArrayList<AsnClientContentItem>
{
}
