/*
 * The parsed top-level reply: only fields whose keys were present get set, and the rest stay null.
 */
package com.belnefen.api.model;

import java.util.List;

public final class MixResponse
  extends AttributeMap
{
  public PlaybackSet set;
  public User user;
  public List tags;
  public List tracks;
  public List mixes;
  public Mix nextMix;
  public List reviews;
  public String smartId;
}
