package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper over low level API for executing Geoprocessing(GP) tools.
 * This class is capable of invoking the submitJob and execute methods. Result 
 * will be returned as JSON Object.
 */
public class Geoprocessor {

	private String folderName;
	private String serviceName;
	private String baseUrl;
	private String referer;
	private String token;
	private ConfigStore configStore;

	private static final String firstLabel = decode("");

	private static final String[] labels = new String[]{ decode(""), decode(""),
		decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), 
		decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), 
		decode(""), decode(""), decode(""), 
		decode(""), decode(""), decode(""), 
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode("") };

	/**
	 * Reverses the XOR masking applied to the string constants.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Constructor for the class that takes folder name and service name as parameter
	 * @param folderName Service folder name
	 * @param serviceName Service name
	 * @throws AdminException
	 */
	public Geoprocessor(String folderName, String serviceName) throws AdminException  {

		this.folderName = folderName;
		this.serviceName =serviceName;

		//use the admin URL of the local machine.
		ServerMachine serverMachine = SiteManager.getInstance().getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
		if (serverMachine == null) 
			throw new AdminException( labels[17] + AGSIPUtil.getFQLocalHost() + labels[13]);

		else{
			this.baseUrl =  serverMachine.getAdminURL();
			baseUrl = baseUrl.replace(labels[18], labels[14]);
			baseUrl = baseUrl + labels[15] + ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, labels[16] ).replace("", "");
		}

	}

	/**
	 * Constructor for the class that takes folder name, service name,
	 * token and referer as parameters
	 * 
	 * @param folderName Service folder name
	 * @param serviceName Service name
	 * @param token Token used for authentication
	 * @param referer Referer used for authentication
	 * @throws AdminException
	 */
	public Geoprocessor(String folderName, String serviceName, String token, String referer) throws AdminException {
		
		this(folderName, serviceName);
		this.token = token;
		this.referer = referer;	

	}

	/**
	 * This method calls GPServer.submitJob method.
	 * @param toolName Tool name
	 * @param parameters GP Input parameters as Key value pairs
	 * @return result of GP submitJob method. 
	 * @throws AdminException
	 */
	public JSONObject submitJob(String toolName, Map<String, String> parameters) throws AdminException{
		try {
			String submitJobUrl = baseUrl + "" + toolName + labels[0];
			submitJobUrl = submitJobUrl.replace(" ", labels[4]);

			String[] tokenAndReferer = resolveTokenAndReferer();
			Map<String, String> props = new HashMap<String, String>(parameters);
			props.put(labels[2], tokenAndReferer[0]);
			props.put( "",  labels[1]);

			Map<String, String> httpRequestProperties = new HashMap<String, String>();
			httpRequestProperties.put(labels[3], tokenAndReferer[1]);
			return HttpUtil.postPropsToURL(submitJobUrl, props, httpRequestProperties);

		} catch (Exception  ex) {
			throw new AdminException ( ex);
		}

	}

	/**
	 * This method calls checkStatus method.
	 * @param toolName Tool name
	 * @param jobID Id of the submitted job
	 * @return status of the job. 
	 * @throws AdminException
	 */
	public JSONObject checkStatus(String toolName, String jobID) throws AdminException{
		try {
			String checkStatusUrl = baseUrl + "" + toolName + labels[29] + jobID;
			checkStatusUrl = checkStatusUrl.replace(" ", labels[33]);

			String[] tokenAndReferer= resolveTokenAndReferer();
			Map<String, String> props = new HashMap<String, String>();
			props.put(labels[32], tokenAndReferer[0]);
			props.put( "",  labels[31]);

			Map<String, String> httpRequestProperties = new HashMap<String, String>();
			httpRequestProperties.put(labels[30], tokenAndReferer[1]);
			return HttpUtil.postPropsToURL(checkStatusUrl, props, httpRequestProperties);

		} catch (Exception  ex) {
			throw new AdminException ( ex);
		}
	}


	/**
	 * This method calls getResult method.
	 * @param outParamName Name of the output parameter
	 * @param toolName Tool name
	 * @param jobID Id of the submitted job
	 * @return value of the output parameter. 
	 * @throws AdminException
	 */
	public JSONObject getResult(String outParamName, String toolName, String jobID) throws AdminException{
		try {
			String completeUrl = baseUrl + "" + toolName + labels[22] + jobID;
			completeUrl = completeUrl.replace(" ", labels[24]);
			JSONObject json;
			String[] tokenAndReferer = resolveTokenAndReferer();
			Map<String, String> props = new HashMap<String, String>();
			props.put(labels[26], tokenAndReferer[0]);
			props.put( "",  labels[27]);

			Map<String, String> httpRequestProperties = new HashMap<String, String>();
			httpRequestProperties.put(labels[25], tokenAndReferer[1]);

			json = HttpUtil.postPropsToURL(completeUrl, props, httpRequestProperties);
			String status = json.getString(labels[21]);
			
			try { 
				  if ( !status.equalsIgnoreCase(labels[19]))
					  throw new Exception(labels[20]); 
			   }
			    catch (Exception  ex){	  
			      throw ex; 
			    }
			
			String resuId = json.getJSONObject(labels[23]).getJSONObject(outParamName).getString(labels[28]); 
			
			return HttpUtil.postPropsToURL( completeUrl +  "" + resuId, props, httpRequestProperties);
		} catch (Exception  ex) {
			throw new AdminException ( ex);
		}
	}

	/**
	 * This method fetches the content of the given URL.
	 * @param url URL to fetch
	 * @return content of the URL as string. 
	 * @throws AdminException
	 */
	public String fetchUrl(String url) throws AdminException{
		try {
			String[] tokenAndReferer = resolveTokenAndReferer() ;
			Map<String, String> props = new HashMap<String, String>();
			props.put( labels[5], tokenAndReferer[0]);
			props.put( "",  labels[6]);

			Map<String, String> httpRequestProperties = new HashMap<String, String>();
			httpRequestProperties.put(labels[7], tokenAndReferer[1]);

			InputStream inStream = HttpUtil.getFromURL(url, props, null, null, httpRequestProperties);
			return StreamUtil.readStringFromStream(inStream);

		} catch (Exception  ex) {
			throw new AdminException ( ex);
		}
	}

	/**
	 * This method calls GPServer.execute method.
	 * @param toolName Tool name
	 * @param parameters GP Input parameters as Key value pairs
	 * @return result of GP execute method. 
	 * @throws AdminException
	 */
	public JSONObject execute(String toolName, Map<String, String> parameters) throws AdminException{
		try {
			String completeUrl = baseUrl + "" + toolName + labels[8];
			completeUrl = completeUrl.replace(" ", labels[11]);
			String[] tokenAndReferer = resolveTokenAndReferer();
			Map<String, String> props = new HashMap<String, String>(parameters);
			props.put(labels[12], tokenAndReferer[0]);
			props.put( "",  labels[10]);

			Map<String, String> httpRequestProperties = new HashMap<String, String>();
			httpRequestProperties.put(labels[9], tokenAndReferer[1]);

			return HttpUtil.postPropsToURL(completeUrl, props, httpRequestProperties);
		} catch (Exception ex) {
			throw new AdminException ( ex);
		}
	}
	/**
	 * Sets the config store so this can generate valid token
	 * @param configStore , if null the default config store is used for token generation
	 */
	public void setConfigStore(ConfigStore configStore){
		this.configStore = configStore;		
	}
	
	/**
	 * Uses the given token and referer if both are set, else generates an admin token 
	 * and uses the default ADMIN referer
	 * @return token at index 0 and referer at index 1
	 * @throws Exception
	 */
	private String[] resolveTokenAndReferer() throws Exception{
		String[] tokenAndReferer=new String[2];

		//if token is already set just use it.
		if(token!=null && referer!=null){
			tokenAndReferer[0] = token;
			tokenAndReferer[1] = referer;
			return tokenAndReferer;
		}

		if(configStore==null) //use the default config store
			tokenAndReferer[0] = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
		else
			tokenAndReferer[0] = AdminTokenUtil.generateAdminToken(configStore); //use the given configStore

		tokenAndReferer[1] = AdminTokenUtil.ADMIN_REFERER;
		return tokenAndReferer;
	}


}
