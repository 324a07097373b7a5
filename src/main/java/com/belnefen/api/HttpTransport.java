/*
 * Turns a path format, path arguments and query parameters into a URL under the configured base.
 * It opens an HttpURLConnection with the given method and reads the whole body into memory before
 * parsing it as one JSONObject. The GET and POST helpers pass through the four-argument request to
 * the static one, which owns the connection.
 */
package com.belnefen.api;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls of the mix web API. Paths are relative to the base address in the system property
 * "xtz.api.base" (default http://127.0.0.1:8080/); each path argument is URL-encoded and the params
 * go in the query string. The whole response body is parsed as one JSON object, and any status
 * outside 2xx throws. Calls block, so they must not run on the main thread.
 */
public final class HttpTransport
{
  /**
   * Read once, when the instance is created.
   */
  private final String baseUrl = System.getProperty("xtz.api.base", "http://127.0.0.1:8080/");
  
  public final JSONObject request(String pathFormat, Object[] pathArgs, Map params)
    throws IOException, JSONException
  {
    return request("GET", pathFormat, pathArgs, params);
  }
  
  public final JSONObject post(String pathFormat, Object[] pathArgs, Map params)
    throws IOException, JSONException
  {
    return request("POST", pathFormat, pathArgs, params);
  }
  
  /**
   * Arguments the format does not use are ignored, so "tags" with one argument is just "tags".
   */
  public final JSONObject request(String method, String pathFormat, Object[] pathArgs, Map params)
    throws IOException, JSONException
  {
    // Each argument is encoded on its own: "mixes/%s/next" with "a b/c" gives
    // "mixes/a%20b%2Fc/next", so a slash in an argument adds no path segment.
    Object[] encodedArgs = new Object[pathArgs.length];
    for (int i = 0; i < pathArgs.length; i++) {
      encodedArgs[i] = Uri.encode(String.valueOf(pathArgs[i]));
    }
    Uri.Builder builder = Uri.parse(this.baseUrl + String.format(pathFormat, encodedArgs)).buildUpon();
    // Keys and values go through String.valueOf, so a null value is sent as the text "null".
    for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
      Map.Entry param = (Map.Entry)it.next();
      builder.appendQueryParameter(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
    }
    return request(method, builder.build());
  }
  
  public static JSONObject request(String method, Uri url)
    throws IOException, JSONException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
    try
    {
      connection.setRequestMethod(method);
      int status = connection.getResponseCode();
      // getResponseCode gives -1 when no valid HTTP response arrives, which also lands outside 2xx
      // and throws.
      if (status < 200 || status > 299) {
        throw new IOException("HTTP " + status + " from " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // The body is gathered completely before parsing, and an empty body fails in the JSONObject
      // constructor.
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1;) {
        body.write(buffer, 0, n);
      }
      return new JSONObject(body.toString("UTF-8"));
    }
    finally
    {
      // Runs on success and on every exception, so the connection is always disconnected.
      connection.disconnect();
    }
  }
}
