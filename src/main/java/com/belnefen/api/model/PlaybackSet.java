/*
 * Playback set: the parsed current track plus raw attributes such as at_end.
 */
package com.belnefen.api.model;

public final class PlaybackSet
  extends AttributeMap
{
  public Track track;
}
