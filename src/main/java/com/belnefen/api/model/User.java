/*
 * A user with parsed avatar images and mixes; every other field is a raw attribute.
 */
package com.belnefen.api.model;

import java.util.List;

public final class User
  extends AttributeMap
{
  public ImageUrls avatar;
  public List mixes;
  
  public final String getSlug()
  {
    // A missing slug gives the string "null", not null.
    return "" + getAttribute("slug");
  }
}
