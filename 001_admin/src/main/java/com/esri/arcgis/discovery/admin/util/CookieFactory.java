package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class CookieFactory {
	private static final String[] protocolNames = new String[]{ decode(""),
		decode(""),
		decode(""),
		decode("")};
	
	private static SiteSecurityManager securityManager=null ;
	
	static {
		try {
			securityManager = SiteManager.getInstance().getSecurityManager();
		} catch (AdminException e) {
			e.printStackTrace();
		}
	}

	// the site may not have been ready when the class loaded: fetch the manager once it is
	private static SiteSecurityManager getSecurityManager() throws AdminException {
		if (securityManager == null)
			securityManager = SiteManager.getInstance().getSecurityManager();
		return securityManager;
	}

	/**
	 * Reverses the XOR masking applied to the string constants.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 7;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates parameterized new cookies with default security settings 
	 * @param cookieName name of cookie
	 * @param cookieValue value of cookie
	 * @return new cookie object with default security. 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie( String cookieName, String cookieValue ) throws AdminException {
		Cookie cookie = new Cookie( cookieName, cookieValue);
		try {
			cookie.setHttpOnly(true);
			if  ( getSecurityManager().getSecurityConfig().getProtocol().equals(protocolNames[2]) ){
				//default maxage is 3600
				cookie.setMaxAge(3600);
				cookie.setSecure(true);
			} else{
				//default maxage is 3600
				cookie.setMaxAge(3600); 					
			} 
			return cookie;
		} catch ( AdminException ce){
			throw ce;
		}
	}

	/**
	 * Creates parameterized new cookies with default security settings 
	 * @param cookieName name of cookie
	 * @param cookieValue value of cookie
	 * @param setMaxAge boolean to set default Maxage to a one hour
	 * @return new cookie object with default security. 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie( String cookieName, String cookieValue, boolean setMaxAge ) throws AdminException {
		Cookie cookie = new Cookie( cookieName, cookieValue);
		cookie.setHttpOnly(true);
		if(setMaxAge){
			//default maxage is set to 3600 which is 1 hr in sec
			cookie.setMaxAge(3600);
			//if no value is set here then default value of cookie will be -1
			//which means delete when browser is closed.
		}
		
		try{
			if( getSecurityManager().getSecurityConfig().getProtocol().equals(protocolNames[3]) ){
				cookie.setSecure(true);
			}
		}
			catch (AdminException e){
			throw e;
		}
		return cookie;
	}
	

	/**
	 * Creates parameterized new cookies with default security settings 
	 * @param cookieName name of cookie
	 * @param cookieValue value of cookie
	 * @param expirationTime Integer parameter to set how long cookie lasts in sec
	 * @return new cookie object with default security. 
	 * @throws AdminException
	 */
	public static Cookie createNewCookie( String cookieName, String cookieValue, int expirationTime ) throws AdminException {
		Cookie cookie = new Cookie( cookieName, cookieValue);
		try {
			cookie.setHttpOnly(true);
			cookie.setMaxAge(expirationTime);
			
			if ( getSecurityManager().getSecurityConfig().getProtocol().equals(protocolNames[0] )) {
				cookie.setSecure(true);
			}
			return cookie;
		} catch ( AdminException ce){
			throw ce;
		}
	}

	
	/**
	 * Creates parameterized new cookies with default security settings and add it to response
	 * @param cookieName name of cookie
	 * @param cookieValue value of cookie
	 * @param expirationTime Integer parameter to set how long cookie lasts in sec
	 * @param response HttpServletResponse to which cookie will be added
	 * @throws AdminException
	 */
	public static void addCookieToResponse(String cookieName, String cookieValue, int expirationTime, HttpServletResponse response) throws AdminException{
		Cookie cookie = new Cookie( cookieName, cookieValue);
		try{			
			cookie.setMaxAge(expirationTime);
			cookie.setHttpOnly(true);
			
			if  ( getSecurityManager().getSecurityConfig().getProtocol().equals(protocolNames[1] ) ){
				cookie.setSecure(true);
			}
		}catch ( AdminException ce){
			throw ce;
		}
		response.addCookie(cookie);
	}
	
}
