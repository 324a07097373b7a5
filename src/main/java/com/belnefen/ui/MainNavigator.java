/*
 * Callback a host implements to open a media query's screen.
 */
package com.belnefen.ui;

import com.belnefen.model.MediaQuery;

public interface MainNavigator {

    public void openQuery(MediaQuery query);

}
