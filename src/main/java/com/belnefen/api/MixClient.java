/*
 * Calls the mix service and returns model objects. Each method builds a path template, its path
 * arguments and a parameter map, then sends them through the shared transport. ResponseParser
 * turns the JSON reply into a MixResponse, and the method picks out the field it needs. Every
 * failure is rethrown as ApiException with the message kept. The playback calls take a play token,
 * such as the one fetchPlayToken fetches once and caches.
 */
package com.belnefen.api;

import android.net.Uri;

import com.belnefen.api.model.Mix;
import com.belnefen.api.model.MixResponse;
import com.belnefen.api.model.ParamKeys;
import com.belnefen.api.model.PlaybackSet;
import com.belnefen.api.model.Track;
import com.belnefen.api.parse.ResponseParser;
import com.belnefen.api.request.MixQuery;
import com.belnefen.api.request.PageParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MixClient
{
  private String userToken;
  /**
   * Set by the first successful fetchPlayToken call and returned by later calls without a request.
   */
  private String playToken;
  public final HttpTransport transport = new HttpTransport();
  
  /**
   * Returns a new map that holds user_token only when one is set and is otherwise empty, so
   * callers can add their own keys to it.
   */
  public final Map getRequestParams()
  {
    HashMap params = new HashMap();
    if (this.userToken != null) {
      params.put(ParamKeys.userToken, this.userToken);
    }
    return params;
  }
  
  /**
   * Example: filter "all" with sort "popular" gives the set key "all:popular" and the path
   * mix_sets/all:popular. Filter "tags" with value "jazz" gives "tags:jazz". The request also
   * sends page and per_page, which default to 1 and 20.
   */
  public final MixResponse loadMixSets(MixQuery query, PageParams pageParams)
    throws ApiException
  {
    try
    {
      // The "all" filter is combined with the sort order, any other filter with its value
      StringBuilder keyBuilder = new StringBuilder();
      if (query.filter.equals("all"))
      {
        keyBuilder.append(query.filter);
        keyBuilder.append(":");
        keyBuilder.append(query.sort);
      }
      else
      {
        keyBuilder.append(query.filter);
        keyBuilder.append(":");
        keyBuilder.append(query.value);
      }
      String setKey = keyBuilder.toString();
      Object[] pathArgs = new Object[] { setKey };
      HashMap params = new HashMap();
      if (this.userToken != null) {
        params.put(ParamKeys.userToken, this.userToken);
      }
      params.put(ParamKeys.page, pageParams.page);
      params.put(ParamKeys.perPage, pageParams.perPage);
      return ResponseParser.parseResponse(this.transport.request("mix_sets/%s", pathArgs, params));
    }
    catch (Exception e)
    {
      // Any failure, including an ApiException thrown inside the try, is rewrapped with the same
      // message and the original's cause, so a message check such as isEndOfTracks still works on
      // the rethrown error.
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final Mix loadMix(long mixId)
    throws ApiException
  {
    try
    {
      Object[] pathArgs = new Object[1];
      pathArgs[0] = "" + mixId;
      MixResponse response = ResponseParser.parseResponse(
        this.transport.request("mixes/%s", pathArgs, getRequestParams()));
      // mixes comes from either a "mix" object or a "mixes" array, and only the first entry is
      // returned. A reply with neither key leaves mixes null, so the size call fails and that also
      // ends as an ApiException.
      if (response.mixes.size() > 0) {
        return (Mix)response.mixes.get(0);
      }
      throw new ApiException("Not Found");
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final String fetchPlayToken()
    throws ApiException
  {
    // A failed call leaves the token null, so the next call tries again.
    if (this.playToken == null) {
      try
      {
        Map params = getRequestParams();
        JSONObject json = this.transport.request("GET", "sets/new", new Object[0], params);
        // play_token is not a key the parser models, so it stays a raw attribute on the response.
        this.playToken = ((String)ResponseParser.parseResponse(json).getAttribute("play_token"));
      }
      catch (Exception e)
      {
        throw new ApiException(e.getMessage(), e.getCause());
      }
    }
    return this.playToken;
  }
  
  public final Track startPlaying(String playToken, long mixId)
    throws ApiException
  {
    try
    {
      Map params = getRequestParams();
      params.put("mix_id", mixId);
      return ResponseParser.parseResponse(
        this.transport.request("sets/%s/play", new Object[] { playToken }, params)).set.track;
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final Track nextTrack(String playToken, long mixId)
    throws ApiException
  {
    try
    {
      Map params = getRequestParams();
      params.put("mix_id", mixId);
      PlaybackSet set = ResponseParser.parseResponse(
        this.transport.request("sets/%s/next", new Object[] { playToken }, params)).set;
      // at_end must be in the set as a boolean. When it is true, the end-of-tracks error is
      // thrown, and the catch keeps its message when it rewraps it.
      if (((Boolean)set.getAttribute("at_end")).booleanValue()) {
        throw new ApiException("end_of_tracks");
      }
      return set.track;
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final Mix nextMix(String playToken, long mixId, String smartId)
    throws ApiException
  {
    try
    {
      Map params = getRequestParams();
      params.put("mix_id", mixId);
      params.put("smart_id", smartId);
      return ResponseParser.parseResponse(
        this.transport.request("sets/%s/next_mix", new Object[] { playToken }, params)).nextMix;
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final List loadTags(String pathArg, String searchQuery)
    throws ApiException
  {
    try
    {
      Map params = getRequestParams();
      params.put(ParamKeys.query, searchQuery);
      return ResponseParser.parseResponse(
        this.transport.request("tags", new Object[] { pathArg }, params)).tags;
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final List loadTracksPlayed(String playToken, long mixId)
    throws ApiException
  {
    try
    {
      Map params = getRequestParams();
      params.put("mix_id", mixId);
      MixResponse response = ResponseParser.parseResponse(
        this.transport.request("sets/%s/tracks_played", new Object[] { playToken }, params));
      // Only a reply without a tracks key gives null here. A tracks value that is not an array is
      // parsed into an empty list, which is returned instead of failing.
      if (response.tracks == null) {
        throw new ApiException("Not Found");
      }
      return response.tracks;
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
  
  public final JSONObject fetchJson(String method, String url)
    throws ApiException
  {
    try
    {
      // Requests the absolute URL without user_token or any other parameters and returns the JSON
      // unparsed.
      return HttpTransport.request(method, Uri.parse(url));
    }
    catch (Exception e)
    {
      throw new ApiException(e.getMessage(), e.getCause());
    }
  }
}
