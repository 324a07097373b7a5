/*
 * Holds every key of a cover_urls or avatar_urls object as an attribute.
 */
package com.belnefen.api.model;

public final class ImageUrls
  extends AttributeMap
{}
