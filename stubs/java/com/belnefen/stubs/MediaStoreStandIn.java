// Stands in for the device's media store (android.provider.MediaStore, authority "media"), which
// Robolectric does not have: the audio, album, artist, genre and playlist tables of the external
// volume over SQLite, album art, and the media scanner's scan_file/scan_volume calls, filled from
// the audio files on the device's external storage.
package com.belnefen.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class MediaStoreStandIn extends ContentProvider {

    private static final Pattern AUDIO = Pattern.compile("(?i).+\\.(wav|mp3|ogg|flac|m4a)");
    private static final List<String> KINDS = Arrays.asList("media", "albums", "artists", "genres", "playlists");
    private static final String[][] TAGS = {
        {"title", "TITLE"}, {"artist", "ARTIST"}, {"album", "ALBUM"}, {"composer", "COMPOSER"},
        {"genre", "GENRE"}, {"track", "TRACK"}, {"year", "YEAR"}};
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER,"
            + " artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, composer TEXT, genre TEXT,"
            + " genre_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, bookmark INTEGER, is_music INTEGER,"
            + " is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, date_added INTEGER DEFAULT (strftime('%s', 'now')),"
            + " date_modified INTEGER)",
        // ids of artists, albums (per folder) and genres, and the album art file
        "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, folder TEXT, art TEXT,"
            + " UNIQUE (kind, name, folder))",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
            + " date_added INTEGER DEFAULT (strftime('%s', 'now')), date_modified INTEGER DEFAULT (strftime('%s', 'now')))",
        "CREATE TABLE map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER,"
            + " play_order INTEGER)",
        "CREATE VIEW media AS SELECT *, _id AS audio_id FROM audio",
        "CREATE VIEW members AS SELECT map._id AS _id, playlist_id, audio_id, play_order, audio.* FROM map"
            + " JOIN audio ON audio._id = audio_id",
        "CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key,"
            + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, names.art AS album_art"
            + " FROM audio JOIN names ON names._id = album_id WHERE is_music GROUP BY album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id)"
            + " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE is_music GROUP BY artist_id",
        "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL"
            + " GROUP BY genre_id",
        "CREATE TRIGGER audio_gone AFTER DELETE ON audio BEGIN DELETE FROM map WHERE audio_id = old._id; END",
        "CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN DELETE FROM map WHERE playlist_id = old._id; END"};

    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private SQLiteOpenHelper helper;

    /** Registers the store for the authority "media", as the device has it, and scans external storage. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        scan(RuntimeEnvironment.getApplication());
    }

    /** Rescans the whole external volume, as the device's media scanner does. */
    public static void scan(Context context) {
        context.getContentResolver().call(MediaStore.AUTHORITY, "scan_volume", MediaStore.VOLUME_EXTERNAL, null);
    }

    /** jaudiotagger as the app sets it up (Android mode), without its per-chunk log lines. */
    static void tagOptions() {
        TAGGER_LOG.setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    @Override
    public boolean onCreate() {
        tagOptions();
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, while the device's media store answers with the MIME type of
        // the row or directory the URI names.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        Cursor c = helper.getReadableDatabase().query(t[0], projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder == null && t[0].equals("members") ? "play_order" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        if (t[0].equals("media")) {
            ContentValues v = read(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
            v.putAll(values);
            id = put(db, v);
        } else if (t[0].equals("members")) {
            ContentValues v = new ContentValues();
            v.put("playlist_id", t[2]);
            v.put("audio_id", values.getAsLong("audio_id"));
            v.put("play_order", values.containsKey("play_order") ? values.getAsLong("play_order") : DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL(MAX(play_order), 0) + 1 FROM map WHERE playlist_id = ?", new String[] {t[2]}));
            id = db.insertOrThrow("map", null, v);
        } else {
            id = db.insertOrThrow(t[0], null, values);
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = helper.getWritableDatabase().update(table(t), values, where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = helper.getWritableDatabase().delete(table(t), where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    /** content://media/external/audio/albumart/<album id>: the album's embedded art, kept at scan time. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        // Only album art opens here; on the device, a song's own content URI under audio/media
        // also opens as its file.
        if (s.size() == 4 && s.get(2).equals("albumart")) {
            String art = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                    "SELECT IFNULL((SELECT art FROM names WHERE _id = ?), '')", new String[] {s.get(3)});
            if (!art.isEmpty()) {
                return ParcelFileDescriptor.open(new File(art), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    /** MediaStore.scanFile (used by MediaScannerConnection) sends scan_file, MediaStore.scanVolume scan_volume. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (method.equals("scan_file")) {
            out.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        } else if (method.equals("scan_volume")) {
            Set<String> seen = new HashSet<>();
            try {
                // The volume named in arg is not checked: external storage is always walked, while
                // the device scans the volume it is asked for.
                walk(Environment.getExternalStorageDirectory().getCanonicalFile(), seen);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            try (Cursor c = helper.getReadableDatabase().query("audio", new String[] {"_data"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!seen.contains(c.getString(0))) {
                        scanFile(new File(c.getString(0)));
                    }
                }
            }
        }
        return out;
    }

    private void walk(File dir, Set<String> seen) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                walk(files[i], seen);
            } else if (AUDIO.matcher(files[i].getName()).matches()) {
                seen.add(files[i].getPath());
                scanFile(files[i]);
            }
        }
    }

    /** The row follows the file: added or re-read when the file is new or changed, removed when it is gone. */
    private Uri scanFile(File f) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String path = f.getPath();
        if (!f.isFile()) {
            if (db.delete("audio", "_data = ?", new String[] {path}) > 0) {
                changed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
            return null;
        }
        if (!AUDIO.matcher(f.getName()).matches()) {
            return null;
        }
        long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT _id FROM audio WHERE _data = ? AND _size = ?"
                + " AND date_modified = ?), 0)", new String[] {path, "" + f.length(), "" + f.lastModified() / 1000});
        if (id == 0) {
            id = put(db, read(f));
            changed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** A file's row as the media scanner makes it: its tags, or names from the file where tags are missing. */
    private static ContentValues read(File f) {
        ContentValues v = new ContentValues();
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        v.put("_data", f.getPath());
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("mime_type", "audio/" + (ext.equals("mp3") ? "mpeg" : ext.equals("m4a") ? "mp4" : ext));
        v.put("title", name.substring(0, Math.max(0, name.lastIndexOf('.'))));
        v.put("artist", MediaStore.UNKNOWN_STRING);
        v.put("album", f.getParentFile().getName());
        v.put("is_music", 1);
        try {
            AudioFile af = AudioFileIO.read(f);
            v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            for (int i = 0; tag != null && i < TAGS.length; i++) {
                String value = tag.getFirst(FieldKey.valueOf(TAGS[i][1])).trim();
                if (i >= 5) {
                    value = value.replaceFirst("\\D.*", "");
                }
                if (!value.isEmpty()) {
                    v.put(TAGS[i][0], value);
                }
            }
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            if (art != null) {
                v.put("art", art.getBinaryData());
            }
        } catch (Exception e) {
            // unreadable tags: the file's names stay
        }
        return v;
    }

    /** Stores one song row keyed by _data, with its artist, album and genre ids and sort keys. */
    private long put(SQLiteDatabase db, ContentValues v) {
        String path = v.getAsString("_data");
        byte[] art = v.getAsByteArray("art");
        v.remove("art");
        long albumId = nameId(db, "album", v.getAsString("album"), new File(path).getParent());
        v.put("album_id", albumId);
        v.put("artist_id", nameId(db, "artist", v.getAsString("artist"), ""));
        if (v.getAsString("genre") != null) {
            v.put("genre_id", nameId(db, "genre", v.getAsString("genre"), ""));
        }
        for (String k : new String[] {"title", "artist", "album"}) {
            v.put(k + "_key", MediaStore.Audio.keyFor(v.getAsString(k)));
        }
        if (art != null) {
            File file = new File(getContext().getCacheDir(), "albumart/" + albumId);
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), art);
                db.execSQL("UPDATE names SET art = ? WHERE _id = ?", new Object[] {file.getPath(), albumId});
            } catch (IOException e) {
                // no art kept
            }
        }
        if (db.update("audio", v, "_data = ?", new String[] {path}) > 0) {
            return DatabaseUtils.longForQuery(db, "SELECT _id FROM audio WHERE _data = ?", new String[] {path});
        }
        return db.insertOrThrow("audio", null, v);
    }

    private static long nameId(SQLiteDatabase db, String kind, String name, String folder) {
        db.execSQL("INSERT OR IGNORE INTO names (kind, name, folder) VALUES (?, ?, ?)", new Object[] {kind, name, folder});
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind = ? AND name = ? AND folder = ?",
                new String[] {kind, name, folder});
    }

    /**
     * The view a URI of the external volume names, with its row filter and the filter's arguments:
     * audio/media[/id], albums[/id], artists[/id][/albums], genres[/id][/members], playlists[/id][/members[/id]].
     */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only the external volume's audio tables are known here, so URIs for the internal volume
        // or for images, video or files throw, though the device's store serves them.
        if (s.size() < 3 || s.size() > 6 || !s.get(0).equals(MediaStore.VOLUME_EXTERNAL) || !s.get(1).equals("audio")
                || !KINDS.contains(s.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (s.size() == 3) {
            return new String[] {s.get(2), null};
        }
        String id = "" + Long.parseLong(s.get(3));
        if (s.size() == 4) {
            return new String[] {s.get(2), "_id = ?", id};
        }
        switch (s.get(2) + "/" + s.get(4) + "/" + s.size()) {
            case "artists/albums/5":
                return new String[] {"albums", "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)", id};
            case "genres/members/5":
                return new String[] {"media", "genre_id = ?", id};
            case "playlists/members/5":
                return new String[] {"members", "playlist_id = ?", id};
            case "playlists/members/6":
                return new String[] {"members", "playlist_id = ? AND _id = ?", id, s.get(5)};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String table(String[] t) {
        return t[0].equals("media") ? "audio" : t[0].equals("members") ? "map" : t[0];
    }

    private static String where(String[] t, String selection) {
        if (selection == null || selection.isEmpty()) {
            return t[1];
        }
        return (t[1] == null ? "" : t[1] + " AND ") + "(" + selection + ")";
    }

    private static String[] args(String[] t, String[] selectionArgs) {
        String[] own = Arrays.copyOfRange(t, 2, t.length);
        if (selectionArgs == null) {
            return own;
        }
        String[] all = Arrays.copyOf(own, own.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    /** Song changes reach the song, album, artist, genre and playlist lists; playlist changes their own URI. */
    private void changed(Uri uri) {
        ContentResolver r = getContext().getContentResolver();
        if (!uri.getPathSegments().get(2).equals("media")) {
            r.notifyChange(uri, null);
            return;
        }
        for (String kind : KINDS) {
            r.notifyChange(Uri.parse("content://media/external/audio/" + kind), null);
        }
    }
}
