/*
 * Reports that a row moved from one list position to another.
 */
package com.belnefen.adapter;

public interface ItemMoveCallback {
    void onItemMoved(int fromPosition, int toPosition);
}
