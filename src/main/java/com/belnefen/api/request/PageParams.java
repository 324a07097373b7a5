/*
 * Paging for mix set lists, defaulting to page 1 of 20.
 */
package com.belnefen.api.request;

public final class PageParams
{
  public int page = 1;
  public int perPage = 20;
}
