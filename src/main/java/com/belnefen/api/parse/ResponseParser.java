/*
 * Turns a decoded JSON reply into the model classes by walking each object's keys. Known keys
 * become typed fields built by the matching parse method, and any other key is copied as a raw
 * value into the object's attribute map. parseResponse handles the top level and hands nested
 * users, mixes, covers, sets and tracks to the per-model parsers. A known key holding the wrong
 * JSON type makes the org.json getter throw JSONException, which reaches the caller. The tracks
 * key is the exception and is handled leniently.
 */
package com.belnefen.api.parse;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.MixResponse;
import com.belnefen.api.model.ParamKeys;
import com.belnefen.api.model.PlaybackSet;
import com.belnefen.api.model.Review;
import com.belnefen.api.model.Tag;
import com.belnefen.api.model.Track;
import com.belnefen.api.model.User;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser
{
  /**
   * A key absent from the reply leaves its field null, so an empty JSON object gives an all-null
   * response with no attributes.
   */
  public static MixResponse parseResponse(JSONObject json)
    throws JSONException
  {
    MixResponse response = new MixResponse();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.equals("mixes"))
      {
        ArrayList mixes = new ArrayList();
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          mixes.add(parseMix(array.getJSONObject(i)));
        }
        response.mixes = mixes;
      }
      else if (key.equals("smart_id"))
      {
        // Cast directly, so smart_id must be a JSON string.
        response.smartId = ((String)json.get(key));
      }
      else if (key.equals("mix"))
      {
        // Both this branch and "mixes" assign a new list. If a reply has both keys, whichever is
        // visited last wins, because key order is not fixed.
        ArrayList mixes = new ArrayList();
        mixes.add(parseMix(json.getJSONObject(key)));
        response.mixes = mixes;
      }
      else if (key.equals("reviews"))
      {
        ArrayList reviews = new ArrayList();
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          reviews.add(parseReview(array.getJSONObject(i)));
        }
        response.reviews = reviews;
      }
      else if ((!key.equals("user")) && (!key.equals("current_user")))
      {
        // ParamKeys.tracks is declared as Object but holds "tracks", so String.equals matches it
        // as usual.
        if (key.equals(ParamKeys.tracks))
        {
          ArrayList tracks = new ArrayList();
          // A value that is not an array leaves the track list empty
          JSONArray array = null;
          try
          {
            array = json.getJSONArray(key);
          }
          catch (JSONException ignored) {}
          if (array != null) {
            for (int i = 0; i < array.length(); i++) {
              tracks.add(parseTrack(array.getJSONObject(i)));
            }
          }
          response.tracks = tracks;
        }
        else if (key.equals("set"))
        {
          response.set = parseSet(json.getJSONObject(key));
        }
        else if (key.equals("next_mix"))
        {
          response.nextMix = parseMix(json.getJSONObject(key));
        }
        else if (key.equals("tags"))
        {
          ArrayList tags = new ArrayList();
          JSONArray array = json.getJSONArray(key);
          for (int i = 0; i < array.length(); i++) {
            tags.add(parseTag(array.getJSONObject(i)));
          }
          response.tags = tags;
        }
        else
        {
          // Unmodelled keys such as play_token keep the value org.json returns: a string, boxed
          // number, boolean, nested JSONObject or JSONArray, or JSONObject.NULL.
          response.setAttribute(key, json.get(key));
        }
      }
      else
      {
        // Both "user" and "current_user" fill the one user field; if both appear, the one visited
        // last wins.
        response.user = parseUser(json.getJSONObject(key));
      }
    }
    return response;
  }
  
  /**
   * Only user and cover_urls become typed fields; id, name, duration, nsfw and every other key
   * stay raw for Mix's getters.
   */
  private static Mix parseMix(JSONObject json)
    throws JSONException
  {
    Mix mix = new Mix();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.equals("user")) {
        mix.user = parseUser(json.getJSONObject(key));
      } else if (key.equals("cover_urls")) {
        mix.covers = parseImageUrls(json.getJSONObject(key));
      } else {
        mix.setAttribute(key, json.get(key));
      }
    }
    return mix;
  }
  
  private static Tag parseTag(JSONObject json)
    throws JSONException
  {
    Tag tag = new Tag();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      tag.setAttribute(key, json.get(key));
    }
    return tag;
  }
  
  /**
   * avatar_urls and a nested mixes array become typed fields, and everything else stays a raw
   * attribute.
   */
  private static User parseUser(JSONObject json)
    throws JSONException
  {
    User user = new User();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.equals("avatar_urls"))
      {
        user.avatar = parseImageUrls(json.getJSONObject(key));
      }
      else if (key.equals("mixes"))
      {
        ArrayList mixes = new ArrayList();
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
          mixes.add(parseMix(array.getJSONObject(i)));
        }
        user.mixes = mixes;
      }
      else
      {
        user.setAttribute(key, json.get(key));
      }
    }
    return user;
  }
  
  private static ImageUrls parseImageUrls(JSONObject json)
    throws JSONException
  {
    ImageUrls imageUrls = new ImageUrls();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      imageUrls.setAttribute(key, json.get(key));
    }
    return imageUrls;
  }
  
  /**
   * Only the track key is parsed, so at_end and the other set keys stay raw attributes, which
   * nextTrack reads.
   */
  private static PlaybackSet parseSet(JSONObject json)
    throws JSONException
  {
    PlaybackSet set = new PlaybackSet();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.equals("track")) {
        set.track = parseTrack(json.getJSONObject(key));
      } else {
        set.setAttribute(key, json.get(key));
      }
    }
    return set;
  }
  
  /**
   * Copies every key flat as a raw value for Track's getters to read.
   */
  private static Track parseTrack(JSONObject json)
    throws JSONException
  {
    Track track = new Track();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      track.setAttribute(key, json.get(key));
    }
    return track;
  }
  
  /**
   * Keeps only the mix key and drops every other review field, so the review's attribute map stays
   * empty.
   */
  private static Review parseReview(JSONObject json)
    throws JSONException
  {
    Review review = new Review();
    Iterator keys = json.keys();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.equals("mix")) {
        review.mix = parseMix(json.getJSONObject(key));
      }
    }
    return review;
  }
}
