/*
 * Describes a media selection by type, key column, numeric and string keys, an optional explicit
 * list of ids and an extra numeric argument, and can only be created through MediaQueryBuilder
 * because its constructor is package-private. PlaylistQueue reads these values to build its
 * content query. When the extra argument isn't -9999, PlaylistQueue uses it as the id of the track
 * to start on. matches compares two queries on their selection keys, withLExtraArg and clone make
 * copies through a fresh builder, and skipNextCompare forces the next matches call on this
 * instance to return false.
 */
package com.belnefen.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * Media query model
 *
 * @category DataModel
 *
 */
public final class MediaQuery implements Serializable {

    private int type;
    private long lKey;
    private String sKey;
    private String keyColumn;
    private int exeScreen;
    private long lExtraArg;
    private String title;
    /**
     * Set by mark or by the builder; copies made by withLExtraArg never carry it over, because the
     * builder's marked stays false there.
     */
    private boolean marked;
    /**
     * Becomes true on any setIds call, even when the given list is null or empty and ids is left
     * unchanged.
     */
    private boolean customized = false;
    private String[] ids;
    /**
     * One-shot flag read and cleared by matches; copies always start without it.
     */
    private boolean skipCompare = false;

    public final int getType() {
        return type;
    }

    public final long getLKey() {
        return lKey;
    }

    public final String getSKey() {
        return sKey;
    }

    public final String getKeyColumn() {
        return keyColumn;
    }

    public final int getExeScreen() {
        return exeScreen;
    }

    public final long getLExtraArg() {
        return lExtraArg;
    }

    public final String getTitle() {
        return title;
    }


    public final boolean isMarked() {
        return marked;
    }

    public final boolean isCustomized() {
        return customized;
    }

    public final String[] getIds() {
        return ids;
    }

    public final void setLExtraArg(long lExtraArg) {
        this.lExtraArg = lExtraArg;
    }

    public final void mark() {
        this.marked = true;
    }

    public final void setIds(ArrayList ids) {
        this.customized = true;
        // A null or empty list keeps the previous ids. Elements are turned into strings with
        // String.valueOf, so a Long 42 becomes "42".
        if (ids != null && ids.size() > 0) {
            String[] strs = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                strs[i] = String.valueOf(ids.get(i));
            }
            this.ids = strs;
        }
    }

    public final void skipNextCompare() {
        this.skipCompare = true;
    }

    public final boolean matches(MediaQuery mediaQuery) {
        // The flag is cleared before returning, so exactly one comparison is forced to fail.
        if (this.skipCompare) {
            this.skipCompare = false;
            return false;
        }
        if (mediaQuery.type != this.type
                || !TextUtils.equals(mediaQuery.keyColumn, this.keyColumn)
                || mediaQuery.lKey != this.lKey
                || !TextUtils.equals(mediaQuery.sKey, this.sKey)) {
            return false;
        }
        // customized
        String[] otherIds = mediaQuery.ids;
        // Ids are compared element by element, and order counts, only when both arrays are
        // non-null and of equal length; otherwise the ids play no part in the result.
        if (otherIds != null && this.ids != null
                && otherIds.length == this.ids.length) {
            for (int i = 0; i < otherIds.length; i++) {
                if (!otherIds[i].equals(this.ids[i])) {
                    return false;
                }
            }
        }


        return true;
    }

    public final MediaQuery clone() {
        // Keeps the current extra argument, so it shares withLExtraArg's copying rules.
        return this.withLExtraArg(this.lExtraArg);
    }

    public final MediaQuery withLExtraArg(long lExtraArg) {
        MediaQueryBuilder builder = new MediaQueryBuilder();
        builder.type = this.type;
        builder.lKey = this.lKey;
        builder.sKey = this.sKey;
        builder.keyColumn = this.keyColumn;
        builder.lExtraArg = lExtraArg;
        // exeScreen is set to 4 here instead of being copied, and the ids array reference is
        // shared with the new query.
        builder.exeScreen = 4;
        builder.title = this.title;
        builder.customized = this.customized;
        builder.ids = this.ids;
        return builder.build();
    }

    @Override
    public final String toString() {
        return "Type : " + this.type + ", LKey : " + this.lKey
                + ", SKey : " + this.sKey + ", KeyColumn : " + this.keyColumn
                + ", lExtraArg : " + this.lExtraArg
                + ", ExeScreen : " + this.exeScreen
                + ", Customized : " + this.customized
                + ", Title : " + this.title;

    }

    MediaQuery(MediaQueryBuilder builder) {
        this.type = builder.type;
        this.lKey = builder.lKey;
        this.sKey = builder.sKey;
        this.keyColumn = builder.keyColumn;
        this.exeScreen = builder.exeScreen;
        this.lExtraArg = builder.lExtraArg;
        this.title = builder.title;
        this.marked = builder.marked;
        this.ids = builder.ids;
        this.customized = builder.customized;
    }

}
