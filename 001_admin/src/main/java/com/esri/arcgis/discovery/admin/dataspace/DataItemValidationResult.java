/*
 * Records the outcome of validating one data item at one path (an item name, a path, a valid flag
 * and a message) and converts such records to and from JSON. fromJSON and convertFromJSON rebuild
 * records from a per-machine JSON object that holds an array of them. convertToJSON and
 * convertToJSON1 build that object, adding the machine name and an overall status chosen by
 * whether every record is valid. convertToString and toString turn failures into log-code
 * messages. Every JSON key and status value used here comes from the STRINGS table, which is
 * filled once when the class loads.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

public class DataItemValidationResult {

   /**
    * Stays null until putMessage or putIsValid sets it; putIsValid only fills it in while it is
    * still null.
    */
   private  String message=null;
   private  String dataItem= null;
   private  String dataPath= null;
   /**
    * Defaults to false, so a record counts as invalid until putIsValid(true) is called.
    */
   private  boolean valid= false;

   public static final String STATUS_SUCCEESS = "success";
   public static final String STATUS_ERROR = "error";

   public static final String STATE_SUCCEEDED = "SUCCEEDED";
   public static final String STATE_FAILED = "FAILED";

   public static final String TAG_MACHINE = "machine";
   public static final String TAG_MACHINES="machines";
   public static final String TAG_DATAITEMS = "dataItems";
   public static final String TAG_DATAITEM = "dataItem";
   public static final String TAG_PATH = "path";
   public static final String TAG_STATUS= "status";
   public static final String TAG_STATE= "validationState";
   public static final String TAG_MESSAGE= "message";

   // Strings are stored encoded and decoded once when the class is loaded.
   private static final String[] STRINGS;

   static {
       // The table is read by position, so entries must keep their order: toJSON reads 0 to 5,
       // convertFromJSON reads 6, putIsValid reads 7 to 9, convertToJSON reads 10 to 14 and
       // fromJSON reads 15 to 19.
       String[] encoded = {
           "", "", "", "", "", "", "", "", "", "",
           "", "", "", "", "", "", "", "", "", ""
       };
       STRINGS = new String[encoded.length];
       for (int i = 0; i < encoded.length; i++) {
           STRINGS[i] = decode(encoded[i]);
       }
   }

   // XORs each character with a repeating five-value key.
   private static String decode(String encoded) {
       char[] chars = encoded.toCharArray();
       for (int i = 0; i < chars.length; i++) {
           int key;
           // Position i uses key number i % 5, so the sixth character reuses the first key;
           // because XOR undoes itself, decoding a result again returns the input.
           switch (i % 5) {
               case 0:
                   key = 121;
                   break;
               case 1:
                   key = 29;
                   break;
               case 2:
                   key = 85;
                   break;
               case 3:
                   key = 91;
                   break;
               default:
                   key = 84;
                   break;
           }
           chars[i] = (char) (chars[i] ^ key);
       }
       return new String(chars).intern();
   }

   /**
    * Both values are stored as given, null included, and the record starts invalid with no
    * message; the body throws nothing, but callers must still handle the declared Exception.
    */
   public DataItemValidationResult(String dataItem, String dataPath)throws Exception{
           this.dataItem = dataItem;
           this.dataPath = dataPath;
   }


   public String getDataPath(){
        return this.dataPath;
   }

   public String getDataItem(){
        return this.dataItem;
   }

   public String getMessage(){
        return this.message;
   }

   public void putMessage(String message){
        this.message = message;
   }

   public boolean isValid(){
      return this.valid;
   }

   public void putIsValid(boolean valid){
        this.valid = valid;

        // Only a missing message is replaced, so a message set earlier through putMessage
        // survives; the default is a prefix plus one of two suffixes picked by the flag.
        if(this.message == null){
              this.message= STRINGS[7]+ (valid?STRINGS[8]:STRINGS[9]);
        }

   }

  public JSONObject toJSON(){

     JSONObject result= new JSONObject();
     result.put(STRINGS[5],this.dataItem);
     result.put(STRINGS[3], this.dataPath);
     // The flag is written as one of two table strings rather than as a JSON boolean.
     result.put(STRINGS[1], (this.valid ?STRINGS[0]: STRINGS[2]));
     result.put(STRINGS[4], this.message);

     return result;

   }

   public static DataItemValidationResult fromJSON(JSONObject json) throws Exception{
     Args.checkForNull(json);

     DataItemValidationResult dVal = new DataItemValidationResult(json.getString(STRINGS[16]),
                                                  json.getString(STRINGS[15]));
     // Any state other than the one table value, in any letter case, gives an invalid record;
     // putIsValid runs before the message is read, so its default is set first and then replaced
     // below when the JSON carries a non-empty message.
     if(json.getString(STRINGS[17]).equalsIgnoreCase(STRINGS[18]))
        dVal.putIsValid(true);
     else
       dVal.putIsValid(false);

     // optString lets the message be absent, and an empty value keeps the default message from
     // putIsValid.
     String message =json.optString(STRINGS[19]);
     if(!message.isEmpty())
        dVal.putMessage(message);

     return dVal;
  }

  public static List<DataItemValidationResult> convertFromJSON(JSONObject json) throws Exception{
     Args.checkForNull(json);
     List<DataItemValidationResult> result = new ArrayList<DataItemValidationResult>();

     // Elements are converted in array order, so the list keeps that order; if fromJSON throws for
     // any element, the exception propagates and no list is returned.
     JSONArray jArray= json.getJSONArray(STRINGS[6]);
     for(int i=0; i< jArray.length(); i++){
         result.add(DataItemValidationResult.fromJSON(jArray.getJSONObject(i)));
     }
     return result;
  }

  public static JSONObject convertToJSON(List<DataItemValidationResult> res, String machineName){

     // Starts true so an empty list reports the all-valid status; a single invalid record flips
     // it, while every record is still added to the array.
     boolean allValid = true;
     JSONArray jArray = new JSONArray();
     for(DataItemValidationResult item : res){
          jArray.put(item.toJSON());
          if(!item.isValid()){
             allValid=false;
          }
     }

     JSONObject result = new JSONObject();
     result.put(STRINGS[10], machineName);
     result.put(STRINGS[12], ( allValid ?
                                  STRINGS[13]
                                 : STRINGS[11]));
     result.put(STRINGS[14], jArray);

     return result;
  }

  public static String convertToString(List<DataItemValidationResult> res, String machineName){

       // Only invalid records are listed, one per line, so an empty or all-valid list returns the
       // empty string; for records A valid and B invalid, the text is B's toString plus a newline,
       // wrapped with the machine name into the validation-failed message.
       String result="";
       boolean allValid = true;
       for(DataItemValidationResult item : res){
           if(!item.isValid()){
              allValid=false;
              result+= item.toString()+"\n";
           }
       }

       if(!allValid)
             result =AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED
                                  .params(machineName,result).message();
      return result;
  }

  public static DataItemValidationResult convertFromJSON1(JSONObject json) throws Exception{
       Args.checkForNull(json);

       // Only the first record of the array is returned; an empty array makes res.get(0) throw
       // IndexOutOfBoundsException.
       List<DataItemValidationResult> res = convertFromJSON(json);
       return res.get(0);
  }

  public static JSONObject convertToJSON1(DataItemValidationResult res, String machineName){

       // Wrapping the single record in a list gives the output the same shape as convertToJSON,
       // with the overall status decided by that one record.
       List<DataItemValidationResult> r = new ArrayList<DataItemValidationResult>();
       r.add(res);
       return convertToJSON(r,machineName);
  }

   public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> res){
     List<DataItemValidationResult> resStr = new ArrayList<DataItemValidationResult>();
     // A null or empty input yields a new empty list, never null, and the returned list is always
     // separate from the input.
     if(res != null && res.size()>0){
        for (DataItemValidationResult result : res) {
            if (!result.isValid()) {
                resStr.add(result);
            }
        }
     }
     return resStr;
   }

   @Override
   public String toString(){

       String response=null;

       // Invalid records report item, path and message, while valid ones report only the item
       // name.
       if(!this.valid){
             response= AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(
                                                       this.dataItem,
                                                       this.dataPath,
                                                       this.message).message();

       }else{
            response =AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED
                                                       .params(this.dataItem)
                                                       .message();
       }
       return response;
   }

}
