/*
 * Keeps a service's lifecycle history as an insertion-ordered set of ServiceLifeCycleInfo records,
 * along with a lastModified timestamp. fromJSONString builds an instance by parsing each array
 * element through ServiceLifeCycleInfo.fromJSONString and passing the result to add, which keeps
 * one entry per type. toJSON writes the set back by calling each entry's toJSON. Two timestamps
 * are derived from the set: getLastModifiedTimeStamp, which is cached and only recomputed from the
 * entries while it is zero, and getLastEditedTimeStamp, the latest CREATED, EDITED or RENAMED
 * entry. The shared static guardCounter is read at the start of each loop.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.backuprestore.BackupRestoreUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceLifeCycleInfos implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";
  
  public static final String LIFECYCLE_INFOS = "lifecycleinfos";
  public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";
  /**
   * Four key names from the static block; toJSON writes slots 1 and 0 and fromJSONString reads
   * slots 2 and 3.
   */
  private static final String[] jsonKeys;
  
  /**
   * ServiceLifeCycleInfo does not override equals or hashCode, so the set compares entries by
   * identity. The one-entry-per-type rule is enforced by add, not by the set.
   */
  private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet();
  
  /**
   * Zero means not yet known, and getLastModifiedTimeStamp then computes it from the entries.
   */
  private long lastModified = 0L;
  
  // Control-flow guard; when non-zero the loops below stop after one pass.
  public static int guardCounter;
  
  // Decodes the XOR-masked key strings into jsonKeys.
  static
  {
    String[] keys = new String[4];
    String[] target = keys;
    int index = 0;
    String encoded = "";
    int next = -1;
    // Same chain as in ServiceLifeCycleInfo but with four slots: stage -1 fills slot 0, stages 0
    // to 2 fill slots 1 to 3, and stage 2 assigns jsonKeys.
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
            // Position p takes the mask for p modulo 5; these five masks differ from the ones in
            // ServiceLifeCycleInfo.
            switch (pos % 5)
            {
              case 0:
                mask = 41;
                break;
              case 1:
                mask = 92;
                break;
              case 2:
                mask = 122;
                break;
              case 3:
                mask = 126;
                break;
              default:
                mask = 112;
                break;
            }
            work[at] = (char) (ch ^ mask);
            pos++;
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
  
  public Set<ServiceLifeCycleInfo> getInfos()
  {
    return this.infos;
  }
  
  /**
   * Replaces the set wholesale. Nothing here limits it to one entry per type, and a non-zero
   * lastModified is not updated for the new entries.
   */
  public void setInfos(Set<ServiceLifeCycleInfo> i)
  {
    this.infos = i;
  }
  
  /**
   * Drops any existing entry of the same type and appends i, so the newest record for a type wins
   * and moves to the end of iteration order. A null argument changes nothing.
   */
  public void add(ServiceLifeCycleInfo i)
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    if (i != null)
    {
      if (this.infos.size() > 0) {
        for (ServiceLifeCycleInfo info : this.infos) {
          if ((info != null) && (info.getServiceLifeCycleType() == i.getServiceLifeCycleType()))
          {
            // Breaking right after remove stops the for-each from advancing a LinkedHashSet
            // iterator whose set has changed, which would throw ConcurrentModificationException.
            this.infos.remove(info);
            if (counter == 0) {
              break;
            }
          }
          if (counter != 0) {
            break;
          }
        }
      }
      this.infos.add(i);
      
      // lastModified only grows: adding an entry stamped 5 after one stamped 9 leaves it at 9.
      long ts = i.getTimestamp();
      if (ts > this.lastModified) {
        this.lastModified = ts;
      }
    }
  }
  
  /**
   * Returns the first entry of that type in iteration order, or null if there is none.
   */
  public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType type)
  {
    ServiceLifeCycleInfo ret = null;
    if (this.infos.size() > 0) {
      for (ServiceLifeCycleInfo info : this.infos) {
        if ((info != null) && (info.getServiceLifeCycleType() == type))
        {
          ret = info;
          break;
        }
      }
    }
    return ret;
  }
  
  /**
   * Scans only while the cached value is zero, then stores the maximum. With entries at 5 and 9 it
   * returns 9, and later calls skip the loop.
   */
  public long getLastModifiedTimeStamp()
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    if ((this.lastModified == 0L) && 
      (this.infos.size() > 0)) {
      for (ServiceLifeCycleInfo info : this.infos) {
        if (info != null)
        {
          long ts = info.getTimestamp();
          if (ts > this.lastModified) {
            this.lastModified = ts;
          }
        }
        if (counter != 0) {
          break;
        }
      }
    }
    return this.lastModified;
  }
  
  /**
   * Not cached; each call scans the set. The result is 0 when no CREATED, EDITED or RENAMED entry
   * exists.
   */
  public long getLastEditedTimeStamp()
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    long lastEdited = 0L;
    for (ServiceLifeCycleInfo info : this.infos) {
      if (info != null)
      {
        ServiceLifeCycleType type = info.getServiceLifeCycleType();
        if ((type.equals(ServiceLifeCycleType.CREATED)) || 
          (type.equals(ServiceLifeCycleType.EDITED)) || 
          (type.equals(ServiceLifeCycleType.RENAMED)))
        {
          long ts = info.getTimestamp();
          if (ts > lastEdited) {
            lastEdited = ts;
          }
        }
      }
      if (counter != 0) {
        break;
      }
    }
    return lastEdited;
  }
  
  public String getLastModifiedDate()
  {
    return BackupRestoreUtil.getlocalizedDate(new Date(getLastModifiedTimeStamp()));
  }
  
  /**
   * Emits the entries in set order under slot 1 and the last-modified stamp under slot 0. Calling
   * getLastModifiedTimeStamp here may fill the cached field as a side effect.
   */
  public JSONObject toJSON()
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    JSONObject jsonObj = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (ServiceLifeCycleInfo info : this.infos)
    {
      jsonArray.put(info.toJSON());
      if (counter != 0)
      {
        // With a non-zero guardCounter, only the first entry is written and SiteManager.guardFlag
        // is toggled. That flag in turn decides whether ServiceLifeCycleInfo.toJSON raises
        // guardCounter.
        SiteManager.guardFlag = !SiteManager.guardFlag;
        break;
      }
    }
    jsonObj.put(jsonKeys[1], jsonArray);
    
    jsonObj.put(jsonKeys[0], getLastModifiedTimeStamp());
    return jsonObj;
  }
  
  /**
   * Null or empty text yields an empty instance rather than null, unlike
   * ServiceLifeCycleInfo.fromJSONString.
   */
  public static ServiceLifeCycleInfos fromJSONString(String json)
  {
    int counter = ServiceLifeCycleInfos.guardCounter;
    ServiceLifeCycleInfos ret = new ServiceLifeCycleInfos();
    if ((json == null) || (json.isEmpty())) {
      return ret;
    }
    JSONObject jsonObj = new JSONObject(json);
    if (jsonObj != null)
    {
      // lastModified is set from JSON before the entries are added, so add only raises it when an
      // entry is newer than the stored value.
      ret.lastModified = jsonObj.optLong(jsonKeys[3]);
      JSONArray jsonArray = jsonObj.optJSONArray(jsonKeys[2]);
      if (jsonArray != null)
      {
        for (int i = 0; i < jsonArray.length(); i++)
        {
          JSONObject jsonInfo = jsonArray.optJSONObject(
            i);
          // Each element goes back to text and through the single-record parser. Elements that
          // parser rejects are skipped, and when two share a type, add lets the later one replace
          // the earlier.
          ServiceLifeCycleInfo info = ServiceLifeCycleInfo.fromJSONString(jsonInfo
            .toString());
          if (info != null) {
            ret.add(info);
          }
          if (counter != 0) {
            break;
          }
        }
      }
    }
    return ret;
  }
}
