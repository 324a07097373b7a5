/*
 * A mix parsed from JSON, with user and covers as typed fields and all other fields raw. Its
 * getters throw when an attribute is missing or has another type. getCover reads nsfw only when
 * hiding is requested.
 */
package com.belnefen.api.model;

public final class Mix
  extends AttributeMap
{
  public User user;
  public ImageUrls covers;
  
  public final ImageUrls getCover(boolean hideNsfw)
  {
    if ((hideNsfw) && (((Boolean)getAttribute("nsfw")).booleanValue())) {
      return null;
    }
    return this.covers;
  }
  
  public final int getDuration()
  {
    return ((Integer)getAttribute("duration")).intValue();
  }
  
  public final long getId()
  {
    return Long.parseLong("" + getAttribute("id"));
  }
  
  public final String getName()
  {
    return (String)getAttribute("name");
  }
  
  public final String getUrl()
  {
    return (String)getAttribute("restful_url");
  }
}
