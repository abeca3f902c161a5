/*
 * Plain ArrayList of persistence items, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnClientPersistenceItemList extends ArrayList<AsnClientPersistenceItem>
{
}
