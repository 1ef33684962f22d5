/*
 * Holds one system event record (published date, title, description, link and author) and turns
 * single events or arrays of them into JSON. toJSON(Event) writes each field under a key taken
 * from JSON_KEYS, and toJSON(Event[]) builds on it by wrapping the per-event objects in a
 * JSONArray stored under the remaining key of that table. JSON_KEYS is filled once, during class
 * initialization, by running each stored string through decode.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Date;

public class Event {
//=====================
// Constants
//=====================
	public static final String EVENT_MACHINE_CONFIG = "Machine Configured";
	public static final String EVENT_MACHINE_REG = "Machine Registered";
    public static final String EVENT_MACHINE_UNREG = "Machine Unregistered";
	public static final String EVENT_MACHINE_EDITED = "Machine Configuration Edited";
	public static final String EVENT_CLUSTER_CREATED = "Cluster Created";
	public static final String EVENT_CLUSTER_UPDATED = "Cluster Updated";
	public static final String EVENT_CLUSTER_STARTED = "Cluster Started";
	public static final String EVENT_CLUSTER_STOPPED = "Cluster Stopped";
	public static final String EVENT_CLUSTER_DELETED = "Cluster Deleted";
	public static final String EVENT_FOLDER_CREATED = "Folder Created";
	public static final String EVENT_FOLDER_DELETED = "Folder Deleted";
	public static final String EVENT_SERVICE_CREATED = "Service Created";
	public static final String EVENT_SERVICE_DELETED = "Service Deleted";
	public static final String EVENT_SERVICE_STARTED = "Service Started";
	public static final String EVENT_SERVICE_STOPPED = "Service Stopped";
	public static final String EVENT_SERVICE_EDITED = "Service Edited";
	public static final String EVENT_DIRECTORY_REG = "Directory Registered";
	public static final String EVENT_DIRECTORY_UNREG = "Directory Unregistered";
	public static final String EVENT_DATA_UPLOADED = "Data Item Uploaded";
	public static final String EVENT_DATA_DELETED = "Data Item Deleted";

//=====================
// string symbols
//=====================
    public static final String EVENTS = "events";
    public static final String EVENT = "event";
    public static final String PUBLISHED_DATE = "publishedDate";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String LINK = "link";
    public static final String AUTHOR = "author";
   
//=====================
// Instance variables
//=====================
	private Date publishedDate	= null;
	private String title 		= "";
	private String description	= "";
	private String link 		= "";
	private String author 		= "";

//=====================
// Properties
//=====================
    public Date getPublishedDate() {
        return publishedDate;
    }
    
    /**
     * Every setter stores the value exactly as passed, with no null check. Passing null leaves
     * that field null when toJSON reads it.
     */
    public void setPublishedDate(Date d) {
        publishedDate = d;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String t) {
        title = t;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String d) {
        description = d;
    }
    
    public String getLink() {
        return link;
    }
    
    public void setLink(String l) {
        link = l;
    }
    
    public String getAuthor() {
        return author;
    }
    
    public void setAuthor(String a) {
        author = a;
    }
    
//=====================
// string array
//=====================   
    private static final String[] JSON_KEYS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Decodes a string that is stored XOR-encoded in the class file
    private static String decode(String encoded) {
        // Works on a char array copy, so the input string is not changed. An empty input gives an
        // empty result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five fixed keys, chosen by its index mod 5. For
            // example, index 7 gives 7 % 5 = 2, so the key is 70, and index 5 reuses the key of
            // index 0. Applying the same pass twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded results share a single String instance.
        return new String(chars).intern();
    }

//=====================
// Methods
//=====================
   /**
    * Converts a single Event object to a JSONObject.
    * @param evt a single Event.
    * @return a JSONObject.
    */
   public static JSONObject toJSON(Event evt) {
       // Make sure all arguments are not null
       Args.checkForNull(evt);
       
       // Uses keys 1 through 5 for the fields and leaves index 0 for the array wrapper in
       // toJSON(Event[]).
       JSONObject evtObject = new JSONObject();
       // A null date is written as null instead of calling toString on it, which would throw. A
       // non-null date uses Date.toString, which formats in the JVM's default time zone.
       evtObject.put(JSON_KEYS[3], evt.getPublishedDate() == null ? null : evt.getPublishedDate().toString());
       evtObject.put(JSON_KEYS[1], evt.getAuthor());
       evtObject.put(JSON_KEYS[5], evt.getTitle());
       evtObject.put(JSON_KEYS[4], evt.getDescription());
       evtObject.put(JSON_KEYS[2], evt.getLink());
       return evtObject;
   }

   /**
    * Converts an array of Events to a JSONObject holding them in a JSON array.
    * @param evts a Event array.
    * @return a JSONObject.
    */
   public static JSONObject toJSON(Event[] evts) {
       // Make sure all arguments are not null
       Args.checkForNull(evts);
       
       // Every element goes through toJSON(Event), which runs Args.checkForNull, so a null element
       // fails the same way a null argument does. An empty array gives an object holding an empty
       // JSONArray.
       JSONObject jsonObject = new JSONObject();
       JSONArray evtArray = new JSONArray();
       for (Event evt : evts) {
           evtArray.put(toJSON(evt));
       }
       // The array is stored under key 0, which toJSON(Event) never uses, so the wrapper key
       // cannot clash with a field key.
       jsonObject.put(JSON_KEYS[0], evtArray);
       return jsonObject;
   }
   
}
