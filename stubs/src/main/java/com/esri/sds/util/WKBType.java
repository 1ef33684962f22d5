// Stand-in for the spatial data store's API: the well-known-binary geometry types.
package com.esri.sds.util;

public enum WKBType {
}
