/* Stand-in for the TDES server's database access, which the stand-in's dynamic option lists do without. */
package com.pellarex.tdes.util;

public class DataSourceHelper {
}
