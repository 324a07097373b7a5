/*
 * Declares the native engine that AudioProcessor drives; each method is bound to the shared
 * library loaded when the class initializes.
 */
package com.belnefen.library;

public class belnefenXTZ {
    public native void libraryInit (int libSize);
    public native void libraryRelease ();
    public native void setEnablePreSRC (boolean enable);
    public native void setSrcDecimation (int decimFactor);
    public native boolean getEnablePreSRC ();

    public native void sessionReset ();
    public native float sessionInitWithFormat (float fsIn, int srcType, int decimFactor);
    public native void enableFadeIn (float fadeTimeInSeconds);

    public native int frameProci16(byte[] bIn, int inLength);

    public native void setEnablePEQ (boolean enable);
    public native boolean getEnablePEQ();
    public native void setPeqMode (int mode, int preset);
    public native int getPeqMode();
    public native int getPeqPreset();

    public native void setPreGain (float linear);

    public native float getFsD ();

    static {
        // Runs once at class initialization; if the library cannot be loaded, UnsatisfiedLinkError
        // is thrown and the class is unusable.
        System.loadLibrary ("belnefen-xtz-shared");
    }
}
