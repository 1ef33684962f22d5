package com.esri.arcgis.discovery.admin.security;

/**
 * Where users sign in.
 */
public enum AuthenticationTier {
	WEB_ADAPTOR, GIS_SERVER, ARCGIS_PORTAL
}
