// Stand-in for the spatial data store's API: the SQL dialect a provider hands out.
package com.esri.sds;

public interface SpatialDialect {
}
