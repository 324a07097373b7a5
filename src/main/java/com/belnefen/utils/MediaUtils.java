/*
 * Static helpers with five process-wide singletons: buildQuery turns a list type number and key
 * into a ContentQuery for the media store, the lazy caches are created on first request from the
 * application context and emptied together by evictCaches, and the remaining helpers work on
 * bitmaps, files, media store rows and tags. The cache getters and evictCaches share the class
 * lock, so no cache is created twice. Bitmap helpers always return new bitmaps and leave their
 * input as it is, and the file, tag and duration helpers do their I/O on the calling thread.
 */
package com.belnefen.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import com.belnefen.model.SongItem;
import com.belnefen.tree.ContentQuery;
import com.belnefen.tree.TagInfo;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Static media helpers: the MediaStore query for each list type, the process-wide image caches,
 * bitmap effects, and file, tag and ringtone operations.
 */
public final class MediaUtils {

    /**
     * One shared AudioFileFilter instance, created with the class.
     */
    public static final FileFilter fileFilter = new AudioFileFilter();

    /**
     * The columns SongItem.loadFrom reads by index and PlaylistUtils reads by name. Member lists
     * (genre and playlist members) put audio_id first and add it again as _id.
     */
    private static final String[] SONG_COLUMNS = { "_id", "_data", "title", "album", "artist",
            "album_id", "artist_id", "duration", "track" };
    /**
     * Member rows carry their own _id, so audio_id is aliased as _id to give callers the song id
     * under the name SONG_COLUMNS uses.
     */
    private static final String[] MEMBER_COLUMNS = { "audio_id", "_data", "title", "album", "artist",
            "album_id", "artist_id", "duration", "track", "audio_id AS _id" };
    /**
     * Base selection of every song list: only rows flagged as music with a non-empty path, since
     * length() of an empty or null _data is 0 or null and fails the test.
     */
    private static final String MUSIC = "is_music AND length(_data)";
    /**
     * Lower-case suffixes, matched by isSupportedAudioFile after it lower-cases the name.
     */
    private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".ogg", ".flac",
            ".wav", ".3gp", ".amr", ".mid" };

    /**
     * Each stays null until its synchronized getter first runs; evictCaches skips the null ones.
     */
    private static PlaceholderArtCache imageCache;
    private static MediumAlbumArtCache mediaCache;
    private static LargeAlbumArtCache dataCache;
    private static SmallAlbumArtCache iconCache;
    private static RemoteArtCache remoteArtCache;

    /**
     * Same as the five-argument form without selection arguments.
     */
    public static ContentQuery buildQuery(int type, String keyColumn, long lKey, String sKey) {
        return buildQuery(type, keyColumn, lKey, sKey, null);
    }

    public static ContentQuery buildQueryWithArgs(int type, String keyColumn, long lKey, String sKey, String[] args) {
        return buildQuery(type, keyColumn, lKey, sKey, args);
    }

    /**
     * Builds the query of a list type. "invalid-x" and -9999 mean unset. For types 12 and 14 sKey
     * is an extra selection, and args bind to it when it has placeholders; a type 14 sKey that is
     * a path selects the songs under that folder. Other types ignore args. Song lists sort by
     * title, or newest first when the sort preference is 1; an album's songs sort by track, a
     * folder's by path as the folder screen lists them, and type 12 keeps the order of the ids
     * written in its sKey, "_id IN (5,9)".
     */
    public static ContentQuery buildQuery(int type, String keyColumn, long lKey, String sKey, String[] args) {
        final ContentQuery q = new ContentQuery();
        // A null keyColumn or sKey counts as unset, just as the marker string does.
        final boolean keyed = keyColumn != null && !keyColumn.equals("invalid-x");
        final boolean sKeyed = sKey != null && !sKey.equals("invalid-x");
        // Read on every build, so a changed sort preference applies to the next query built.
        final String songOrder = AppPrefs.getSortOrder(BelnefenApplication.getAppContext()) == 1
                ? Audio.Media.DATE_ADDED + " DESC" : Audio.Media.TITLE_KEY;
        switch (type) {
            case 1:
                q.uri = Audio.Artists.EXTERNAL_CONTENT_URI;
                q.projection = new String[] { "_id", "artist" };
                q.sortOrder = Audio.Artists.ARTIST_KEY;
                break;
            case 2:
                q.uri = Audio.Albums.EXTERNAL_CONTENT_URI;
                q.projection = new String[] { "_id", "artist", "album" };
                q.sortOrder = Audio.Albums.ALBUM_KEY;
                break;
            case 3:
            case 9:
            case 12:
            case 14:
                q.uri = Audio.Media.EXTERNAL_CONTENT_URI;
                // Song lists get a tenth column after the nine shared ones: year for type 9,
                // date_added for the others.
                q.projection = append(SONG_COLUMNS, type == 9 ? "year" : "date_added");
                q.selection.append(MUSIC);
                // Precedence: type 9 or an album key sorts by track, then type 14 by
                // case-insensitive path, else the title or date preference; the type 12 branch
                // below may still replace it.
                q.sortOrder = type == 9 || "album_id".equals(keyColumn) ? Audio.Media.TRACK
                        : type == 14 ? Audio.Media.DATA + " COLLATE NOCASE" : songOrder;
                // A folder path wins over the other branches: "/music/rock" selects "_data LIKE
                // '/music/rock/%'", which takes files in its subfolders as well.
                if (type == 14 && sKeyed && sKey.startsWith(File.separator)) {
                    q.selection.append(" AND _data LIKE ?");
                    q.selectionArgs = new String[] { sKey + File.separator + "%" };
                } else if ((type == 12 || type == 14) && sKeyed) {
                    // Here sKey is raw SQL wrapped in parentheses; args are passed only when it
                    // has placeholders of its own.
                    q.selection.append(" AND (").append(sKey).append(")");
                    q.selectionArgs = sKey.indexOf('?') >= 0 ? args : null;
                    if (type == 12) {
                        // Each row sorts by where ",id," stands in ",5,9,".
                        q.sortOrder = "instr(?, ',' || _id || ',')";
                        // For sKey "_id IN (5,9)" only digits and commas survive, "5,9", and the
                        // argument becomes ",5,9,"; song 5 gets instr 1 and song 9 gets 3. It
                        // replaces any args, and that selection holds no placeholder, so the sort
                        // order's ? is the only one to bind.
                        q.selectionArgs = new String[] { "," + sKey.replaceAll("[^0-9,]", "") + "," };
                    }
                } else if (keyed) {
                    // Plain key filter, e.g. album_id with lKey 42 gives "album_id = ?" bound to
                    // "42"; composer is the only key bound from sKey.
                    q.selection.append(" AND ").append(keyColumn).append(" = ?");
                    q.selectionArgs = new String[] { keyColumn.equals("composer") ? sKey : String.valueOf(lKey) };
                }
                break;
            case 4:
                q.uri = Audio.Genres.EXTERNAL_CONTENT_URI;
                q.projection = new String[] { "_id", "name" };
                q.sortOrder = Audio.Genres.NAME;
                break;
            case 5:
            case 6:
            case 7:
                // Types 5 to 7 read the members of genre lKey: 5 projects artist columns, 6 album
                // columns, 7 full song rows.
                q.uri = Audio.Genres.Members.getContentUri("external", lKey);
                q.projection = type == 5 ? new String[] { "artist_id", "album_id", "artist" }
                        : type == 6 ? new String[] { "album_id", "album", "artist" } : MEMBER_COLUMNS;
                q.selection.append(MUSIC);
                q.sortOrder = type == 5 ? Audio.Media.ARTIST_KEY : type == 6 ? Audio.Media.ALBUM_KEY : songOrder;
                if (keyed) {
                    q.selection.append(" AND ").append(keyColumn).append(" = ?");
                    // Unlike the song types, the member key is always bound from sKey.
                    q.selectionArgs = new String[] { sKey };
                }
                break;
            case 8:
                // Albums of artist lKey.
                q.uri = Audio.Artists.Albums.getContentUri("external", lKey);
                q.projection = new String[] { "_id", "artist", "album" };
                q.sortOrder = Audio.Albums.ALBUM_KEY;
                break;
            case 10:
                q.uri = Audio.Playlists.EXTERNAL_CONTENT_URI;
                q.projection = new String[] { "_id", "name" };
                q.sortOrder = Audio.Playlists.NAME;
                break;
            case 11:
                // Members of playlist lKey, in their stored play order.
                q.uri = Audio.Playlists.Members.getContentUri("external", lKey);
                q.projection = MEMBER_COLUMNS;
                q.selection.append(MUSIC);
                q.sortOrder = Audio.Playlists.Members.PLAY_ORDER;
                break;
            case 13:
                // The composer list reads column 1 as the name and column 2 as the album id.
                q.uri = Audio.Media.EXTERNAL_CONTENT_URI;
                q.projection = new String[] { "_id", "composer", "album_id", "album", "artist" };
                // length(composer) drops songs whose composer is empty or null.
                q.selection.append(MUSIC).append(" AND length(composer)");
                q.sortOrder = "composer, " + Audio.Media.ALBUM_KEY;
                if (keyed) {
                    q.selection.append(" AND composer = ?");
                    q.selectionArgs = new String[] { sKey };
                }
                break;
        }
        return q;
    }

    private static String[] append(String[] columns, String column) {
        // Copies the columns into an array one longer and fills its last slot, so SONG_COLUMNS
        // itself is never changed.
        final String[] all = new String[columns.length + 1];
        System.arraycopy(columns, 0, all, 0, columns.length);
        all[columns.length] = column;
        return all;
    }

    /**
     * Themed placeholder art keyed by width.
     */
    public static synchronized PlaceholderArtCache getImageCache(Context context) {
        if (imageCache == null) {
            // Built with the application context rather than the caller's, so an activity passed
            // in is never handed to the cache.
            imageCache = new PlaceholderArtCache(context.getApplicationContext());
        }
        return imageCache;
    }

    /**
     * Album art at 100x100, keyed by album id.
     */
    public static synchronized MediumAlbumArtCache getMediaCache(Context context) {
        if (mediaCache == null) {
            mediaCache = new MediumAlbumArtCache(context.getApplicationContext());
        }
        return mediaCache;
    }

    /**
     * Rounded album art up to 500x500, keyed by album id.
     */
    public static synchronized LargeAlbumArtCache getDataCache(Context context) {
        if (dataCache == null) {
            dataCache = new LargeAlbumArtCache(context.getApplicationContext());
        }
        return dataCache;
    }

    /**
     * Remote images keyed by their Uri, downloaded on a miss.
     */
    public static synchronized RemoteArtCache getRemoteArtCache() {
        if (remoteArtCache == null) {
            remoteArtCache = new RemoteArtCache();
        }
        return remoteArtCache;
    }

    /**
     * Private: in this class only loadAlbumArt uses it.
     */
    private static synchronized SmallAlbumArtCache getIconCache(Context context) {
        if (iconCache == null) {
            iconCache = new SmallAlbumArtCache(context.getApplicationContext());
        }
        return iconCache;
    }

    /**
     * Empties every cache, so the placeholder art follows a theme change.
     */
    public static synchronized void evictCaches() {
        if (imageCache != null) imageCache.evictAll();
        if (mediaCache != null) mediaCache.evictAll();
        if (dataCache != null) dataCache.evictAll();
        if (iconCache != null) iconCache.evictAll();
        if (remoteArtCache != null) remoteArtCache.evictAll();
    }

    /**
     * The demo tracks have no art of their own, so they show the placeholder art, square and
     * unrounded.
     */
    public static Bitmap getDemoAlbumBitmap(Context context) {
        // Requests the 500-pixel placeholder, the same edge as the largest album art.
        return getImageCache(context).get(500);
    }

    /**
     * The album's 50x50 art as a drawable, or null when the album has none.
     */
    public static Drawable loadAlbumArt(Context context, long albumId) {
        final Bitmap bitmap = getIconCache(context).get(albumId);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A new w x h bitmap of the centre of src; src is left as it is.
     */
    public static Bitmap cropCenter(Bitmap src, int w, int h) {
        final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Offsets may be negative: a 200x100 src drawn into 100x100 starts at x=-50, so only its
        // middle 100 columns land; a smaller src is centred with transparent borders.
        new Canvas(output).drawBitmap(src, (w - src.getWidth()) / 2f, (h - src.getHeight()) / 2f, null);
        return output;
    }

    /**
     * A new bitmap of src box-blurred over radius pixels each way, in two passes.
     */
    public static Bitmap blurBitmap(Bitmap src, int radius) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // The second pass swaps w and h because the transposed array is h wide and w tall. Each
        // pass reads 2*radius+1 pixels per output pixel, so radius 2 averages up to a 5x5 box.
        pixels = blurRows(blurRows(pixels, w, h, radius), h, w, radius);
        final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Averages each pixel with its row neighbours within radius, per channel, and returns the
     * result transposed, so a second call blurs the columns and restores the layout.
     */
    private static int[] blurRows(int[] in, int w, int h, int radius) {
        final int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The window is clipped at the edges and n counts only real pixels: with radius 2,
                // x=0 averages pixels 0 to 2, so n is 3, not 5.
                final int from = Math.max(0, x - radius);
                final int to = Math.min(w - 1, x + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = from; i <= to; i++) {
                    final int c = in[y * w + i];
                    // Unsigned shift, so alpha stays 0 to 255 instead of going negative when it is
                    // above 127.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                final int n = to - from + 1;
                // Each average is at most 255, so the four channels repack without overlap.
                out[x * h + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    /**
     * A new half-transparent copy of src, for the notification background.
     */
    public static Bitmap applyAlphaMask(Bitmap src) {
        final Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        // 0x80 is 128 of 255, about half opacity, applied on top of src's own alpha.
        paint.setAlpha(0x80);
        new Canvas(output).drawBitmap(src, 0, 0, paint);
        return output;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Duration of the file's first audio track in microseconds, 0 when it has none.
     */
    public static long getDurationUs(String path) throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            // setDataSource throws IOException for an unreadable path, and the finally still
            // releases the extractor.
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                // The first track whose MIME type starts with "audio/" wins; video or other tracks
                // before it are skipped.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    return format.getLong(MediaFormat.KEY_DURATION);
                }
            }
            return 0;
        } finally {
            extractor.release();
        }
    }

    public static boolean isSupportedAudioFile(String fileName) {
        // Locale.US keeps the lower-casing independent of the device language, so "SONG.MP3"
        // matches ".mp3".
        final String name = fileName.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folders that hold music, sorted by path. With selectedOnly, only those inside the
     * folders picked in the settings count, or all of them while none is picked.
     */
    public static File[] listMusicFolders(Context context, boolean selectedOnly) {
        // Without selectedOnly the picked list is empty, which makes every folder count below.
        final ArrayList<String> picked = selectedOnly ? AppPrefs.getFolderPaths(context) : new ArrayList<String>();
        final TreeSet<String> folders = new TreeSet<String>();
        final Cursor cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { Audio.Media.DATA }, MUSIC, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The folder of each song's file; the TreeSet drops repeats and keeps the paths in
                // string order.
                final String folder = new File(cursor.getString(0)).getParent();
                boolean inside = picked.isEmpty();
                for (String p : picked) {
                    // Matches the picked folder itself or anything under it, but not a sibling
                    // sharing a prefix: "/a/b" takes "/a/b/c" and not "/a/bc".
                    inside |= folder.equals(p) || folder.startsWith(p + File.separator);
                }
                if (inside) {
                    folders.add(folder);
                }
            }
            cursor.close();
        }
        final File[] result = new File[folders.size()];
        int i = 0;
        for (String folder : folders) {
            result[i++] = new File(folder);
        }
        return result;
    }

    /**
     * Rewrites a path under external storage, through whatever link it was reached by, to the
     * storage directory's own path, as the media store keeps it. Other paths come back unchanged.
     */
    public static String resolveExternalPath(String absPath) {
        try {
            final File root = Environment.getExternalStorageDirectory();
            // Both sides are canonicalised so links resolve: with root "/R" whose canonical form
            // is "/C", "/C/Music/x.mp3" becomes "/R/Music/x.mp3".
            final String canonicalRoot = root.getCanonicalPath();
            final String canonical = new File(absPath).getCanonicalPath();
            if (canonical.equals(canonicalRoot) || canonical.startsWith(canonicalRoot + File.separator)) {
                return root.getAbsolutePath() + canonical.substring(canonicalRoot.length());
            }
        } catch (IOException e) {
        }
        // An IOException while canonicalising also ends here, returning the path unchanged.
        return absPath;
    }

    /**
     * Removes the media store rows of the file, or of every file under it for a folder.
     */
    public static void deleteFromMediaStore(Context context, File file) {
        final String path = file.getAbsolutePath();
        // The exact match removes a file's row and the LIKE removes rows under a folder: "/m/a"
        // clears "/m/a" and "/m/a/x.mp3" but not "/m/ab.mp3".
        context.getContentResolver().delete(Audio.Media.EXTERNAL_CONTENT_URI,
                "_data = ? OR _data LIKE ?", new String[] { path, path + File.separator + "%" });
    }

    /**
     * After a delete on disk, drops the rows that now point nowhere.
     */
    public static void notifyDeleted(Context context, File file) {
        deleteFromMediaStore(context, file);
    }

    /**
     * After a tag edit, drops the old row so the next scan reads the new tags.
     */
    public static void refreshFile(Context context, File file) {
        deleteFromMediaStore(context, file);
    }

    /**
     * Marks the song as a ringtone and makes it the default one; false on any failure.
     */
    public static boolean setAsRingtone(Context context, SongItem song) {
        try {
            // song.id is used as the row id in the external audio table, so the song must come
            // from that table.
            final Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, song.id);
            final ContentValues values = new ContentValues(1);
            values.put(Audio.Media.IS_RINGTONE, true);
            // The row is flagged before it becomes the default; if either step throws, for example
            // for want of permission to write system settings, the method returns false.
            context.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file's tags; a missing tag, or an unreadable file, leaves the fields empty, never null.
     */
    public static TagInfo readTagInfo(String path) {
        final TagInfo info = new TagInfo();
        try {
            // Switches jaudiotagger to its Android mode before the read.
            TagOptionSingleton.getInstance().setAndroid(true);
            final Tag tag = AudioFileIO.read(new File(path)).getTag();
            if (tag != null) {
                info.title = tag.getFirst(FieldKey.TITLE);
                info.track = tag.getFirst(FieldKey.TRACK);
                info.year = tag.getFirst(FieldKey.YEAR);
                info.genre = tag.getFirst(FieldKey.GENRE);
                info.artist = tag.getFirst(FieldKey.ARTIST);
                info.album = tag.getFirst(FieldKey.ALBUM);
            }
        } catch (Exception e) {
            // The exception is only printed; the caller gets whatever fields were set before the
            // throw.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The lyrics kept in the tag of the file at path; an untagged or unreadable file throws.
     */
    public static String readLyrics(Context context, String path) throws Exception {
        TagOptionSingleton.getInstance().setAndroid(true);
        // Reads the file through jaudiotagger on the calling thread each time; nothing is cached.
        return AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.LYRICS);
    }
}
