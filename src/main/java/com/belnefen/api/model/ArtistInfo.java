/*
 * Plain holder filled by the service's cacheArtistInfo and keyed there by track id.
 */
package com.belnefen.api.model;

import android.graphics.Bitmap;

/**
 * Artist biography (HTML) and picture, as cached by the service for the artist info dialog.
 */
public final class ArtistInfo
{
  public String description;
  public Bitmap avatar;
}
