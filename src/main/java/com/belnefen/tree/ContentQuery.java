/*
 * Carries the uri, projection, selection, selection arguments and sort order that are passed to
 * ContentResolver.query.
 */
package com.belnefen.tree;

import android.net.Uri;

import java.io.Serializable;

/**
 *
 * Content query model
 *
 * @category DataModel
 *
 */

public final class ContentQuery implements Serializable {

    public Uri uri = null;
    public String[] projection = null;
    public String sortOrder = null;
    public StringBuffer selection = new StringBuffer();
    public String[] selectionArgs = null;

}
