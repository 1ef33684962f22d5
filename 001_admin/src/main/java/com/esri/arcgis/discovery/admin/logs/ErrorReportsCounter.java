package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

/**
 * This class represents a server's error-report counter.
 */
public class ErrorReportsCounter {
	/**
	 * Tag for machines
	 */
	public static final String TAG_MACHINES = "";
	/**
	 * Tag for machine name
	 */
	public static final String TAG_MACHINE_NAME = "";
	/**
	 * Tag for report count
	 */
	public static final String TAG_REPORT_COUNT = "";
	/**
	 * Tag for messages
	 */
	public static final String TAG_MESSAGES = "";
	private String messages = null;
	private String machineName = null;
	private long count = -1L;
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Decodes an entry of the string table.
	 */
	private static String decode(String s){
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++){
			int key;
			switch (i % 5){
				case 0: key = 10; break;
				case 1: key = 44; break;
				case 2: key = 70; break;
				case 3: key = 104; break;
				default: key = 5; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Constructs a ErrorReportsCounter with name of machine that the counter represents and 
	 * number of error-reports generated in that machine
	 * 
	 * @param machineName server machine name
	 * @param count report count
	 */
	public ErrorReportsCounter(String machineName, long count){
		this.machineName = machineName;
		this.count = count;
	}
	
	/**
	 * Constructs a ErrorReportsCounter with name of machine that the counter represents and 
	 * error messages generated in that machine
	 * 
	 * @param machineName server machine name
	 * @param messages error messages
	 */
	public ErrorReportsCounter(String machineName, String messages){
		this.machineName = machineName;
		this.messages = messages;
	}
	
	/**
	 * Constructs a ErrorReportsCounter using a JSON object holding the machine name,
	 * the report count and optionally the messages.
	 * 
	 * @param jsonObject a valid {@code JSONObject} instance
	 * @throws Exception throws if JSON parsing fails
	 */
	public ErrorReportsCounter(JSONObject jsonObject) throws Exception{
		Args.checkForNull(jsonObject);
		this.machineName = jsonObject.getString(strings[4]);
		this.count = jsonObject.getLong(strings[3]);
		this.messages = jsonObject.optString(strings[5], null);
	}
	
	/**
	 * Converts this object to a JSON object
	 * 
	 * @return a valid {@code JSONObject} instance
	 * @throws Exception in case of failure
	 */
	public JSONObject toJSON() throws Exception{
		JSONObject json = new JSONObject();
		json.put(strings[2], machineName);
		json.put(strings[0], count);
		if (this.count < 0){
			json.put(strings[1], messages);
		}
		return json;
	}
	
	/**
	 * Returns the error messages generated in the machine
	 * 
	 * @return the messages
	 */
	public String getMessages(){
		return this.messages;
	}
	
	/**
	 * Returns name of the machine from where the error-reports were generated
	 * 
	 * @return the name
	 */
	public String getMachineName(){
		return this.machineName;
	}

	/**
	 * Returns number of error-reports generated in the machine
	 * 
	 * @return the count
	 */
	public long getCount(){
		return this.count;
	}
	
	/**
	 * Sums up the number of error-reports generated in the list of 
	 * provided {@code ErrorReportsCounter} objects and returns sum
	 * 
	 * @param arrCounters list of {@code ErrorReportsCounter} objects
	 * @return total number of error-reports generated, or -1 if no counter has a count
	 */
	public static long getTotalCounter(List<ErrorReportsCounter> arrCounters) throws Exception{
		boolean earlyExit=LogManager.earlyExit;
		long total = -1;
		for (ErrorReportsCounter counter : arrCounters){
			long ct = counter.getCount();
			if (ct > -1){
				if (total == -1){
					total = 0;
				}
				
				total += ct;
			}
			if (earlyExit)break;
		}
		
		return total;
	}
	
	/**
	 * Generates a JSON object based on number of {@code ErrorReportsCounter} objects present in the list
	 * and returns it. If the list contains a single object, its JSON object is returned.
	 * If the list contains more than one object in it, then combines all results 
	 * together with the total count into a single JSON object.
	 * 
	 * @param arrCounters list of {@code ErrorReportsCounter} objects
	 * @return combined info as a JSON object, or {@code null} for an empty list
	 * @throws Exception in case of failure
	 */
	public static JSONObject combinedResult(List<ErrorReportsCounter> arrCounters) throws Exception{
		boolean earlyExit=LogManager.earlyExit;
		if (arrCounters.size() == 0){
			return null;
		}
		
		if (arrCounters.size() == 1){
			return arrCounters.get(0).toJSON();
		}
		
		JSONArray arrMachines = new JSONArray();
		for (ErrorReportsCounter report: arrCounters){
			arrMachines.put(report.toJSON());
			if (earlyExit)break;
		}
		
		JSONObject json = new JSONObject();
		json.put(strings[7], ErrorReportsCounter.getTotalCounter(arrCounters));
		json.put(strings[6], arrMachines);
		return json;
	}
}
