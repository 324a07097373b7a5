// Stands in for the device's media extractor and audio decoder, which Robolectric's MediaExtractor
// and MediaCodec lack. Every file on external storage is registered with Robolectric's extractor
// under its canonical path (the path the media store gives), as AudioDecoder.openSource passes it
// to setDataSource; each install replaces the previous registrations. A 16-bit PCM WAV file
// becomes one audio/raw track holding its samples, and a pass-through codec "decodes" them as the
// device's raw decoder does. Any other file gets a track without a mime type, so openSource fails
// on it as it does when a device's extractor rejects a file. Robolectric clears these registrations
// after each test, so call install after the files are placed, in every test. A stream is registered
// under its url with the bytes read from that url (register), as the device's extractor reads it.
package com.belnefen.stubs;

import android.media.MediaFormat;
import android.os.Environment;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public final class DeviceDecoder {
	private static final int BUFFER_SIZE = 16384;

	private DeviceDecoder() {
	}

	public static void install() {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
				new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
		ShadowMediaExtractor.reset();
		try {
			register(Environment.getExternalStorageDirectory().getCanonicalFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void register(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				register(child);
			}
		} else if (file.isFile()) {
			add(file.getPath(), Files.readAllBytes(file.toPath()));
		}
	}

	public static void register(String url) {
		try (InputStream in = new URL(url).openStream()) {
			add(url, in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void add(String path, byte[] bytes) {
		DataSource source = DataSource.toDataSource(path);
		ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		MediaFormat format = new MediaFormat();
		byte[] samples = new byte[0];
		if (wav.remaining() >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) {
			// Walks the RIFF chunks from "WAVE" on: "fmt " gives the format, "data" the samples.
			int rate = 0, channels = 0, bits = 0, tag = 0;
			for (int at = 12; at + 8 <= wav.limit(); ) {
				int id = wav.getInt(at), size = wav.getInt(at + 4), body = at + 8;
				if (size < 0 || size > wav.limit() - body) {
					break;
				}
				if (id == 0x20746d66 && size >= 16) {
					tag = wav.getShort(body);
					channels = wav.getShort(body + 2);
					rate = wav.getInt(body + 4);
					bits = wav.getShort(body + 14);
				} else if (id == 0x61746164 && tag == 1 && bits == 16 && channels > 0 && rate > 0) {
					int frameSize = 2 * channels;
					int length = size / frameSize * frameSize;
					samples = Arrays.copyOfRange(wav.array(), body, body + length);
					format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
					format.setLong(MediaFormat.KEY_DURATION, length / frameSize * 1000000L / rate);
					break;
				}
				at = body + size + (size & 1);
			}
		}
		ShadowMediaExtractor.addTrack(source, format, samples);
	}
}
