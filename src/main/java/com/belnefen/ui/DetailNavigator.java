/*
 * Callback the host activity implements to show a media query's screen.
 */
package com.belnefen.ui;

import com.belnefen.model.MediaQuery;

public interface DetailNavigator {

    public void openQuery(MediaQuery query);

}
