// Stands in for the device's audio decoder as the calling thread sees it: the device's codec is
// native and takes no notice of a Java interrupt, while Robolectric's codec gives up on an
// interrupted thread and keeps it interrupted, so that every later call fails as well. Each call
// here runs with the caller's interrupt set aside and hands it back afterwards. Registered for
// every test in robolectric.properties.
package com.belnefen.stubs;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.function.Supplier;

@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {

	@Implementation
	protected int native_dequeueInputBuffer(long timeoutUs) {
		return uninterrupted(() -> super.native_dequeueInputBuffer(timeoutUs));
	}

	@Implementation
	protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
		uninterrupted(() -> {
			super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
			return null;
		});
	}

	@Implementation
	protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		return uninterrupted(() -> super.native_dequeueOutputBuffer(info, timeoutUs));
	}

	private static <T> T uninterrupted(Supplier<T> call) {
		boolean interrupted = Thread.interrupted();
		try {
			return call.get();
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
