/*
 * Holds one lifecycle event for a service: who triggered it, when it happened (milliseconds since
 * the epoch, since getDate hands it to Date), and which ServiceLifeCycleType it was. toJSON and
 * fromJSONString convert a record to and from a JSONObject whose key names come from the jsonKeys
 * table, which is built once at class load. ServiceLifeCycleInfos calls both methods for each
 * entry it keeps. The type is written as its lowercase enum name and read back by upper-casing, so
 * "edited" maps to EDITED.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.backuprestore.BackupRestoreUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Date;

public class ServiceLifeCycleInfo
{
  private String user = null;
  private long timestamp = 0L;
  private ServiceLifeCycleType lifeCycleType = ServiceLifeCycleType.UNKNOWN;
  public static final String USER = "";
  public static final String TIMESTAMP = "";
  public static final String LIFECYCLETYPE = "";
  /**
   * Six key names filled by the static block; toJSON uses slots 0 to 2 and fromJSONString uses
   * slots 3 to 5.
   */
  private static final String[] jsonKeys;
  
  // Decodes the XOR-masked key strings into jsonKeys.
  static
  {
    String[] keys = new String[6];
    String[] target = keys;
    int index = 0;
    String encoded = "";
    int next = -1;
    // Each pass of this loop turns one string into one slot: stage -1 fills slot 0, then stages 0
    // to 4 fill slots 1 to 5. Only stage 4 assigns jsonKeys, so the field is set once, after all
    // six slots hold a value.
    decode: while (true)
    {
      int stage = next;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int remaining = length;
      char[] buffer = chars;
      int ready;
      if (length <= 1) {
        ready = 0;
      } else {
        ready = 1;
      }
      while (true)
      {
        if (ready == 0)
        {
          char[] work = buffer;
          int at = pos;
          while (at < work.length)
          {
            char ch = work[at];
            int mask;
            // The mask cycles with the character position modulo 5, so position 7 takes the case 2
            // mask and position 10 starts over at case 0.
            switch (pos % 5)
            {
              case 0:
                mask = 99;
                break;
              case 1:
                mask = 24;
                break;
              case 2:
                mask = 15;
                break;
              case 3:
                mask = 96;
                break;
              default:
                mask = 93;
                break;
            }
            work[at] = (char) (ch ^ mask);
            pos++;
            // For any non-empty input this break makes each trip through the XOR loop handle a
            // single character, and the outer loop repeats until pos reaches the length.
            if (remaining != 0) {
              break;
            }
            work = buffer;
            at = remaining;
          }
          ready = 1;
          continue;
        }
        if (remaining <= pos)
        {
          String decoded = new String(buffer).intern();
          switch (stage)
          {
            case 0:
              target[index] = decoded;
              target = keys;
              index = 2;
              encoded = "";
              next = 1;
              continue decode;
            case 1:
              target[index] = decoded;
              target = keys;
              index = 3;
              encoded = "";
              next = 2;
              continue decode;
            case 2:
              target[index] = decoded;
              target = keys;
              index = 4;
              encoded = "";
              next = 3;
              continue decode;
            case 3:
              target[index] = decoded;
              target = keys;
              index = 5;
              encoded = "";
              next = 4;
              continue decode;
            case 4:
              target[index] = decoded;
              jsonKeys = keys;
              break decode;
            default:
              target[index] = decoded;
              target = keys;
              index = 1;
              encoded = "";
              next = 0;
              continue decode;
          }
        }
        ready = 0;
      }
    }
  }
  
  public String getUser()
  {
    return this.user;
  }
  
  public void setUser(String u)
  {
    this.user = u;
  }
  
  public long getTimestamp()
  {
    return this.timestamp;
  }
  
  public String getDate()
  {
    // The Date constructor reads the timestamp as milliseconds since the epoch.
    return BackupRestoreUtil.getlocalizedDate(new Date(this.timestamp));
  }
  
  public void setTimestamp(long t)
  {
    this.timestamp = t;
  }
  
  public ServiceLifeCycleType getServiceLifeCycleType()
  {
    return this.lifeCycleType;
  }
  
  public void setServiceLifeCycleType(ServiceLifeCycleType t)
  {
    this.lifeCycleType = t;
  }
  
  /**
   * Writes user to slot 0, timestamp to slot 2 and the lowercase type name to slot 1 of jsonKeys.
   */
  public JSONObject toJSON()
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    JSONObject jsonObj = new JSONObject();
    jsonObj.put(jsonKeys[0], this.user);
    jsonObj.put(jsonKeys[2], this.timestamp);
    jsonObj.put(jsonKeys[1], this.lifeCycleType
      .name().toLowerCase());
    // When SiteManager.guardFlag is set, each call raises the shared
    // ServiceLifeCycleInfos.guardCounter by one, and that counter decides how far that class's
    // loops run.
    if (SiteManager.guardFlag)
    {
      counter++;
      ServiceLifeCycleInfos.guardCounter = counter;
    }
    return jsonObj;
  }
  
  /**
   * Returns null for null or empty text and for an object with no type value, so callers must
   * check the result. A type name that matches no constant makes Enum.valueOf throw
   * IllegalArgumentException.
   */
  public static ServiceLifeCycleInfo fromJSONString(String json)
  {
    if ((json == null) || (json.isEmpty())) {
      return null;
    }
    ServiceLifeCycleInfo ret = new ServiceLifeCycleInfo();
    JSONObject jsonObj = new JSONObject(json);
    // Reads from slots 3 to 5, which are separate entries from the ones toJSON writes. A round
    // trip therefore needs slot 4 to match slot 1, slot 5 to match slot 0, and slot 3 to match
    // slot 2.
    String type = jsonObj.optString(jsonKeys[4]);
    if (type.isEmpty()) {
      return null;
    }
    if (jsonObj != null)
    {
      // toUpperCase undoes the lowercasing done in toJSON, so "renamed" becomes RENAMED.
      ret.setServiceLifeCycleType(ServiceLifeCycleType.valueOf(type.toUpperCase()));
      ret.setUser(jsonObj.optString(jsonKeys[5]));
      ret.setTimestamp(jsonObj.optLong(jsonKeys[3]));
    }
    return ret;
  }
}
