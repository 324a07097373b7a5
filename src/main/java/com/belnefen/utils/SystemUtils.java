/*
 * Two static helpers: one flips the immersive system-UI flags on a view, and one reports whether
 * the app context sees a connected network.
 */
package com.belnefen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import com.belnefen.xtzplayer.BelnefenApplication;

public final class SystemUtils {

    /** Toggle the immersive UI flags depending on the SDK version. */
    public static void toggleImmersiveFlags( final View view ) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        int uiOptions = view.getSystemUiVisibility();

        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // XOR toggles each flag, so calling this twice restores the original visibility; each
            // flag is touched only from the SDK level that introduced it.
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        view.setSystemUiVisibility(uiOptions);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) BelnefenApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as not connected.
        return netInfo != null && netInfo.isConnected();
    }
}
