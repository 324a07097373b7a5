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

        if (sdkVersion >= 14) {
            // View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            uiOptions ^= 2;
        }
        if (sdkVersion >= 16) {
            // View.SYSTEM_UI_FLAG_FULLSCREEN
            uiOptions ^= 4;
        }
        if (sdkVersion >= 19) {
            // View.SYSTEM_UI_FLAG_IMMERSIVE
            uiOptions ^= 0x1000;
        }

        view.setSystemUiVisibility(uiOptions);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) BelnefenApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // False both when there is no active network and when it is not connected.
        return netInfo != null && netInfo.isConnected();
    }
}
