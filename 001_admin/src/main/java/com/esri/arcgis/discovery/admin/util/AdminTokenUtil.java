/*
 * Makes a token for the fixed user admin from the token manager settings the config store holds,
 * for the calls the site's machines make to one another's admin.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerFactory;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Issues the tokens the site's machines call one another's admin with.
 */
public class AdminTokenUtil {
	/** The referer of the machines' calls to one another. */
	public static final String ADMIN_REFERER = "admin";
	private static final String ADMIN_USER = "admin";

	public static String generateAdminToken(ConfigStore store) throws AdminException {
		TokenManagerConfig config = store.getTokenManagerConfig();
		// With no token manager settings there is nothing to make a token from, so this fails as
		// the token service not starting.
		if (config == null) {
			throw new AdminException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE);
		}
		try {
			TokenParams params = new TokenParams();
			params.setUsername(ADMIN_USER);
			return TokenManagerFactory.getInstance(config, null, null).generateToken(params).getTokenString();
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
		}
	}
}
