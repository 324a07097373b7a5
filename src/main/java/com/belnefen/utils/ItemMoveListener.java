/*
 * Implemented by the adapter given to DragSortListView; without it no drag ever starts.
 */
package com.belnefen.utils;

/**
 * Drop hook of a drag-sorted list: the input adapter moves its row from one adapter position to
 * another.
 */
public interface ItemMoveListener {
    void moveItem(int fromPosition, int toPosition);
}
