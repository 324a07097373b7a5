/*
 * Bundles an artwork URL, its Bitmap and a source string; Track.setArtwork builds one.
 */
package com.belnefen.api.model;

import android.graphics.Bitmap;

public final class Artwork
{
  public String url;
  public Bitmap image;
  public String source;
  
  public Artwork(String url, Bitmap image, String source)
  {
    this.url = url;
    this.image = image;
    this.source = source;
  }
}
