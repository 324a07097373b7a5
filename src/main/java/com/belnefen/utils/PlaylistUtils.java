package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import com.belnefen.model.MediaQuery;
import com.belnefen.tree.ContentQuery;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers for reading and editing MediaStore audio playlists on external storage. Every member is
 * static and takes the ContentResolver to use.
 */
public final class PlaylistUtils
{

    /**
     * Creates a playlist with given name if it does not exist. If playlist
     * exists, its contents are cleared.
     * @param cr the ContentResolver
     * @param playlistName playlist name
     * @return the id of the playlist
     */
    public static long getOrCreatePlaylist(ContentResolver cr, String playlistName) {
        long id = PlaylistUtils.getPlaylistIdByName(cr, playlistName);
        // -1 is the not-found value from getPlaylistIdByName, so a missing playlist is inserted
        // here.
        if (id == -1) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The new row's id is the last path segment of the URI the insert returns.
            id = Long.parseLong(uri.getLastPathSegment());
        } else {
            // clear old data
            cr.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null);
        }
        // An existing playlist keeps its id; only its members were removed.
        return id;
    }

    /**
     * Retrieves a playlist identified by name.
     * @param cr the ContentResolver
     * @param playlistName the name
     * @return the id of the playlist, or -1 if none was found
     */
    public static long getPlaylistIdByName(ContentResolver cr, String playlistName) {
        Cursor c = cr.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Audio.Playlists._ID
                },
                MediaStore.Audio.PlaylistsColumns.NAME + "=?",
                new String[] { playlistName },
                null);
        // Stays -1 when the cursor is null or has no rows. When several playlists share the name,
        // the first row returned wins.
        long result = -1;
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getLong(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Retrieves a playlist name identified by its ID.
     * @param cr the ContentResolver
     * @param playlistId the playlist ID
     * @return the playlist name
     */
    public static String getPlaylistName(ContentResolver cr, long playlistId) {
        Cursor c = cr.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Audio.Playlists.NAME
                },
                MediaStore.Audio.Playlists._ID + "=" + playlistId,
                null,
                null);
        // An empty string, not null, is returned when no playlist has this id.
        String result = "";
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getString(0);
            }
            c.close();
        }
        return result;
    }

    /**
     * Deletes a playlist identified by its ID.
     * @param cr ContentResolver
     * @param playlistId the ID
     */
    public static void deletePlaylist(ContentResolver cr, long playlistId) {
        // An UnsupportedOperationException from the provider is logged and swallowed, so callers
        // get no signal that the delete did not happen.
        try {
            final Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
            cr.delete(uri, null, null);
        } catch (UnsupportedOperationException e) {
            Log.e("TEST", e.getMessage(), e);
        }
    }

    /**
     * Creates a copy of playlist, adds (#) to end of name
     *
     * @param resolver the ContentResolver
     * @param playlistId the playlist to copy
     */
    public static void duplicatePlaylist(ContentResolver resolver, long playlistId) {

        // Initialize common args = playlist name
        String playlistName = getPlaylistName(resolver, playlistId);

        // Query for similar playlist names
        Cursor c = resolver
                .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Playlists.NAME },
                        MediaStore.Audio.PlaylistsColumns.NAME + " like ?",
                        new String[] { playlistName + "(%)" }, null);

        // Highest numeric suffix among names of the form name(...). It stays 0 when there are
        // none, so the first copy is name(1).
        int num = 0;
        if (c != null) {
            while (c.moveToNext()) {
                // Stripping "name(" and ")" leaves the suffix, so "Mix(3)" gives "3". A suffix
                // like "abc" fails isInteger and is skipped.
                String name = c.getString(0)
                        .replace(
                                playlistName + "(",
                                ""
                        )
                        .replace(")", "");

                if (TextHelper.isInteger(name)) {
                    int tempPlaylistNum = Integer.valueOf(name);
                    if (tempPlaylistNum > num) {
                        num = tempPlaylistNum;
                    }
                }
            }
            c.close();
        }

        // One past the highest suffix: with "Mix(1)" and "Mix(3)" present, the copy is named
        // "Mix(4)".
        StringBuilder destinationName = new StringBuilder()
                .append(playlistName)
                .append("(")
                .append(++num)
                .append(")");

        // Get id of new playlist, or create if doesn't exist
        long newPlaylistId = getOrCreatePlaylist(resolver, destinationName.toString());

        // Get cursor for original playlist
        Cursor cursor = resolver.query(
                Playlists.Members.getContentUri("external", playlistId),
                new String[] {
                        Playlists.Members.AUDIO_ID,
                        Playlists.Members.DATA,
                        Playlists.Members.TITLE,
                        Playlists.Members.ALBUM,
                        Playlists.Members.ARTIST,
                        Playlists.Members.ALBUM_ID,
                        Playlists.Members.ARTIST_ID,
                        Playlists.Members.DURATION,
                        Playlists.Members.TRACK,
                        Playlists.Members.PLAY_ORDER
                }, null, null, null);

        // Members are copied with their original PLAY_ORDER values, so the copy keeps the same
        // order.
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                // Sized from getCount, so every row read below has a slot.
                ContentValues[] valueArray = new ContentValues[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues(10);
                    values.put(Playlists.Members.AUDIO_ID, cursor.getLong(0));
                    values.put(Playlists.Members.DATA, cursor.getString(1));
                    values.put(Playlists.Members.TITLE, cursor.getString(2));
                    values.put(Playlists.Members.ALBUM, cursor.getString(3));
                    values.put(Playlists.Members.ARTIST, cursor.getString(4));
                    values.put(Playlists.Members.ALBUM_ID, cursor.getLong(5));
                    values.put(Playlists.Members.ARTIST_ID, cursor.getLong(6));
                    values.put(Playlists.Members.DURATION, cursor.getLong(7));
                    values.put(Playlists.Members.TRACK, cursor.getInt(8));
                    values.put(Playlists.Members.PLAY_ORDER, cursor.getLong(9));
                    valueArray[i++] = values;
                }
                // Everything goes in one bulkInsert. An empty source playlist inserts nothing and
                // leaves the copy empty.
                resolver.bulkInsert(
                        Playlists.Members.getContentUri("external", newPlaylistId),
                        valueArray);
            }
            cursor.close();
        }
    }

    /**
     * Checks if an audio ID is contained in the playlist.
     * @param cr ContentResolver
     * @param uri playlist URI
     * @param id audio ID
     * @return {@code true} if audio is contained in the playlist
     */
    public static boolean containsAudio(ContentResolver cr, Uri uri, long id) {
        Cursor c = cr.query(
                uri,
                new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + id,
                null,
                null);
        // A null cursor counts as not contained.
        boolean result = (c != null) && (c.getCount() > 0);
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Adds the songs matched by a media query to playlist.
     * @param cr ContentResolver
     * @param playlistId playlist to add songs to
     * @param mediaQuery query describing the songs to be added
     */
    public static void addSongsToPlaylist(ContentResolver cr, long playlistId, MediaQuery mediaQuery)
    {
        // The rows must have a Media._ID column plus every column that valuesFromCursor reads.
        ContentQuery queryData = MediaUtils.buildQuery(mediaQuery.getType(), mediaQuery.getKeyColumn(), mediaQuery.getLKey(), mediaQuery.getSKey(), mediaQuery.getIds());

        Cursor cursor = null;
        try
        {
            cursor = cr.query(queryData.uri, queryData.projection, queryData.selection.toString(), queryData.selectionArgs, queryData.sortOrder);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // If the query throws, nothing is added and the caller is not told.
            return;
        }

        Uri uri = Playlists.Members.getContentUri("external", playlistId);
        // Because of the pre-increment below, the first new item gets one more than this value. A
        // last PLAY_ORDER of 4 gives 5 here and 6 for the first song.
        int playOrder = getNextPlayOrder(cr, uri);

        if(cursor != null && cursor.moveToFirst())
        {
            ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
            do
            {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                // Only songs already stored in the playlist are detected. The same id appearing
                // twice before a flush is added twice.
                if(!containsAudio(cr, uri, id))
                {
                    ContentValues values = valuesFromCursor(cursor, ++playOrder);
                    valueList.add(values);
                }

                // Flush every 100 rows to keep each bulkInsert at the suggested batch limit.
                if(valueList.size() == 100)
                {
                    bulkInsertToPlaylist(cr, valueList, playlistId);
                    valueList = new ArrayList<ContentValues>();
                }
            } while (cursor.moveToNext());

            // Insert the remainder that did not fill a full batch.
            if (valueList.size() > 0)
                bulkInsertToPlaylist(cr, valueList, playlistId);
        }
        if(cursor != null)
            cursor.close();
    }

    /**
     * Adds all songs under folder to playlist.
     * @param cachedContentResolver ContentResolver
     * @param playlistId playlist to add songs to
     * @param path path to directory
     * @return {@code true} if songs were added
     */
    public static boolean addFolderToPlaylist(ContentResolver cachedContentResolver, long playlistId, String path)
    {
        boolean invalidated = false;
        Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                Media._ID,
                Media.DATA,
                Media.TITLE,
                Media.ALBUM,
                Media.ARTIST,
                Media.ALBUM_ID,
                Media.ARTIST_ID,
                Media.DURATION,
                Media.TRACK
            };

        // listFiles gives only direct children, so subfolders are not searched. It returns null
        // when path is not a readable directory, and the method then returns false.
        File f = new File(path);
        File[] files = f.listFiles();
        if(files != null && files.length > 0)
        {
            StringBuilder where = new StringBuilder();
            // Each file gets one placeholder and one argument, so three files give "_data IN
            // (?,?,?)".
            String[] whereVal = new String[files.length];
            where.append(Media.DATA).append(" IN (");

            for(int i = 0; i < files.length; i++)
            {
                where.append("?");
                if(i != (files.length - 1))
                    where.append(",");
                whereVal[i] = files[i].getAbsolutePath();
            }
            where.append(")");
            // Sorted by title key, so new items get play orders in title order. Files MediaStore
            // does not know produce no row.
            Cursor cursor = cachedContentResolver.query(uri, projection,
                where.toString(), whereVal, MediaStore.Audio.Media.TITLE_KEY + " ASC ");

            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            // Numbered as in addSongsToPlaylist: the first added item gets this value plus one.
            int offset = getNextPlayOrder(cachedContentResolver, uri);

            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
                do {
                    long id = cursor.getLong(
                    cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    // Songs already in the playlist are skipped, so adding a folder again only
                    // adds new songs.
                    if (!containsAudio(cachedContentResolver, uri, id)) {
                        ContentValues values =
                        valuesFromCursor(cursor, ++offset);
                        valueList.add(values);
                    }
                    if (valueList.size() == 100) {
                        bulkInsertToPlaylist(cachedContentResolver, valueList, playlistId);
                        valueList = new ArrayList<ContentValues>();
                        invalidated = true;
                    }
                } while (cursor.moveToNext());
                if (valueList.size() > 0) {
                    bulkInsertToPlaylist(cachedContentResolver, valueList, playlistId);
                    invalidated = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return invalidated;
    }

    /**
     * Returns next sequence of items to append at end of playlist.
     * @param cr ContentResolver
     * @param uri playlist URI
     * @return starting play order index
     */
    public static int getNextPlayOrder(ContentResolver cr, Uri uri) {
        // Stays 0 for an empty playlist.
        int result = 0;
        Cursor c = cr.query(
                uri,
                new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
                null,
                null,
                null);
        if (c.moveToLast()) {
            // Takes the PLAY_ORDER of the last row the provider returns, plus one.
            result = c.getInt(0) + 1;
        }
        c.close();
        return result;
    }

    /**
     * Inserts many items into playlist. Suggested batch limit is 100.
     * @param cr the ContentResolver
     * @param valueList list of {@link ContentValues}
     * @param playlistId playlist to add data to
     */
    public static void bulkInsertToPlaylist(ContentResolver cr, ArrayList<ContentValues> valueList, long playlistId) {
        // Sized exactly to the list, so toArray fills this array instead of allocating another.
        ContentValues[] valueArray = new ContentValues[valueList.size()];

        Uri uri = Playlists.Members.getContentUri("external", playlistId);
        cr.bulkInsert(uri, valueList.toArray(valueArray));
    }

    /**
     * Removes all items that have audio ID as any of ones specified.
     * @param cr the ContentResolver
     * @param audioIds list of audio IDs
     * @param uri playlist URI of those items
     */
    public static void deleteFromPlaylist(ContentResolver cr, ArrayList<ContentValues> audioIds, Uri uri) {
        // Ids are written into the SQL text rather than bound, so ids 7 and 9 give "audio_id IN (
        // 7, 9)". Each entry must carry an AUDIO_ID value.
        StringBuilder where = new StringBuilder();
        where.append(Audio.Playlists.Members.AUDIO_ID).append(" IN ( ");
        for (int i=0; i < audioIds.size(); ++i) {
            where.append(audioIds.get(i).get(Audio.Playlists.Members.AUDIO_ID));
            if (i != audioIds.size() - 1) {
                where.append(", ");
            }
        }
        where.append(")");
        // Every playlist row whose audio id is listed is removed, including repeated entries of
        // the same song.
        cr.delete(uri, where.toString(), null);
    }

    /**
     * Creates content values with data from a cursor row.
     * @param cursor the cursor
     * @param audioColumn column holding the audio ID
     * @param playOrder play order of item
     * @return the content values
     */
    public static ContentValues valuesFromColumn(Cursor cursor, String audioColumn, int playOrder) {
        // Works like valuesFromCursor, but takes the audio id from audioColumn, for cursors that
        // hold it in a column other than Media._ID. All other Media columns must be present.
        ContentValues values = new ContentValues(10);
        values.put(Playlists.Members.AUDIO_ID, cursor.getLong(
                cursor.getColumnIndex(audioColumn)));
        values.put(Playlists.Members.DATA, cursor.getString(
                cursor.getColumnIndex(Audio.Media.DATA)));
        values.put(Playlists.Members.TITLE, cursor.getString(
                cursor.getColumnIndex(Audio.Media.TITLE)));
        values.put(Playlists.Members.ALBUM, cursor.getString(
                cursor.getColumnIndex(Audio.Media.ALBUM)));
        values.put(Playlists.Members.ARTIST, cursor.getString(
                cursor.getColumnIndex(Audio.Media.ARTIST)));
        values.put(Playlists.Members.ALBUM_ID, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.ALBUM_ID)));
        values.put(Playlists.Members.ARTIST_ID, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.ARTIST_ID)));
        values.put(Playlists.Members.DURATION, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.DURATION)));
        values.put(Playlists.Members.TRACK, cursor.getInt(
                cursor.getColumnIndex(Audio.Media.TRACK)));
        // The caller's play order is stored as given; nothing here checks it against existing
        // members.
        values.put(Playlists.Members.PLAY_ORDER, playOrder);
        return values;
    }

    /**
     * Creates content values with data from a cursor row.
     * @param cursor the cursor
     * @param playOrder play order of item
     * @return the content values
     */
    public static ContentValues valuesFromCursor(Cursor cursor, int playOrder) {
        // Expects a cursor over audio media with _ID and every Media column read below. That makes
        // ten values, matching the initial capacity.
        ContentValues values = new ContentValues(10);
        values.put(Playlists.Members.AUDIO_ID, cursor.getLong(
                cursor.getColumnIndex(Audio.Media._ID)));
        values.put(Playlists.Members.DATA, cursor.getString(
                cursor.getColumnIndex(Audio.Media.DATA)));
        values.put(Playlists.Members.TITLE, cursor.getString(
                cursor.getColumnIndex(Audio.Media.TITLE)));
        values.put(Playlists.Members.ALBUM, cursor.getString(
                cursor.getColumnIndex(Audio.Media.ALBUM)));
        values.put(Playlists.Members.ARTIST, cursor.getString(
                cursor.getColumnIndex(Audio.Media.ARTIST)));
        values.put(Playlists.Members.ALBUM_ID, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.ALBUM_ID)));
        values.put(Playlists.Members.ARTIST_ID, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.ARTIST_ID)));
        values.put(Playlists.Members.DURATION, cursor.getLong(
                cursor.getColumnIndex(Audio.Media.DURATION)));
        values.put(Playlists.Members.TRACK, cursor.getInt(
                cursor.getColumnIndex(Audio.Media.TRACK)));
        values.put(Playlists.Members.PLAY_ORDER, playOrder);
        return values;
    }
}
