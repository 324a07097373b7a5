/*
 * Checks the utilities in this package against a media store filled by DeviceMedia.placeSongs. It
 * covers the browse queries MediaUtils.buildQuery makes, tag reading, the rounded bitmap, query
 * matching, album-art caches closing their streams, a ripple row built in code and a folder scan.
 * The rows helper runs a ContentQuery through the app's ContentResolver and renders each row as
 * text, so most checks compare one string; names and idOf both rely on the first column being an
 * id.
 */
package com.belnefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.stubs.DeviceMedia;
import com.belnefen.tree.ContentQuery;
import com.belnefen.tree.TagInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Each row as its columns joined by "|", or as SongItem reads it: title, artist, album, file name. */
    private List<String> rows(ContentQuery q, boolean asSongs) {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(q.uri, q.projection, q.selection.toString(), q.selectionArgs, q.sortOrder);
        while (c.moveToNext()) {
            if (asSongs) {
                SongItem song = new SongItem();
                song.loadFrom(c);
                // Every placed song is longer than 1900 ms, and the id SongItem read must be the
                // row's own _id.
                assertTrue(song.duration > 1900 && song.id == c.getLong(c.getColumnIndex("_id")));
                // Only the file name is kept from the path, so rows do not depend on where the
                // songs were placed.
                rows.add(song.title + "|" + song.artist + "|" + song.album + "|" + new File(song.path).getName());
            } else {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        c.close();
        return rows;
    }

    /** The rows without their leading id. */
    private String names(ContentQuery q) {
        // The pattern drops digits plus "|" right after "[" or ", ", so "[3|Alpha Band, 4|Beta
        // Trio]" becomes "[Alpha Band, Beta Trio]".
        return rows(q, false).toString().replaceAll("(\\[|, )\\d+\\|", "$1");
    }

    private long idOf(ContentQuery q, String name) {
        for (String row : rows(q, false)) {
            // Only the last column is matched, and the id is the text before the first "|"; when
            // nothing matches, an AssertionError naming the value is thrown.
            if (row.endsWith("|" + name)) {
                return Long.parseLong(row.substring(0, row.indexOf('|')));
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void browseQueriesListTheStore() {
        // The test indexes the returned files: file 0 is Morning, and file 3 is Dusk, whose folder
        // also holds Midnight.
        List<File> files = DeviceMedia.placeSongs(RuntimeEnvironment.getApplication());
        ContentQuery artists = MediaUtils.buildQuery(1, "invalid-x", -9999L, "invalid-x");
        assertEquals("[Alpha Band, Beta Trio]", names(artists));
        // The artist's id found in the list feeds the album query, and the album's id feeds the
        // song query.
        long alpha = idOf(artists, "Alpha Band");
        ContentQuery albums = MediaUtils.buildQuery(8, "invalid-x", alpha, "invalid-x");
        assertEquals("[Alpha Band|First Light]", names(albums));
        assertEquals("[Morning|Alpha Band|First Light|01 Morning.wav, Noon|Alpha Band|First Light|02 Noon.wav, "
                + "Evening|Alpha Band|First Light|03 Evening.wav]",
                rows(MediaUtils.buildQuery(9, "album_id", idOf(albums, "First Light"), "invalid-x"), true).toString());

        // Favourites' members come back in playlist order, Noon before Midnight.
        long favourites = idOf(MediaUtils.buildQuery(10, "invalid-x", -9999L, "invalid-x"), "Favourites");
        assertEquals("[Noon|Alpha Band|First Light|02 Noon.wav, Midnight|Beta Trio|Night Drive|02 Midnight.wav]",
                rows(MediaUtils.buildQuery(11, "invalid-x", favourites, "invalid-x"), true).toString());

        String dusk = "Dusk|Beta Trio|Night Drive|01 Dusk.wav";
        // Given a folder path, the query lists every song in that folder; given a selection and
        // its arguments, it lists only the named file.
        assertEquals("[" + dusk + ", Midnight|Beta Trio|Night Drive|02 Midnight.wav]",
                rows(MediaUtils.buildQuery(14, "invalid-x", -9999L, files.get(3).getParent()), true).toString());
        assertEquals("[" + dusk + "]", rows(MediaUtils.buildQuery(14, "invalid-x", -9999L, "_data IN (?)",
                new String[] { files.get(3).getPath() }), true).toString());

        // A playlist's members copied through its own query keep their audio ids.
        MediaQueryBuilder builder = new MediaQueryBuilder();
        builder.type = 11;
        builder.lKey = favourites;
        long copy = PlaylistUtils.getOrCreatePlaylist(resolver, "Copy");
        PlaylistUtils.addSongsToPlaylist(resolver, copy, builder.build());
        assertEquals(rows(MediaUtils.buildQuery(11, "invalid-x", favourites, "invalid-x"), true),
                rows(MediaUtils.buildQuery(11, "invalid-x", copy, "invalid-x"), true));
    }

    @Test
    public void tagsAreReadFromTheFile() {
        List<File> files = DeviceMedia.placeSongs(RuntimeEnvironment.getApplication());
        // Tags come from the file itself, in the order title, track, year, genre, artist, album.
        TagInfo info = MediaUtils.readTagInfo(files.get(0).getPath());
        assertEquals("Morning|1|2001|Rock|Alpha Band|First Light",
                info.title + "|" + info.track + "|" + info.year + "|" + info.genre + "|" + info.artist + "|" + info.album);
        // A missing file still yields a TagInfo whose fields all print as empty, rather than
        // throwing.
        info = MediaUtils.readTagInfo(new File(files.get(0).getParent(), "missing.mp3").getPath());
        assertEquals("", info.title + info.track + info.year + info.genre + info.artist + info.album);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedBitmapIsANewCircle() {
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        Bitmap round = BitmapUtils.getRoundedBitmap(src, 20);
        assertTrue(round != src && round.getWidth() == 40 && round.getHeight() == 40);
        // Pixel (1,1) lies about 27 pixels from the centre (20,20), beyond the radius of 20, so it
        // is transparent; the centre stays red and the source keeps its colour.
        assertEquals(0, Color.alpha(round.getPixel(1, 1)));
        assertEquals(Color.RED, round.getPixel(20, 20));
        assertEquals(Color.RED, src.getPixel(1, 1));
    }

    @Test
    public void rebuiltQueryMatches() {
        MediaQueryBuilder a = new MediaQueryBuilder();
        a.type = 14;
        // a builds its key and id at run time and b from literals, so the strings are equal in
        // content but are separate objects, and matches must compare content.
        a.sKey = new StringBuilder("_id IN (").append("?)").toString();
        a.ids = new String[] { String.valueOf(7L) };
        MediaQueryBuilder b = new MediaQueryBuilder();
        b.type = 14;
        b.sKey = "_id IN (?)";
        b.ids = new String[] { "7" };
        MediaQuery built = a.build();
        assertTrue(built.matches(b.build()));
    }

    private static int openFiles() {
        // Counts this process's open descriptors through Linux's /proc, so a stream left open
        // shows up as an extra entry.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumArtLoadsCloseTheirStreams() {
        List<File> files = DeviceMedia.placeSongs(RuntimeEnvironment.getApplication());
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "album_id" },
                "_data = ?", new String[] { files.get(0).getPath() }, null);
        c.moveToFirst();
        long album = c.getLong(0);
        c.close();
        // Counted after the cursor is closed, so the cursor does not weigh in.
        int before = openFiles();
        for (int i = 0; i < 10; i++) {
            // Each new cache misses, so each loads the cover again.
            assertNotNull(new SmallAlbumArtCache(RuntimeEnvironment.getApplication()).get(album));
            assertNotNull(new MediumAlbumArtCache(RuntimeEnvironment.getApplication()).get(album));
            assertNotNull(new LargeAlbumArtCache(RuntimeEnvironment.getApplication()).get(album));
        }
        // Ten rounds of three loads make 30 loads, so a stream left open by each load would add 30
        // entries; the bound of 5 leaves room for unrelated descriptors.
        int leaked = openFiles() - before;
        assertTrue("leaked " + leaked, leaked < 5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rippleRowMadeInCodeClicksAndRipplesToItsEnd() {
        final int[] clicked = { -1 };
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[] { "row" }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getView is overridden, so the resource id given to the ArrayAdapter is never
                // inflated and each row is a RippleView made in code.
                return new RippleView(getContext());
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
        // Measuring and laying out the list creates its child row, which is then given a 200 by
        // 100 box of its own.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        RippleView row = (RippleView) list.getChildAt(0);
        row.layout(0, 0, 200, 100);
        // Down and up at the same point inside the row make a click, which reaches the list's item
        // listener as position 0.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(0, clicked[0]);
        // Each frame is drawn on a fresh canvas, as a hardware-accelerated window records it.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // No assertion follows: the test fails only if one of the 45 draws throws.
        for (int i = 0; i < 45; i++) {
            row.draw(new Canvas(frame));
        }
    }

    @Test
    public void folderScanQueuesEveryFileBeforeItEnds() throws Exception {
        List<File> songs = DeviceMedia.placeSongs(RuntimeEnvironment.getApplication());
        // The copies go in a folder beside the placed songs' folder, not inside it.
        final File dir = new File(songs.get(0).getParentFile().getParentFile(), "Copies");
        dir.mkdirs();
        final File first = new File(dir, "a.wav");
        final File second = new File(dir, "b.wav");
        Files.copy(songs.get(0).toPath(), first.toPath());
        Files.copy(songs.get(1).toPath(), second.toPath());
        // Slow storage: the walk takes a second to reach the second file, while the first one's scan
        // completes.
        File slowDir = new File(dir.getPath()) {
            @Override
            public File[] listFiles() {
                // second is wrapped again so only the isDirectory check on it is slowed, while
                // first comes back at once.
                return new File[] { first, new File(second.getPath()) {
                    @Override
                    public boolean isDirectory() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        return false;
                    }
                } };
            }
        };
        MediaRescanner.scan(RuntimeEnvironment.getApplication(), slowDir, null);
        // Waits up to 500 × 20 ms, ten seconds, for the scanner's connection to be cleared, ending
        // early once it is.
        for (int i = 0; i < 500 && MediaRescanner.connection != null; i++) {
            Thread.sleep(20);
        }
        // Both copies must be in the store, so the scan has to keep going until the late second
        // file is queued.
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                "_data IN (?, ?)", new String[] { first.getPath(), second.getPath() }, null);
        assertEquals(2, c.getCount());
        c.close();
    }
}
