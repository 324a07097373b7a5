/*
 * Decodes the audio track of a file with MediaExtractor and MediaCodec, runs the 16-bit PCM
 * through the shared AudioProcessor and writes it to an AudioTrack on a thread of its own. The
 * call order is openSource first, which picks the track and sets the format, rates and engine
 * session, then start or startPaused, whose run builds the codec and track from that state. Other
 * threads steer a run through the paused and stopped flags, pauseLock, seekPending under the
 * extractor monitor, and the thread field. At end of stream the run asks the service for the next
 * track, and on errors it frees a semaphore permit and reports to the service.
 */
package com.belnefen.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.nio.ByteBuffer;

public final class AudioDecoder implements Runnable
{
    /**
     * Used as a lock as well: seekTo, getCurrentTimeUs and the run loop all synchronize on it, so
     * a seek never lands between a read and its advance.
     */
    private MediaExtractor extractor;
    /**
     * Format of the track where openSource's loop stopped: the first audio track, or the last
     * track read if none is audio.
     */
    private MediaFormat format;

    /**
     * Created and released by run; other threads pause, play and flush it through this field, and
     * it is null when no run holds a track.
     */
    private AudioTrack audioTrack;

    private long durationUs = 0;
    private int sampleRate = 0;
    /**
     * Stays 0 unless the source rate is above targetSampleRate; 0 makes run open the track at
     * sampleRate.
     */
    private int downsampleRate = 0;
    private int channelMask = 0;
    private int pcmEncoding = 0;

    private String mimeType = null;

    /**
     * Both flags are polled by the run loop on every pass.
     */
    private boolean paused = false;
    private boolean stopped = false;

    /**
     * Notified of start, completion and errors; run checks it for null before the start and
     * completion calls.
     */
    PlaybackService service = null;

    private AudioProcessor processor = AudioProcessor.getInstance();

    /**
     * A run keeps looping only while this field still points to its own thread, which is how start
     * retires an old run.
     */
    private Thread thread;

    /**
     * Monitor a paused run waits on; resume and start notify it.
     */
    private Object pauseLock = new Object();
    /**
     * Set by seekTo under the extractor lock and cleared by run once it has flushed the codec, so
     * no pre-seek samples are decoded.
     */
    private boolean seekPending;

    /**
     * Read once when the class loads: a preference value of 1 makes run size the track buffer at
     * five times the minimum instead of two.
     */
    public static boolean hiResEnabled = (AppPrefs.getAudioBuffer(BelnefenApplication.getAppContext()) == 1);
    private static final boolean useLollipopApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * 96000 on API 21 and above, otherwise 48000; sources above it get the engine's pre-SRC with
     * decimation 4.
     */
    private static final int targetSampleRate = (useLollipopApi) ? 96000 : 48000;

    public AudioDecoder(PlaybackService service)
    {
        this.service = service;
    }

    /**
     * Does nothing before openSource. The extractor moves to the closest sync sample, so playback
     * may resume slightly before or after timeUs.
     */
    public final void seekTo(long timeUs)
    {
        if (extractor != null) {
            // The decoder thread reads from the extractor under the same lock.
            synchronized (extractor) {
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                seekPending = true;
            }
            // The engine session is reset with a fade-in, and the track flush drops audio already
            // written from before the seek.
            processor.resetSession();

            if (audioTrack != null) {
                audioTrack.flush();
            }
        }
    }

    public final long getDurationUs()
    {
        return durationUs;
    }

    /**
     * Gives the time of the next sample the extractor will read, which runs ahead of what is heard
     * by the codec and track buffering, or -1 after the last sample; openSource must have run
     * first.
     */
    public final long getCurrentTimeUs()
    {
        synchronized (extractor) {
            return extractor.getSampleTime();
        }
    }

    public final String getMimeType()
    {
        return mimeType;
    }

    /**
     * Returns 0 when the source is ready and -1 for rates above 192000 or on any exception. If no
     * track is audio, the rates stay 0 and the method still returns 0.
     */
    public final int openSource(String path)
    {
        durationUs = 0;
        sampleRate = 0;
        downsampleRate = 0;
        channelMask = 0;
        pcmEncoding = 0;

        // A previous source's extractor is released before the new one takes the field.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        extractor = new MediaExtractor();

        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is selected; the break ends the search.
                if (mime.startsWith("audio/")) {
                    mimeType = mime;
                    extractor.selectTrack(i);
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);

                    try {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    } catch (Exception e) {
                        // With no rate in the header, the device's native output rate is assumed.
                        sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                    }

                    try {
                        // A count of 1 gives mono; any other count, including more than 2, is
                        // played as stereo.
                        channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                                            ? AudioFormat.CHANNEL_OUT_MONO
                                            : AudioFormat.CHANNEL_OUT_STEREO;
                    } catch (Exception e) {
                        channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                    }

                    pcmEncoding = AudioFormat.ENCODING_DEFAULT;

                    break;
                }
            }

            if (sampleRate > 192000) {
                return -1;
            }

            // For example, 44100 Hz turns pre-SRC off with decimation 1 and leaves downsampleRate
            // at 0, while 176400 Hz on API 21 or above turns it on with decimation 4 unless it is
            // already on, in which case the existing setting is kept.
            if (sampleRate <= targetSampleRate ) {
                processor.setPreSrcEnabled(false);
                processor.setSrcDecimation(1);
            } else if (!processor.isPreSrcEnabled()) {
                processor.setPreSrcEnabled(true);
                processor.setSrcDecimation(4);
            }

            processor.initSession(sampleRate);

            // The track then runs at the rate the engine reports after downsampling, not at the
            // file's rate.
            if (sampleRate > targetSampleRate) {
                downsampleRate = (int) processor.getDownsampledRate();
            }

            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final boolean isStopped()
    {
        return stopped;
    }

    /**
     * isPlaying is false while paused; isActive stays true then.
     */
    public final boolean isPlaying()
    {
        return thread != null && thread.isAlive() && !stopped && !paused;
    }

    public final boolean isActive()
    {
        return thread != null && thread.isAlive() && !stopped;
    }

    /**
     * The old thread is dropped, not stopped. Its loop exits once thread no longer refers to it
     * (a paused one is woken for that), and the new run waits on this object's monitor until the
     * old one returns.
     */
    public final void start()
    {
        if (null != thread && thread.isAlive()) {
            thread = null;
            // A paused old run waits on pauseLock; woken, it sees it was dropped.
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }

        paused = false;
        stopped = false;

        thread = new Thread(this);
        thread.start();
    }

    /**
     * The new run still builds the codec and track, calls play and onPlaybackStarted, then waits
     * at the first pause check until resume.
     */
    public final void startPaused()
    {
        if (null != thread && thread.isAlive()) {
            thread = null;
            // A paused old run waits on pauseLock; woken, it sees it was dropped.
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }

        paused = true;
        stopped = false;

        thread = new Thread(this);
        thread.start();
    }

    /**
     * The interrupt ends a pauseLock wait, so a paused run also sees the flag; the run then
     * releases codec and track and skips onTrackCompleted.
     */
    public final void stop()
    {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Besides stopping the run, this releases the native engine and the extractor, so openSource
     * is needed before playing again.
     */
    public final void releaseResources()
    {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }

        processor.releaseEngine();

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Requires start or startPaused to have set thread.
     */
    public final void pause()
    {
        if (!paused) {
            paused = true;
            if (thread.isAlive()) {
                if (audioTrack != null) { audioTrack.pause(); }
                // If this arrives before the run waits, its first wait ends at once with
                // InterruptedException and the loop waits again, since paused is still true.
                thread.interrupt();
            }
        }
    }

    /**
     * Requires start or startPaused to have set thread; the notify wakes a run waiting in the
     * pause branch.
     */
    public final void resume()
    {
        if (paused) {
            paused = false;
            if (thread.isAlive()) {
                if (audioTrack != null) { audioTrack.play(); }
                synchronized (pauseLock) {
                    pauseLock.notify();
                }
            }
        }
    }

    public final int getSampleRate()
    {
        return sampleRate;
    }

    /**
     * Synchronized on this, so a new run blocks until the previous one has returned and released
     * its codec and track; no two runs share audioTrack.
     */
    @Override
    public final synchronized void run() {
        MediaCodec codec = null;

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            boolean sawInputEOS = false;
            Thread localThread = Thread.currentThread();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // For example, 176400 Hz downsampled by the engine opens the track at the engine's
            // rate, while 44100 Hz opens it at 44100.
            int audioTrackRate = (downsampleRate == 0) ? sampleRate : downsampleRate;
            int minBufferSize = AudioTrack.getMinBufferSize(audioTrackRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // If getMinBufferSize returned 4000 bytes, the track buffer would be 8000 bytes, or
            // 20000 with hiResEnabled.
            int bufferSize = 2 * minBufferSize;

            if (hiResEnabled) {
                bufferSize = 5 * minBufferSize;
            }

            try {
                audioTrack = new AudioTrack
                        (AudioManager.STREAM_MUSIC,
                        audioTrackRate,
                        channelMask,
                        pcmEncoding,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                        );
                audioTrack.play();
            } catch (IllegalStateException e) {
                // If building or starting the track throws IllegalStateException, one more attempt
                // follows after a second; a second failure goes to the outer catch.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException err) {
                }

                audioTrack = new AudioTrack
                        (AudioManager.STREAM_MUSIC,
                        audioTrackRate,
                        channelMask,
                        pcmEncoding,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                        );
                audioTrack.play();
            }

            // A permit is added only when none is available, so this run adds at most one.
            if (PlaybackService.playbackSemaphore.availablePermits() == 0) {
                PlaybackService.playbackSemaphore.release();
            }

            if (service != null)
                service.onPlaybackStarted();

            ByteBuffer[] codecInputBuffers = null;
            ByteBuffer[] codecOutputBuffers = null;

            // Before API 21 buffers are reached through these arrays; later the per-index getters
            // are used.
            if (!useLollipopApi) {
               codecInputBuffers = codec.getInputBuffers();
               codecOutputBuffers = codec.getOutputBuffers();
            }

            byte[] outBufferData = null;

            // Ends when stop sets stopped or when start points thread at a newer run.
            while (!stopped && localThread == thread) {
                // stop(), resume() and start() end the wait; continue rechecks the flags before
                // any decoding.
                if (paused) {
                    synchronized (pauseLock) {
                        try {
                            // Rechecked under the lock, so that a resume or start just before
                            // is not missed.
                            if (paused && localThread == thread) {
                                pauseLock.wait();
                            }
                        } catch (InterruptedException err) {
                        }
                        continue;
                    }
                }

                if (sawInputEOS == false) {
                    // Flushing invalidates every input and output index held by the codec, so the
                    // pass restarts before dequeuing.
                    if (seekPending){
                        codec.flush();
                        seekPending = false;
                        continue;
                    }
                    // A timeout of 0 makes this non-blocking; a negative index means no free
                    // buffer, and the pass goes on to output.
                    int inputBufIndex = codec.dequeueInputBuffer(0);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = (useLollipopApi) ? codec.getInputBuffer(inputBufIndex) : codecInputBuffers[inputBufIndex];

                        // A seek from another thread waits until the sample is read and passed on.
                        try {
                            synchronized (extractor) {
                                int sampleSize = extractor.readSampleData(dstBuf, 0);
                                // A negative size means the extractor has no more samples; an
                                // empty buffer flagged end of stream is queued once and input
                                // stops.
                                if (sampleSize < 0) {
                                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    sawInputEOS = true;
                                } else {
                                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                                    extractor.advance();
                                }
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Also non-blocking; bufferInfo keeps the values of the last buffer dequeued.
                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

                if (outputBufIndex >= 0) {
                    ByteBuffer buf = (useLollipopApi) ? codec.getOutputBuffer(outputBufIndex) : codecOutputBuffers[outputBufIndex];

                    // The copy array is reused while decoded buffers keep the same size.
                    if (null == outBufferData || outBufferData.length != bufferInfo.size) {
                        outBufferData = new byte[bufferInfo.size];
                    }

                    buf.get(outBufferData);

                    buf.clear();

                    if (outBufferData.length > 0) {
                        // The processor works on the array and returns how many bytes of it to
                        // play; the blocking stream-mode write paces the loop to playback speed.
                        int bytesToWrite = processor.processFrames(outBufferData, outBufferData.length);
                        audioTrack.write(outBufferData, 0, bytesToWrite);
                    }

                    codec.releaseOutputBuffer(outputBufIndex, false);
                } else if (!useLollipopApi && outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This is a real channel count, unlike the channelMask field, so it can be
                    // compared with getChannelCount.
                    int channelCount = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // A new channel count rebuilds the track at the codec's output rate with the
                    // matching mask, leaving audioTrackRate out.
                    if (audioTrack.getChannelCount() != channelCount) {
                        audioTrack.flush();
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                        audioTrack = new AudioTrack
                                (AudioManager.STREAM_MUSIC,
                                        codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                        (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                                        pcmEncoding,
                                        bufferSize,
                                        AudioTrack.MODE_STREAM
                                        );
                        audioTrack.play();
                    } else {
                        // The local sampleRate shadows the field, which is left unchanged. For
                        // example, if the header said 44100 but the decoder outputs 48000, the
                        // track is set to 48000; with downsampling the track keeps audioTrackRate.
                        if (downsampleRate == 0) {
                            int sampleRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            audioTrack.setPlaybackRate(sampleRate);
                        } else {
                            audioTrack.setPlaybackRate(audioTrackRate);
                        }
                    }
                }

                // The loop ends once the buffer flagged end of stream has been dequeued.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

            codec.flush();
            codec.stop();
            codec.release();
            codec = null;

            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;

            // Only a run that ended at end of stream, not stopped or replaced, asks the service
            // for the next track; false marks the decoder stopped.
            if (!stopped && localThread == thread && service != null && !service.onTrackCompleted()) {
                stopped = true;
            }
        } catch (Exception e) {
            // A failure anywhere in the run frees a semaphore permit if none is available and
            // reports the error to the service.
            e.printStackTrace();

            if (PlaybackService.playbackSemaphore.availablePermits() == 0) {
                PlaybackService.playbackSemaphore.release();
            }

            service.onPlaybackError();
        } finally {
            // Reached with codec or track still held only when an exception skipped the normal
            // release above.
            if (codec != null) {
                codec.release();
            }

            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }
}
