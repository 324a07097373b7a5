/*
 * Key names shared by the client and the parser. tracks is an Object constant that ResponseParser
 * compares against JSON keys.
 */
package com.belnefen.api.model;

public final class ParamKeys
{
  public static String userToken = "user_token";
  public static String page = "page";
  public static String perPage = "per_page";
  public static String sort = "sort";
  public static String query = "q";
  public static String id = "id";
  public static String location = "location";
  public static String likedByCurrentUser = "liked_by_current_user";
  public static final Object tracks;
  
  static
  {
    tracks = "tracks";
  }
}
