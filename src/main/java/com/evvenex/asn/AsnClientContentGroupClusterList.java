/*
 * Plain ArrayList of clusters, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnClientContentGroupClusterList extends ArrayList<AsnClientContentGroupCluster>
{
}
