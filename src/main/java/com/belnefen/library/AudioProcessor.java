/*
 * Wraps one shared native engine: getInstance creates it lazily, and the other methods forward
 * session setup, frame processing and equalizer and pre-SRC settings to it. AudioDecoder sets
 * pre-SRC, starts a session per source, resets it on seek and processes each decoded buffer
 * through it.
 */
package com.belnefen.library;

public class AudioProcessor
{
    private volatile static AudioProcessor instance;

    private belnefenXTZ engine = new belnefenXTZ();

    private AudioProcessor()
    {
        engine.libraryInit(65536);
        engine.setEnablePreSRC(true);
        engine.setSrcDecimation(4);
    }

    /**
     * Double-checked locking on the volatile field means only one thread constructs the engine.
     */
    public static AudioProcessor getInstance()
    {
        if (null == instance) {
            synchronized (AudioProcessor.class) {
                if (null == instance) {
                    instance = new AudioProcessor();
                }
            }
        }

        return instance;
    }

    /**
     * Clearing instance makes the next getInstance build and initialize a fresh engine.
     */
    public final void releaseEngine()
    {
        engine.libraryRelease();
        engine = null;
        instance = null;
    }

    public final void resetSession()
    {
        engine.sessionReset();
        // The fade-in is passed as 0.2 for fadeTimeInSeconds.
        engine.enableFadeIn(0.2f);
    }

    public final void initSession(float fs)
    {
        engine.sessionInitWithFormat(fs, 0, 2);
    }

    /**
     * AudioDecoder writes the returned count of bytes from the start of the same array.
     */
    public final int processFrames(byte[] buffer, int size)
    {
        return engine.frameProci16(buffer, size);
    }

    public final boolean isPeqEnabled()
    {
        return engine.getEnablePEQ();
    }

    public final void setPeqEnabled(boolean enabled)
    {
        // The native setter is called only when the value changes.
        if (engine.getEnablePEQ() != enabled) {
            engine.setEnablePEQ(enabled);
        }
    }

    public final void setPeqMode(int mode, int preset)
    {
        engine.setPeqMode(mode, preset);
    }

    public final int getPeqMode () {
        return engine.getPeqMode();
    }

    public final int getPeqPreset () {
        return engine.getPeqPreset();
    }

    public final void setPreSrcEnabled(boolean enabled)
    {
        engine.setEnablePreSRC(enabled);
    }

    public final void setSrcDecimation (int decimation)
    {
        engine.setSrcDecimation(decimation);
    }

    public final boolean isPreSrcEnabled()
    {
        return engine.getEnablePreSRC();
    }

    public final float getDownsampledRate()
    {
        return engine.getFsD();
    }

    public final void setPreGain(float level)
    {
        engine.setPreGain(level);
    }
}
