/*
 * Chooses which mix set to list; the defaults give the all:popular set.
 */
package com.belnefen.api.request;

public final class MixQuery
{
  public String value;
  public String sort = "popular";
  public String filter = "all";
}
