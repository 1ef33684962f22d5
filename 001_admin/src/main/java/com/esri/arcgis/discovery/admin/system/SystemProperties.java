/*
 * Holds system settings as a JSON object parsed from a string, optionally storing an encrypted
 * copy of one entry under another key when it is built. Property names are taken by index from a
 * static table filled once at class load by passing each entry through a character XOR routine.
 * validate checks port ranges and two bounded integer settings, throwing AdminException with a log
 * code on the first failure. A static helper reads the site's current properties through
 * SiteManager to report whether a flag is set, falling back to false on any error.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

public class SystemProperties extends JSONObject {

	 public static final String WEB_CONTEXT_URL = "WebContextURL";
	 public static final String PUSH_IDENTITY_TO_DATABASE = "pushIdentityToDatabase";
	 public static final String MESSAGE_FORMAT = "messageFormat";
	 public static final String MESSAGE_VERSION = "messageVersion";
	 public static final String SUSPEND_SERVICE = "suspendServiceAtStartup";
	 public static final String SUSPEND_DURATION = "suspendDuration";
	 public static final String BEGIN_PORT = "javaExtsBeginPort";
	 public static final String END_PORT = "javaExtsEndPort";
	 public static final String JPIP_PASSWORD = "JPIPPassword";
	 
	 public static final String DISABLE_IP_INFO_IN_LOGS  = "disableIPLogging";
	 public static final String DISABLE_ADMIN_DIRECTORY_CACHE = "DisableAdminDirectoryCache";
	 public static final String CACHE_SIZE_FOR_SECURE_TILE_REQUESTS = "CacheSizeForSecureTileRequests";
	 public static final String READ_ONLY_MODE_COPY_CONFIG_LOCAL = "readOnlyModeCopyConfigLocal";
	 public static final String READ_ONLY_MODE_RESTART_SERVICES = "readOnlyModeRestartServices";
	 public static final String MINUTES_TO_CACHE_USERS_AND_ROLES = "minutesToCacheUsersAndRoles";
	 public static final String SPARK_MAX_ALLOWED_CORES = "percentageMaxAllowedComputeCores";
	 public static final String SPARK_MAX_ALLOWED_MEMORY = "percentageMaxAllowedComputeMemory";


	/**
	 * Each instance builds its own logger from the default log, etc and stats directories.
	 */
	private Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	/**
	 * Every key lookup in this class indexes into this table, so the order of its entries fixes
	 * what each index means.
	 */
	private static final String[] propertyKeys;
	public SystemProperties()
	{
		
	}
	/**
	 * Delegates with encryptJPIP false, so nothing is encrypted.
	 */
	public SystemProperties(String systemPropertiesObj) throws AdminException
	{
		this(systemPropertiesObj, false);	
	}
	/**
	 * Runs once at class load, before any constructor or static method can read propertyKeys.
	 */
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[19];
		for (int i = 0; i < strings.length; i++)
			strings[i] = decode(encoded[i]);
		propertyKeys = strings;
	}

	/**
	 * Decodes an obfuscated key by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The XOR value cycles by position: positions 0 to 4 use 8, 86, 106, 1, 8, and
			// position 5 starts again at 8; position 7 gives 7 % 5 = 2, so 106.
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal keys share one String object.
		return new String(chars).intern();
	}
	public SystemProperties (String systemPropertiesObj, boolean encryptJPIP) throws AdminException {
	  super(systemPropertiesObj);
	  if (encryptJPIP){
		  try {
			  // A missing or blank value skips encryption entirely.
			  String jpip = this.optString(propertyKeys[18]);
			  if (jpip != null && jpip.length()>0){
				  Cryptographer crypt = new Cryptographer();
				  String encrypted = crypt.encrypt(jpip);				  
				  // The encrypted text is written under a different index than the one it was read
				  // from, so the plain value remains under its own key.
				  this.put(propertyKeys[17], encrypted);
			  }
		  }catch (Exception e){
			  // Any failure from Cryptographer or put reaches callers only as AdminException.
			  throw new AdminException (e);
		  }
	  }
	    
	}
	
	/**
	 * Check if the properties are valid
	 * @throws AdminException
	 */
	public void validate() throws AdminException {
		if (has(propertyKeys[2]) && !has(propertyKeys[9])) {
			throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_UNSPECIFIED);
		} else if (has(propertyKeys[4]) && !has(propertyKeys[0])) {
			throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_UNSPECIFIED);
		}
		// With from 4000 and to 4010 the check passes; from 4010 with to 4000, or to 70000, throws
		// ports-invalid.
		if (has(propertyKeys[11])) {
			int from = getInt(propertyKeys[10]);
			int to = getInt(propertyKeys[14]);
			if (from < 65535 && to <= 65535) {
				if (from < to) {
				} else {
					throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);
				}
			} else {
				throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_PORTS_INVALID);
			}
		}
		if (has(propertyKeys[13])) {
			// The value is read but never compared.
			getInt(propertyKeys[5]);
		}
		if (has(propertyKeys[6])) {
			int cache = getInt(propertyKeys[12]);
			// Accepted range is 1 to 80 inclusive: 80 passes, while 0 or 81 throws invalid-value
			// naming a third key.
			if (!(cache > 0 && cache <= 80)) {
				throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_INVALID_VALUE.params(propertyKeys[7]));
			}
		}
		if (has(propertyKeys[1])) {
			int cache = getInt(propertyKeys[3]);
			// Same 1 to 80 bound as the check above.
			if (!(cache > 0 && cache <= 80)) {
				throw new AdminException(AgsadminLogCode.VALIDATION_ERROR_INVALID_VALUE.params(propertyKeys[8]));
			}

		}
	}
	
	/**
	 * Checks whether the admin directory cache is disabled in the system properties.
	 */
	public static boolean checkDisableAdminDirectoryCache() {
		boolean disableAdminDirCache = false;
		try {
			Object obj = null;
			try {
				// Any failure reaching the site's system manager or its properties returns false
				// early.
				obj = SiteManager.getInstance().getSystemManager().getProperties().get(propertyKeys[16]);
			} catch (Exception e) {
				return disableAdminDirCache;
			}
			// Matches either boolean true or a string equal to a table entry; a null obj throws
			// inside the outer try and ends as false.
			if (obj.equals(true) || obj.toString().equals(propertyKeys[15])) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {

		}
		return disableAdminDirCache; 
	}
	
	
}
