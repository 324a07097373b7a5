// Stands in for the device's media extractor keeping its place in a track: Robolectric's extractor
// reads the samples DeviceDecoder registers but has no sample time and cannot seek. Here the time of
// the next sample follows the bytes read so far (16-bit PCM, at the track's rate and channel count),
// and seekTo moves the read position to the given time. Registered for every test in
// robolectric.properties.
package com.belnefen.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(MediaExtractor.class)
public class DeviceExtractor extends ShadowMediaExtractor {

	/** -1 once the selected track is read to its end, as the device reports it. */
	@Implementation
	protected long getSampleTime() {
		int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
		if (track < 0) {
			return -1;
		}
		int read = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
		return read < samples(track).length ? read / frameSize(track) * 1000000L / rate(track) : -1;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		// The mode argument is ignored here, while Android's extractor uses it to choose a sync
		// sample near the time.
		int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
		if (track >= 0) {
			long at = Math.max(0, timeUs) * rate(track) / 1000000L * frameSize(track);
			ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track] = (int) Math.min(at, samples(track).length);
			ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track] = 0;
		}
	}

	private Object info(int track) {
		return ReflectionHelpers.<List<?>>getField(this, "tracks").get(track);
	}

	private byte[] samples(int track) {
		return ReflectionHelpers.getField(info(track), "sampleData");
	}

	private int rate(int track) {
		return ReflectionHelpers.<MediaFormat>getField(info(track), "format").getInteger(MediaFormat.KEY_SAMPLE_RATE);
	}

	private int frameSize(int track) {
		return 2 * ReflectionHelpers.<MediaFormat>getField(info(track), "format").getInteger(MediaFormat.KEY_CHANNEL_COUNT);
	}
}
