/*
 * A played track read from raw attributes. Unlike Mix, its getters return -1 or an empty string
 * instead of throwing when a key is missing or holds another type. Artwork is attached separately.
 */
package com.belnefen.api.model;

import android.graphics.Bitmap;

public final class Track
  extends AttributeMap
{
  public Artwork artwork;
  
  /**
   * Parses the string form, so a numeric id and a string id both work: 42 or "42" gives 42, and
   * "abc" gives -1.
   */
  public final long getId()
  {
    if (getAttribute("id") != null) {
      try
      {
        return Long.parseLong("" + getAttribute("id"));
      }
      catch (Exception ignored) {}
    }
    return -1L;
  }
  
  public final String getName()
  {
    if (getAttribute("name") != null) {
      try
      {
        return (String)getAttribute("name");
      }
      catch (Exception ignored) {}
    }
    return "";
  }
  
  public final String getPerformer()
  {
    if (getAttribute("performer") != null) {
      try
      {
        return (String)getAttribute("performer");
      }
      catch (Exception ignored) {}
    }
    return "";
  }
  
  public final String getReleaseName()
  {
    if (getAttribute("release_name") != null) {
      try
      {
        return (String)getAttribute("release_name");
      }
      catch (Exception ignored) {}
    }
    return "";
  }
  
  public final String getUrl()
  {
    if (getAttribute("url") != null) {
      try
      {
        return (String)getAttribute("url");
      }
      catch (Exception ignored) {}
    }
    return "";
  }
  
  /**
   * Each call replaces any previous artwork with a new object.
   */
  public final void setArtwork(String url, Bitmap image, String source)
  {
    if (this.artwork != null) {
      this.artwork = null;
    }
    this.artwork = new Artwork(url, image, source);
  }
}
