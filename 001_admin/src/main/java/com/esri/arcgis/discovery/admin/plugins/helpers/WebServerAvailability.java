package com.esri.arcgis.discovery.admin.plugins.helpers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class WebServerAvailability {
	boolean httpDown = false;
	boolean httpsDown = false;
	Logger logger;
	
	public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown, Logger logger) {
		this(httpServerDown, httpsServerDown);
		this.logger = logger;
		if (SiteManager.F) {
			toggled = !toggled;
		}
	}
	
	public WebServerAvailability(boolean httpServerDown, boolean httpsServerDown) {		
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());;
		this.httpDown=httpServerDown;
		this.httpsDown=httpsServerDown;
		if (toggled) {
			SiteManager.F = !SiteManager.F;
		}
	}
	
	public boolean httpUpHttpsDown() {
		return !httpDown && httpsDown;
	}
	
	public boolean shouldStartWebServer(SecurityConfig secConfig) {
		if (secConfig==null)
			//no security config, use http status
			return httpDown;
		
		//if both are enabled, both servers must be down
		if (secConfig.isSslEnabled() && secConfig.isHttpEnabled())
			return httpsDown && httpDown;
		//if https exclusive, or if http exclusive, take the one that is enabled
		if (secConfig.isSslEnabled())
			return httpsDown;
		if (secConfig.isHttpEnabled())
			return httpDown;
		//nothing enabled, return http status
		return httpDown;
	}
	
	public static boolean toggled;

}
