/*
 * A review reduced to its parsed mix; the parser keeps no other keys.
 */
package com.belnefen.api.model;

public final class Review
  extends AttributeMap
{
  public Mix mix;
}
