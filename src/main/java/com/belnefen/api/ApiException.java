/*
 * Checked error for the API client; isEndOfTracks matches only the exact "end_of_tracks" message
 * that nextTrack raises at the end of a set.
 */
package com.belnefen.api;

public final class ApiException
  extends Exception
{
  public ApiException() {}
  
  public ApiException(String message)
  {
    super(message);
  }
  
  public ApiException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public final boolean isEndOfTracks()
  {
    if (getMessage() != null) {
      return getMessage().equals("end_of_tracks");
    }
    return false;
  }
}
