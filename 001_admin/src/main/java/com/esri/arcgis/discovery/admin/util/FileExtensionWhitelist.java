package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashSet;

/**
 * Utility for checking if the given filename has a white listed file extension. 
 * The API, {@link #assertValidExtension(String)}, throws an {@code AdminException} if the file extension is not white 
 * listed. It is possible to specify a  list of default whitelist. It is also possible to override this default 
 * whitelist with a system property, if provided. 
 *
 */
public class FileExtensionWhitelist {
	
	private HashSet<String> extensions;
	
	private String systemPropertyKey;

	/**
	 * Constructor
	 * 
	 * @param defaultWhitelist Default whitelist in the form of a comma separated list of valid file extensions
	 * @param systemPropertyKey system property key to lookup for whitelist overrides
	 */
	public FileExtensionWhitelist(String defaultWhitelist, String systemPropertyKey){
		this.extensions = parseExtensions(defaultWhitelist);
		this.systemPropertyKey = systemPropertyKey;
	}
	
	/**
	 * Utility which converts the comma separated values into a HashSet
	 * @param extList string value , pass null returns an empty set.  
	 * @return set of trimmed, lower case extensions
	 */
	private static HashSet<String> parseExtensions(String extList){
		HashSet<String> tmpExt = new HashSet<String>();
		
		if (extList!=null) {		
			String[] extArr = extList.split(",");
			
			for(String extItem : extArr) 
				if(! extItem.equals(""))
					tmpExt.add(extItem.trim().toLowerCase());
		}
		
		return tmpExt;
	}
	
	/**
	 * Asserts that the item being uploaded has extension white-listed by the system either explicitly through 
	 * system properties or through the default values.
	 * 
	 * @param itemName The filename whose extension needs to be validated.
	 * @throws AdminException -Throws the exception if the given file extension is not whitelisted by the system.
	 */
	public void assertValidExtension(String itemName) throws AdminException{
		
		int index = itemName.lastIndexOf('.');		
		if (index < 0 || index == itemName.length()-1)			
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
		
		// The item does have an extension part to it, check if the admin supports this extension,
		// extract the extension part
		String fileExt = itemName.substring(index+1).toLowerCase();
		
		HashSet<String> extensionListFromSystem = getExtListFromSystem(systemPropertyKey, extensions);
		
		//Check if the extension is in the list, else throw an error
		if(!extensionListFromSystem.contains(fileExt))
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
		
		return;
	}
	
	/**
	 * Utility to pick the extension list from the System Properties if available
	 * 
	 * @param systemPropertyName - To identify which extension property
	 * @param defaultSet - returned when the property is not set
	 * @return the extension set from the system property, else the default set
	 * @throws AdminException
	 */
	public static HashSet<String> getExtListFromSystem(String systemPropertyName, HashSet<String> defaultSet) throws AdminException{
		
		SystemProperties sp =  SiteManager.getInstance().getSystemManager().getProperties();
		
		HashSet<String> result = defaultSet;
		
		if(sp !=null && sp.has(systemPropertyName)) 
			result =  parseExtensions(sp.getString(systemPropertyName));

		return result;
	}
}
