/*
 * Accepts directories and supported audio files for a folder scan. It rejects dot-prefixed names
 * other than .nomedia, and any name containing .lrc past its first character.
 */
package com.belnefen.utils;

import java.io.File;
import java.io.FileFilter;

final class AudioFileFilter implements FileFilter {
    @Override
    public final boolean accept(File pathname) {

        final String name = pathname.getName();
        if ((name.charAt(0) == '.') && (!name.toLowerCase().equals(".nomedia"))) {
            return false;
        }
        else if (name.toLowerCase().indexOf(".lrc") > 0) {
            return false;
        }
        else if (pathname.isFile()) {
            return MediaUtils.isSupportedAudioFile(name);
        }
        else {
            return true;
        }
    }
}
