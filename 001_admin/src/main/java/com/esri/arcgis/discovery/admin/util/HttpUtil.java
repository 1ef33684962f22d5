/*
 * Sends HTTP requests from the admin side to remote servers and turns their replies into JSON
 * objects, byte streams or download records. Each request method builds a fresh client through
 * getNewHttpClient and sets basic credentials for any scope when both user and pw are given. It
 * then adds a timeout parameter and header values, executes once, and shuts the client's
 * connection manager down in finally, so no connection is reused across calls. In these methods
 * I/O failures are rewrapped as an IOException that names only the target host; JSON replies can
 * then be checked with assertResponseSuccess, while the remaining helpers parse hosts, rewrite
 * admin URLs and copy servlet request parameters.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil
{
  private static TrustManager[] trustManagers;
  /**
   * Value passed as the per-request timeout parameter by each request method; isURLAlive sets
   * none.
   */
  public static final int CONNECTION_TIMEOUT = 5000;
  /**
   * Filled once by the static initializer and only read afterwards; methods index it by fixed
   * positions, so reordering the table changes which text each call uses.
   */
  private static final String[] STRINGS;
  
  static
  {
    // String constants are kept XOR-encoded and decoded once when the class is loaded.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Entries are converted in order, so STRINGS[i] always corresponds to encoded[i].
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }
  
  /**
   * Character i is XORed with one of five keys chosen by i % 5; for example, index 7 takes the
   * case-2 key. Since XOR is its own inverse, the same pass both encodes and decodes, and
   * interning makes equal results share one instance.
   */
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 123;
        break;
      case 1:
        key = 118;
        break;
      case 2:
        key = 62;
        break;
      case 3:
        key = 65;
        break;
      default:
        key = 48;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Sends a multipart POST in which each filesToPost entry becomes a file part read from the path
   * in its value, and each inParams entry becomes a UTF-8 text part. A non-null inParams map is
   * changed in place by the default entry below. BasicResponseHandler throws an
   * HttpResponseException, which is an IOException, for status 300 or above, so HTTP errors
   * surface as the host-only connection error.
   */
  public static JSONObject postFilesToURL(String url, Map<String, String> filesToPost, Map<String, String> inParams, String user, String pw)
    throws Exception
  {
    DefaultHttpClient client = null;
    try
    {
      if (inParams == null) {
        inParams = new HashMap();
      }
      // The default entry is added only when the caller has not set that key, so a caller's own
      // value wins.
      if (!inParams.containsKey("")) {
        inParams.put("", STRINGS[34]);
      }
      client = getNewHttpClient(url);
      // Credentials need both values; a user without a password, or the reverse, sends none.
      if ((user != null) && (pw != null)) {
        client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pw));
      }
      HttpPost postReq = new HttpPost(url);
      postReq.getParams().setParameter(STRINGS[32], new Integer(CONNECTION_TIMEOUT));
      MultipartEntity mpe = new MultipartEntity();
      if (filesToPost != null)
      {
        for (String nextKey : filesToPost.keySet())
        {
          String nextFileVal = filesToPost.get(nextKey);
          // The path is not checked here; the file is opened only when the entity is written
          // during execute, so a read failure there goes through the IOException handler below.
          FileBody fb = new FileBody(new File(nextFileVal));
          mpe.addPart(nextKey, fb);
        }
      }
      if (inParams != null)
      {
        for (String nextKey : inParams.keySet())
        {
          mpe.addPart(nextKey, new StringBody(inParams.get(nextKey), Consts.UTF_8));
        }
      }
      postReq.setEntity(mpe);
      
      postReq.setHeader(STRINGS[33], AdminTokenUtil.ADMIN_REFERER);
      postReq.setHeader(STRINGS[35], AdminTokenUtil.ADMIN_REFERER);
      
      BasicResponseHandler responseHandler = new BasicResponseHandler();
      String response = client.execute(postReq, responseHandler);
      // With BasicResponseHandler the body comes back as text, or null when the reply has no
      // entity; that null is reported as an unresponsive remote admin.
      if (response == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject jsonRespObj = new JSONObject(response);
      return jsonRespObj;
    }
    catch (IOException exc)
    {
      // The original exception is dropped; only the host, or null for a malformed url, reaches the
      // message.
      String host = getHost(url);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally
    {
      // Runs on success and on every exception, releasing the connections opened for this one
      // client.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
  }
  
  public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> isToPost, Map<String, String> inParams, String user, String pw)
    throws Exception
  {
    // Passes null headers, so the default header pair is applied.
    return postInputStreamToURL(url, isToPost, inParams, null, user, pw);
  }
  
  /**
   * Works like postFilesToURL, but each stream becomes a part whose file name is its map key, and
   * each stream is read when the entity is written during execute.
   */
  public static JSONObject postInputStreamToURL(String url, Map<String, InputStream> isToPost, Map<String, String> inParams, Map<String, String> headers, String user, String pw)
    throws Exception
  {
    DefaultHttpClient client = null;
    try
    {
      if (inParams == null) {
        inParams = new HashMap();
      }
      if (!inParams.containsKey("")) {
        inParams.put("", STRINGS[37]);
      }
      client = getNewHttpClient(url);
      if ((user != null) && (pw != null)) {
        client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pw));
      }
      HttpPost postReq = new HttpPost(url);
      postReq.getParams().setParameter(STRINGS[36], new Integer(CONNECTION_TIMEOUT));
      MultipartEntity mpe = new MultipartEntity();
      if (isToPost != null)
      {
        for (String nextKey : isToPost.keySet())
        {
          InputStream isVal = isToPost.get(nextKey);
          
          InputStreamBody fb = new InputStreamBody(isVal, nextKey);
          mpe.addPart(nextKey, fb);
        }
      }
      if (inParams != null)
      {
        for (String nextKey : inParams.keySet())
        {
          mpe.addPart(nextKey, new StringBody(inParams.get(nextKey), Consts.UTF_8));
        }
      }
      List<NameValuePair> parameters = new ArrayList();
      if (inParams != null)
      {
        for (String key : inParams.keySet())
        {
          parameters.add(new BasicNameValuePair(key, inParams.get(key)));
        }
      }
      postReq.setEntity(mpe);
      // A non-null headers map replaces the default pair entirely; an empty map therefore sends
      // neither default header.
      if (headers == null)
      {
        postReq.setHeader(STRINGS[39], AdminTokenUtil.ADMIN_REFERER);
        postReq.setHeader(STRINGS[38], AdminTokenUtil.ADMIN_REFERER);
      }
      else
      {
        for (String key : headers.keySet())
        {
          postReq.setHeader(key, headers.get(key));
        }
      }
      BasicResponseHandler responseHandler = new BasicResponseHandler();
      String response = client.execute(postReq, responseHandler);
      if (response == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject jsonRespObj = new JSONObject(response);
      return jsonRespObj;
    }
    catch (IOException exc)
    {
      String host = getHost(url);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally
    {
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
  }
  
  /**
   * Flattens props into form pairs and posts them through postToURL with default headers. A
   * non-null props map is changed in place, by the default entry and, for async jobs, by the job
   * id entry.
   */
  public static JSONObject postPropsToURL(String url, Map<String, String> props, String user, String pw)
    throws Exception
  {
    if (props == null) {
      props = new HashMap();
    }
    if (!props.containsKey("")) {
      props.put("", STRINGS[73]);
    }
    // Put unconditionally, so when AsyncJobsManager reports an async job its id overwrites any
    // caller value under that key.
    if (AsyncJobsManager.isJobAsync()) {
      props.put(STRINGS[72], AsyncJobsManager.getAsyncJobId());
    }
    List<NameValuePair> parameters = new ArrayList();
    if (props != null)
    {
      for (String key : props.keySet())
      {
        parameters.add(new BasicNameValuePair(key, props.get(key)));
      }
    }
    return postToURL(url, parameters, null, user, pw);
  }
  
  /**
   * Same as the other postPropsToURL, but sends the caller's headers and never sets credentials.
   */
  public static JSONObject postPropsToURL(String url, Map<String, String> props, Map<String, String> headers)
    throws Exception
  {
    if (props == null) {
      props = new HashMap();
    }
    if (!props.containsKey("")) {
      props.put("", STRINGS[41]);
    }
    if (AsyncJobsManager.isJobAsync()) {
      props.put(STRINGS[40], AsyncJobsManager.getAsyncJobId());
    }
    List<NameValuePair> parameters = new ArrayList();
    if (props != null)
    {
      for (String key : props.keySet())
      {
        parameters.add(new BasicNameValuePair(key, props.get(key)));
      }
    }
    return postToURL(url, parameters, headers, null, null);
  }
  
  /**
   * Each value list expands into one pair per value under the same key: {a=[x, y]} gives a=x and
   * a=y, while a null list adds nothing. Unlike postPropsToURL, no async job id is added.
   */
  public static JSONObject postMultValPropsToURL(String url, Map<String, List<String>> props, String user, String pw)
    throws Exception
  {
    List<NameValuePair> parameters = new ArrayList();
    if (props != null)
    {
      for (String key : props.keySet())
      {
        List<String> propVals = props.get(key);
        if (propVals != null) {
          for (String propVal : propVals) {
            parameters.add(new BasicNameValuePair(key, propVal));
          }
        }
      }
    }
    // Appended last and on every call, even if the caller already supplied that key, so the key
    // can then appear twice.
    parameters.add(new BasicNameValuePair("", STRINGS[74]));
    return postToURL(url, parameters, null, user, pw);
  }
  
  /**
   * Posts parameters as a URL-encoded form in the charset named by STRINGS[26] and parses the
   * reply as JSON. Caller headers are set first. The default pair is added only when the caller
   * set neither of the two checked header names, so supplying either one suppresses both defaults.
   */
  public static JSONObject postToURL(String url, List<NameValuePair> parameters, Map<String, String> headers, String user, String pw)
    throws Exception
  {
    DefaultHttpClient httpClient = null;
    try
    {
      httpClient = getNewHttpClient(url);
      if ((user != null) && (pw != null)) {
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pw));
      }
      HttpPost httpRequest = new HttpPost(url);
      httpRequest.getParams().setParameter(STRINGS[31], new Integer(CONNECTION_TIMEOUT));
      HttpEntity entity = new UrlEncodedFormEntity(parameters, STRINGS[26]);
      httpRequest.setEntity(entity);
      if (headers != null) {
        for (String key : headers.keySet())
        {
          httpRequest.setHeader(key, headers.get(key));
        }
      }
      if ((headers == null) || ((!headers.containsKey(STRINGS[28])) && (!headers.containsKey(STRINGS[27]))))
      {
        httpRequest.setHeader(STRINGS[30], AdminTokenUtil.ADMIN_REFERER);
        httpRequest.setHeader(STRINGS[29], AdminTokenUtil.ADMIN_REFERER);
      }
      BasicResponseHandler responseHandler = new BasicResponseHandler();
      String response = httpClient.execute(httpRequest, responseHandler);
      if (response == null) {
        throw new Exception(AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
      }
      JSONObject jsonRespObj = new JSONObject(response);
      return jsonRespObj;
    }
    catch (IOException exc)
    {
      // This printed stack trace is the only record of the cause, since the exception is replaced
      // below.
      exc.printStackTrace();
      String host = getHost(url);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally
    {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }
  
  public static InputStream getFromURL(String url, Map<String, String> props, String user, String pw)
    throws Exception
  {
    // Passes null headers, so the default header pair is applied.
    return getFromURL(url, props, user, pw, null);
  }
  
  /**
   * Issues a GET with props appended to url, then buffers the whole reply body in memory.
   * Buffering lets the caller read the returned stream after the finally block has shut the client
   * down. The status code is not checked, so an error reply comes back as ordinary content.
   */
  public static InputStream getFromURL(String url, Map<String, String> props, String user, String pw, Map<String, String> headers)
    throws Exception
  {
    DefaultHttpClient httpClient = null;
    try
    {
      if (props == null) {
        props = new HashMap();
      }
      if (!props.containsKey("")) {
        props.put("", STRINGS[55]);
      }
      String params = "";
      if (props != null)
      {
        for (String key : props.keySet())
        {
          
          // Keys and values are encoded separately by URLEncoder, so characters such as & or =
          // inside them are percent-encoded; for example, a=b becomes a%3Db.
          params = params + URLEncoder.encode(key, STRINGS[53]) + "";
          params = params + URLEncoder.encode(props.get(key), STRINGS[52]) + "";
        }
      }
      url = url + "" + params;
      
      httpClient = getNewHttpClient(url);
      if ((user != null) && (pw != null)) {
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pw));
      }
      HttpGet getReq = new HttpGet(url);
      getReq.getParams().setParameter(STRINGS[54], new Integer(CONNECTION_TIMEOUT));
      if (headers != null) {
        for (String key : headers.keySet())
        {
          getReq.setHeader(key, headers.get(key));
        }
      }
      // Same rule as postToURL: a caller header under either checked name suppresses both
      // defaults.
      if ((headers == null) || ((!headers.containsKey(STRINGS[50])) && (!headers.containsKey(STRINGS[51]))))
      {
        getReq.setHeader(STRINGS[57], AdminTokenUtil.ADMIN_REFERER);
        getReq.setHeader(STRINGS[56], AdminTokenUtil.ADMIN_REFERER);
      }
      HttpResponse resp = httpClient.execute(getReq);
      InputStream is = resp.getEntity().getContent();
      byte[] ba = StreamUtil.readBytesFromStream(is);
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ba);
      return bais;
    }
    catch (IOException exc)
    {
      String host = getHost(url);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally
    {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }
  
  /**
   * Downloads a reply into a DownloadFileResponse holding the body bytes, a stream over them,
   * their length and a file name taken from a response header. Unlike getFromURL, it adds no
   * default query entry and takes no header map, so it always sends the default pair.
   */
  public static DownloadFileResponse getDownloadFileResponseFromURL(String url, Map<String, String> props, String user, String pw)
    throws Exception
  {
    DefaultHttpClient httpClient = null;
    try
    {
      if (props == null) {
        props = new HashMap();
      }
      String params = "";
      if (props != null)
      {
        for (String key : props.keySet())
        {
          
          params = params + URLEncoder.encode(key, STRINGS[0]) + "";
          params = params + URLEncoder.encode(props.get(key), STRINGS[3]) + "";
        }
      }
      url = url + "" + params;
      
      httpClient = getNewHttpClient(url);
      if ((user != null) && (pw != null)) {
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pw));
      }
      HttpGet getReq = new HttpGet(url);
      getReq.getParams().setParameter(STRINGS[1], new Integer(CONNECTION_TIMEOUT));
      
      getReq.setHeader(STRINGS[4], AdminTokenUtil.ADMIN_REFERER);
      getReq.setHeader(STRINGS[5], AdminTokenUtil.ADMIN_REFERER);
      HttpResponse resp = httpClient.execute(getReq);
      
      // Stays empty when no header matches, the header value is null or the marker is not found.
      String filename = "";
      DownloadFileResponse dResp = new DownloadFileResponse();
      
      HttpEntity entity = resp.getEntity();
      Header[] headers = resp.getAllHeaders();
      // Only the first matching header is looked at.
      for (int index = 0; index < headers.length; index++) {
        if (headers[index].getName().equalsIgnoreCase(STRINGS[6]))
        {
          String hVal = headers[index].getValue();
          if (hVal == null) {
            break;
          }
          // The test is start > 0 rather than >= 0, so a marker at the very start of the value
          // also leaves filename empty. The name runs from 10 characters past the marker's start
          // up to, but not including, the last character; with start 5 in a 30-character value, it
          // is characters 15 to 28.
          int start = hVal.indexOf(STRINGS[2]);
          if (start > 0) {
            filename = hVal.substring(start + 10, hVal.length() - 1);
          }
          break;
        }
      }
      dResp.setFilename(filename);
      // The body is read fully; fileLength, the stream and data all describe this one array, so
      // the stream is not a separate copy.
      byte[] ba = IOUtils.toByteArray(entity.getContent());
      dResp.setFileLength(ba.length);
      ByteArrayInputStream bais = new ByteArrayInputStream(ba);
      dResp.setInstream(bais);
      dResp.setData(ba);
      return dResp;
    }
    catch (IOException exc)
    {
      String host = getHost(url);
      throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    }
    finally
    {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }
  
  /**
   * Holder for a downloaded body; the three-argument constructor leaves data null until setData is
   * called.
   */
  public static class DownloadFileResponse
  {
    byte[] data;
    int fileLength;
    String filename;
    InputStream instream;
    
    public DownloadFileResponse() {}
    
    public DownloadFileResponse(int fileLength, String filename, InputStream instream)
    {
      this.fileLength = fileLength;
      this.filename = filename;
      this.instream = instream;
    }
    
    public byte[] getData()
    {
      return this.data;
    }
    
    public void setData(byte[] data)
    {
      this.data = data;
    }
    
    public int getFileLength()
    {
      return this.fileLength;
    }
    
    public void setFileLength(int fileLength)
    {
      this.fileLength = fileLength;
    }
    
    public String getFilename()
    {
      return this.filename;
    }
    
    public void setFilename(String filename)
    {
      this.filename = filename;
    }
    
    public InputStream getInstream()
    {
      return this.instream;
    }
    
    public void setInstream(InputStream instream)
    {
      this.instream = instream;
    }
  }
  
  /**
   * Throws when a JSON reply reports failure and returns normally otherwise. Two status forms are
   * checked, with the first found taking precedence: a string field compared case-insensitively
   * with STRINGS[64], or a boolean field that must be true. Independently of both, a nested error
   * object triggers an HttpException carrying its numeric code and message, even after a status
   * check has passed.
   */
  public static void assertResponseSuccess(JSONObject jsonRespObj, String url)
    throws Exception
  {
    try
    {
      if (jsonRespObj.has(STRINGS[61]))
      {
        if (jsonRespObj.getString(STRINGS[60]).equalsIgnoreCase(STRINGS[64]))
        {
          StringBuilder errorMsg = new StringBuilder();
          errorMsg.append(STRINGS[70]);
          JSONArray respArray = jsonRespObj.optJSONArray(STRINGS[68]);
          if (respArray != null)
          {
            // When present, the array replaces the default text rather than being appended to it;
            // elements are joined with no separator, so [a, b] gives ab.
            errorMsg = new StringBuilder();
            for (int i = 0; i < respArray.length(); i++) {
              errorMsg.append(respArray.get(i));
            }
          }
          throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errorMsg).message());
        }
      }
      else if (jsonRespObj.has(STRINGS[65]))
      {
        boolean success = jsonRespObj.getBoolean(STRINGS[59]);
        if (!success)
        {
          StringBuilder errorMsg = new StringBuilder();
          errorMsg.append(STRINGS[58]);
          JSONArray respArray = jsonRespObj.optJSONArray(STRINGS[63]);
          if (respArray != null)
          {
            // Same replacement rule as the first branch: the array's elements, joined with no
            // separator, replace the default text.
            errorMsg = new StringBuilder();
            for (int i = 0; i < respArray.length(); i++) {
              errorMsg.append(respArray.get(i));
            }
          }
          throw new Exception(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, errorMsg).message());
        }
      }
      if (jsonRespObj.has(STRINGS[67]))
      {
        JSONObject error = jsonRespObj.getJSONObject(STRINGS[66]);
        int httpErrorCode = error.optInt(STRINGS[62]);
        String httpStatusMsg = error.optString(STRINGS[71]);
        if (httpStatusMsg == null) {
          httpStatusMsg = STRINGS[69];
        }
        throw new HttpException(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, httpStatusMsg).message(), httpErrorCode);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
  }
  
  /**
   * Returns true when a connection is made and a reply is received, and false on null or on any
   * exception. For the protocol named by STRINGS[25] it only opens a URLConnection; otherwise it
   * sends one GET through getNewHttpClient. The HTTP status is not inspected, so a 404 or 500
   * reply still counts as alive.
   */
  public static boolean isURLAlive(String url)
  {
    if (url == null) {
      return false;
    }
    HttpGet getReq = null;
    DefaultHttpClient httpClient = null;
    try
    {
      URL urlObj = new URL(url);
      String protocol = urlObj.getProtocol().toLowerCase();
      if (protocol.equals(STRINGS[25]))
      {
        URLConnection uc = urlObj.openConnection();
        uc.connect();
      }
      else
      {
        getReq = new HttpGet(url);
        httpClient = getNewHttpClient(url);
        HttpResponse resp = httpClient.execute(getReq);
        resp.getEntity();
      }
      return true;
    }
    catch (Exception e)
    {
      // getReq stays null on the URLConnection path or when the failure came before the GET was
      // built; otherwise the pending request is aborted before the client is shut down.
      if (getReq != null) {
        getReq.abort();
      }
      return false;
    }
    finally
    {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }
  
  /**
   * Returns the host part of url, or null for a null or malformed url; the request methods pass
   * this straight into error messages, so null can appear there.
   */
  public static String getHost(String url)
  {
    if (url == null) {
      return null;
    }
    try
    {
      URL urlObj = new URL(url);
      return urlObj.getHost();
    }
    catch (Exception exc)
    {
      return null;
    }
  }
  
  /**
   * The input is returned unchanged when it already starts with STRINGS[8]. Otherwise two
   * replacements run in order; String.replace rewrites every occurrence, not just the first, and
   * the second replacement sees the output of the first.
   */
  public static String getHttpsAdminUrl(String adminUrl)
  {
    if (adminUrl == null) {
      return null;
    }
    if (adminUrl.startsWith(STRINGS[8])) {
      return adminUrl;
    }
    adminUrl = adminUrl.replace(STRINGS[9], STRINGS[11]);
    adminUrl = adminUrl.replace(STRINGS[10], STRINGS[7]);
    
    return adminUrl;
  }
  
  /**
   * Mirror of getHttpsAdminUrl, with its own prefix check and replacement pairs from STRINGS; the
   * same all-occurrence, in-order replacement applies.
   */
  public static String getHttpAdminUrl(String adminUrl)
  {
    if (adminUrl == null) {
      return null;
    }
    if (adminUrl.startsWith(STRINGS[45])) {
      return adminUrl;
    }
    adminUrl = adminUrl.replace(STRINGS[47], STRINGS[48]);
    adminUrl = adminUrl.replace(STRINGS[46], STRINGS[49]);
    
    return adminUrl;
  }
  
  /**
   * The url is rewritten only when one of two prefix-and-substring tests holds, and the first test
   * wins; each branch chains two all-occurrence replacements. A url matching neither test is
   * returned unchanged.
   */
  public static String getAdminUrlComplement(String adminUrl)
  {
    if (adminUrl == null) {
      return null;
    }
    if ((adminUrl.startsWith(STRINGS[17])) && (adminUrl.contains(STRINGS[13]))) {
      return adminUrl.replace(STRINGS[20], STRINGS[14]).replace(STRINGS[18], STRINGS[22]);
    }
    if ((adminUrl.startsWith(STRINGS[24])) && (adminUrl.contains(STRINGS[19]))) {
      return adminUrl.replace(STRINGS[16], STRINGS[15]).replace(STRINGS[23], STRINGS[21]);
    }
    return adminUrl;
  }
  
  /**
   * Returns a plain client when the url's protocol equals STRINGS[43], ignoring case. For any
   * other protocol it builds a client on an SSL socket factory whose single registered scheme uses
   * the url's port. A malformed url throws from the URL constructor before any client is built.
   */
  public static DefaultHttpClient getNewHttpClient(String url)
    throws Exception
  {
    Args.checkForNull(url);
    URL urlObj = new URL(url);
    try
    {
      if (urlObj.getProtocol().equalsIgnoreCase(STRINGS[43])) {
        return new DefaultHttpClient();
      }
    }
    catch (Exception exc)
    {
      throw exc;
    }
    SSLContext sslContext = SSLContext.getInstance(STRINGS[44]);
    // Server certificates are checked against the platform's default trust store.
    sslContext.init(null, null, new SecureRandom());
    
    SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    
    int port = urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort();
    
    // This is the only scheme in the new registry, bound to the port computed above.
    Scheme scheme = new Scheme(STRINGS[42], port, sf);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(scheme);
    // ThreadSafeClientConnManager lets the client be shared across threads, although the callers
    // here use each client for one request.
    ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(schemeRegistry);
    DefaultHttpClient httpClient = new DefaultHttpClient(ccm);
    return httpClient;
  }
  
  /**
   * Copies each request parameter into a new map, keeping only the first value of a multi-valued
   * parameter, as getParameter returns it. The default entry is put last and overwrites any
   * parameter with the same name.
   */
  public static Map<String, String> getParameterMapFromRequest(HttpServletRequest request)
  {
    Map<String, String> parameters = new HashMap();
    Enumeration<String> attributeNames = request.getParameterNames();
    while (attributeNames.hasMoreElements())
    {
      String key = attributeNames.nextElement();
      String value = request.getParameter(key);
      parameters.put(key, value);
    }
    parameters.put("", STRINGS[12]);
    return parameters;
  }
  
}
