/*
 * Confirm handler for a playlist delete: it removes the row through PlaylistUtils on the calling
 * thread, shows a toast, then reloads the fragment's loader.
 */
package com.belnefen.ui;

import android.content.ContentResolver;
import android.content.DialogInterface;

import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

/**
 * Deletes the playlist with this id, then reloads the loader so the list no longer shows it.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final LibraryFragment owner;
    private final long playlistId;
    DeleteConfirmListener(LibraryFragment fragment, long id) {
        owner = fragment;
        playlistId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // getActivity() must be non-null here, so the fragment has to be attached when the button
        // is clicked.
        ContentResolver contentResolver = owner.getActivity().getContentResolver();
        PlaylistUtils.deletePlaylist(contentResolver, playlistId);
        owner.showToast(owner.getString(R.string.delete_complete));
        owner.reloadLoader();
    }
}
