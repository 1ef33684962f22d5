package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Data stored by this class, which is not thread safe:
// * Status Cache
// ** jobId -> lastModified
// ** jobId -> status
// Note: timeouts are only based on when the status file was last modified.
public class GPJobsCleanerStatusCache
{
  private static final String[] STRINGS =
    new String[] {decode(""), decode(""), decode(""), decode("")};

// Constants
private static final String EMPTY = "";
public static final int INVALID = -1;

private final File serviceDir;
private final long directoryTimeout;
private final long serviceTimeout;
private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

// Status Cache
//  * jobId -> lastModified
//  * jobId -> status
private HashMap < String, StatusEntry > statusMap;
// Status cache file
private String statusFilePath;

// Inner class for holding StatusCache data.
private class StatusEntry
{
  public final long lastModified;
  public final int  status;

  public StatusEntry(long lastModified, int status)
  {
    this.lastModified = lastModified;
    this.status = status;
  }
}

// Decodes a string that is stored XOR-encoded in the class file
private static String decode(String encoded)
{
  char[] chars = encoded.toCharArray();
  for (int i = 0; i < chars.length; i++)
  {
    int key;
    switch (i % 5)
    {
      case 0:
        key = 39;
        break;
      case 1:
        key = 41;
        break;
      case 2:
        key = 35;
        break;
      case 3:
        key = 112;
        break;
      default:
        key = 47;
        break;
    }
    chars[i] = (char) (chars[i] ^ key);
  }
  return new String(chars).intern();
}

public GPJobsCleanerStatusCache(File serviceDir, long directoryTimeout, long serviceTimeout)
{
  this.serviceDir = serviceDir;
  this.directoryTimeout = directoryTimeout;
  this.serviceTimeout = serviceTimeout;

  try
  {
    // Setup the status cache file path
    statusFilePath = serviceDir.getAbsoluteFile() + File.separator + STRINGS[3];
    statusMap = new HashMap < String, StatusEntry > ();
    // If a status file exists, read it in
    if (new File(statusFilePath).exists())
    {
      // Read in the file
      String statusCache = FileUtil.readFileAsString(statusFilePath);
      // Break out the file into lines of status entry data
      String[] statusEntries = statusCache.split("\n");
      // Populate the status map
      for (String statusEntry : statusEntries)
      {
        try
        {
          String[] statusEntryData = statusEntry.split(EMPTY);
          // If the status entry data is correct, then store it
          if (statusEntryData.length == 3)
          {
            statusMap.put(statusEntryData[0],
              new StatusEntry(Long.parseLong(statusEntryData[1]), Integer.parseInt(statusEntryData[2])));
          }
        }
        catch (Exception e)
        {
          throw e;
        }
      }
    }
  }
  catch (Exception e)
  {
    try
    {
      if (statusMap == null)
      {
        statusMap = new HashMap < String, StatusEntry > ();
      }
    }
    catch (Exception e1)
    {
      throw e1;
    }
  }
}

// Store the status map to file
public void store()
{
  try
  {
    StringBuffer statusSB = new StringBuffer();
    // Iterate through the map
    for (Map.Entry < String, StatusEntry > statusEntry : statusMap.entrySet())
    {
      String jobName = statusEntry.getKey();
      StatusEntry statusData = statusEntry.getValue();
      statusSB.append(jobName).append(EMPTY).append(statusData.lastModified).append(EMPTY).append(statusData.status).
        append("\n");
    }
    FileUtil.writeStringToFile(statusFilePath, statusSB.toString(), true);
  }
  catch (Exception e)
  {
    logger.debug(STRINGS[2]);
    logger.debug(e);
  }
}

// Given a job, returns true if it has expired according to the status cache.
// Note: This does not delete the job directory, it simply returns true indicating
// that it should be deleted.
public boolean isJobExpired(String jobName)
{
  // Get the status entry for the given job
  StatusEntry entry = getEntry(jobName);

  long timeout = Long.MAX_VALUE;

  if ((entry.status <= 3) || (entry.status == 7) || (entry.status == 9))
  {
    // Then use the timeout for either the directory or the service depending
    // on which value is larger.
    if (serviceTimeout > directoryTimeout)
    {
      timeout = serviceTimeout;
    }
    else
    {
      timeout = directoryTimeout;
    }
    return entry.lastModified < (System.currentTimeMillis() - timeout);
  }
  else if ((entry.status == 4) || (entry.status == 5) || (entry.status == 6) || (entry.status == 8) ||
    (entry.status == 10))
  {
    // Then use the directory timeout
    timeout = directoryTimeout;
  }
  return entry.lastModified < (System.currentTimeMillis() - timeout);
}

public int getStatus(String jobName)
{
  StatusEntry entry = getEntry(jobName);
  return entry.status;
}

// Sets the job's status file to failed.
public void markFailed(String jobName)
{
  File statusFile = jobStatusFile(jobName);
  writeFailedStatus(statusFile);
}

public void remove(String jobName)
{
  statusMap.remove(jobName);
}

private StatusEntry getEntry(String jobName)
{
  StatusEntry entry = statusMap.get(jobName);
  if (entry == null || isStale(entry))
  {
    File statusFile = jobStatusFile(jobName);
    if (statusFile.exists())
    {
      entry = new StatusEntry(statusFile.lastModified(), readStatus(statusFile));
      statusMap.put(jobName, entry);
    }
    else
    {
      entry = new StatusEntry( /*lastModified*/ INVALID, /*status*/INVALID);
    }
  }
  return entry;
}

private boolean isStale(StatusEntry entry)
{
  return entry.lastModified < (System.currentTimeMillis() - directoryTimeout);
}

private File jobStatusFile(String jobName)
{
  return new File(serviceDir.getAbsolutePath() + File.separator + jobName + File.separator + STRINGS[0]);
}

private int readStatus(File statusFile)
{
  int status = 10;
  FileReader reader = null;
  try
  {
    if (statusFile.exists())
    {
      reader = new FileReader(statusFile);
      status = reader.read();
    }
  }
  catch (Exception e)
  {
    logger.debug(e.getLocalizedMessage());
  }
  finally
  {
    try
    {
      if (reader != null)
      {
        reader.close();
      }
    }
    catch (IOException e)
    {
      logger.debug(e.getMessage());
    }
  }
  return status;
}

private void writeFailedStatus(File statusFile)
{
  FileWriter writer = null;
  try
  {
    if (statusFile.exists())
    {
      writer = new FileWriter(statusFile);
      writer.write(5);
      writer.write(STRINGS[1]);
    }
  }
  catch (IOException e)
  {
    logger.debug(e.getLocalizedMessage());
  }
  finally
  {
    try
    {
      if (writer != null)
      {
        writer.close();
      }
    }
    catch (IOException e)
    {
      logger.debug(e.getLocalizedMessage());
    }
  }
}

}
