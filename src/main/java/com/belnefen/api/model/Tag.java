/*
 * A tag that holds every key of its JSON object as an attribute.
 */
package com.belnefen.api.model;

public final class Tag
  extends AttributeMap
{}
