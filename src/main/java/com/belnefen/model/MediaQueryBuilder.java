/*
 * Collects the values for a MediaQuery in public mutable fields and hands itself to MediaQuery's
 * package-private constructor in build. The setters only assign fields, and any field left
 * untouched keeps the sentinel value set in the constructor.
 */
package com.belnefen.model;

/**
 *
 * Builder to construct a MediaQuery instance
 *
 * @category DataModel
 *
 */

public final class MediaQueryBuilder {

    public int type;
    public long lKey;
    public String sKey;
    public String keyColumn;
    public int exeScreen;
    public long lExtraArg;
    public String title;
    public boolean marked;
    public boolean customized;
    public String[] ids;

    /**
     * PlaylistQueue treats lExtraArg -9999 as no selected track; title and ids stay null until
     * assigned.
     */
    public MediaQueryBuilder() {
        this.type = -9;
        this.lKey = -9999L;
        this.sKey = "invalid-x";
        this.keyColumn = "invalid-x";
        this.exeScreen = -9;
        this.lExtraArg = -9999L;
        this.marked = false;
        this.customized = false;
        this.ids = null;
    }

    public final void setExeScreen(int exeScreen) {
        this.exeScreen = exeScreen;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public final void setLKey(long lKey) {
        this.lKey = lKey;
    }

    public final void setSKey(String sKey) {
        this.sKey = sKey;
    }

    /**
     * Each call creates a new MediaQuery from the current field values, which shares the ids array
     * reference.
     */
    public final MediaQuery build() {
        return new MediaQuery(this);
    }

}
