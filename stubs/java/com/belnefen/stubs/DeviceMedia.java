// Stands in for the songs a user keeps on the phone: five short tagged WAV files (one album with
// cover art) on the device's external storage, the device's media store over them, and one
// playlist "Favourites" made through that store.
package com.belnefen.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

public final class DeviceMedia {

    /** artist, album, genre, composer, year, then the album's track titles. */
    private static final String[][] ALBUMS = {
        {"Alpha Band", "First Light", "Rock", "Ann Writer", "2001", "Morning", "Noon", "Evening"},
        {"Beta Trio", "Night Drive", "Jazz", "Bob Composer", "2005", "Dusk", "Midnight"}};

    /**
     * Writes Music/<artist>/<album>/NN <title>.wav (2 s sine tones, 44100 Hz 16-bit stereo, a different
     * pitch each; "First Light" carries a cover), installs the media store and makes "Favourites"
     * (Noon, Midnight). Returns the files in album and track order.
     */
    public static List<File> placeSongs(Context context) {
        MediaStoreStandIn.tagOptions();
        List<File> files = new ArrayList<>();
        try {
            File music = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Music");
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(0xE0, 0x60, 0x20));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            for (String[] a : ALBUMS) {
                File dir = new File(music, a[0] + "/" + a[1]);
                dir.mkdirs();
                for (int i = 5; i < a.length; i++) {
                    File f = new File(dir, String.format(Locale.ROOT, "%02d %s.wav", i - 4, a[i]));
                    Files.write(f.toPath(), tone(440 * Math.pow(1.25, files.size())));
                    AudioFile af = AudioFileIO.read(f);
                    Tag tag = af.getTagOrCreateAndSetDefault();
                    tag.setField(FieldKey.TITLE, a[i]);
                    tag.setField(FieldKey.ARTIST, a[0]);
                    tag.setField(FieldKey.ALBUM, a[1]);
                    tag.setField(FieldKey.GENRE, a[2]);
                    tag.setField(FieldKey.COMPOSER, a[3]);
                    tag.setField(FieldKey.YEAR, a[4]);
                    tag.setField(FieldKey.TRACK, "" + (i - 4));
                    if (a == ALBUMS[0]) {
                        Artwork art = ArtworkFactory.getNew();
                        art.setBinaryData(png.toByteArray());
                        art.setMimeType("image/png");
                        art.setPictureType(3);
                        tag.setField(art);
                    }
                    af.commit();
                    files.add(f);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The storage that holds them is mounted, as on the phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?",
                new String[] {"Favourites"}, null)) {
            if (c.getCount() == 0) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Audio.Playlists.NAME, "Favourites");
                Uri members = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL,
                        ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v)));
                for (int i = 1; i <= 2; i++) {
                    try (Cursor s = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
                            "_data = ?", new String[] {files.get(i * 3 - 2).getPath()}, null)) {
                        s.moveToFirst();
                        ContentValues m = new ContentValues();
                        m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, s.getLong(0));
                        m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                        resolver.insert(members, m);
                    }
                }
            }
        }
        return files;
    }

    /** A RIFF/WAVE file of a 2 s sine tone, 44100 Hz, 16-bit, stereo. */
    static byte[] tone(double hz) {
        int frames = 44100 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
            b.putShort(s).putShort(s);
        }
        return b.array();
    }
}
