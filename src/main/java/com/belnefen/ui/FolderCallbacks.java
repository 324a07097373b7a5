/*
 * Single-method callback that receives a selected media query.
 */
package com.belnefen.ui;

import com.belnefen.model.MediaQuery;

public interface FolderCallbacks {
    public void onQuerySelected(MediaQuery query);
}
