/*
 * Persists the app's settings and the last playback query in the default SharedPreferences, which
 * getPrefs caches once in the static prefs field. Most settings are a getter and setter pair over
 * one key. The getter supplies the value returned when nothing is stored, and the setter writes
 * with commit. saveItem and getPlaybackItem form a round trip: one MediaQuery is spread over
 * several keys prefixed with PREF_APP_NAME and then rebuilt through MediaQueryBuilder.
 * clearPlaybackItem removes the _type key that getPlaybackItem tests for. Float arrays and id
 * lists are stored as comma-joined strings that end with a trailing comma.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class AppPrefs {

    /**
     * PREF_APP_NAME is also the prefix of every playback item key; for example, the title is
     * stored under "belnefen_title".
     */
    public static final String PREF_APP_NAME                 = "belnefen";
    public static final String PREF_SHUFFLE                  = "belnefen_shuffle";
    public static final String PREF_REPEAT                   = "belnefen_repeat";
	public static final String PREF_GAIN                     = "belnefen_xtz_gain";
	public static final String PREF_DSP_ENABLED              = "belnefen_xtz_dsp_enabled";
	public static final String PREF_MODE                     = "belnefen_xtz_mode";
    public static final String PREF_HEADPHONE                = "belnefen_xtz_headphone";
    public static final String PREF_EARPHONE                 = "belnefen_xtz_earphone";
    public static final String PREF_TUNE                     = "belnefen_xtz_tune";
    public static final String PREF_THEME                    = "belnefen_theme";
	public static final String PREF_RESCAN                   = "belnefen_rescan";
    public static final String PREF_SORT_ORDER               = "belnefen_sort_order";
    public static final String PREF_RESUME                   = "belnefen_resume";
    public static final String PREF_SHOW_MEDIA_CONTROL       = "belnefen_default_media_controller";
    public static final String PREF_SHOW_VOL_BAR             = "belnefen_volume_bar";
    public static final String PREF_STREAMING_NSFW           = "belnefen_streaming_nsfw";
    public static final String PREF_AUDIO_BUFFER             = "belnefen_audio_buffer";
    public static final String PREF_FOLDER_PATHS             = "belnefen_folder_paths";
    public static final String PREF_DCT_VERSION_CODE         = "belnefen_dct_version_code";    
    
    /**
     * Filled by getPrefs on first use and reused afterwards, so every accessor in this class
     * shares one preferences instance.
     */
    public static SharedPreferences prefs = null;
    
	/**
	 * Sixteen steps from -6.0 to 1.5 at 0.5 spacing, indexed 0 to 15; index 12 holds "0", the same
	 * position as getGain's default.
	 */
	public static final String[] gainValues = {
			"-6.0", "-5.5", "-5.0", "-4.5", "-4.0", "-3.5", "-3", "-2.5", "-2", "-1.5",
			"-1", "-0.5", "0", "0.5", "1", "1.5"
	};
    
    /**
     * Stores the index, not the gain value itself; commit writes synchronously before returning.
     */
    public static void setGain(Context context, int index) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_GAIN, index);
		editor.commit();
    }
    
    public static int getGain(Context context) {
		// When no index is stored, 12 is returned, which is the position of "0" in gainValues.
		return getPrefs(context).getInt(PREF_GAIN, 12);
    }   
    
    public static boolean isDspEnabled(Context context) {
    	return getPrefs(context).getBoolean(PREF_DSP_ENABLED , true);
    }
    
    public static void setDspEnabled(Context context, boolean enabled) {
    	final SharedPreferences prefs = getPrefs(context);
    	final SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(PREF_DSP_ENABLED, enabled);
    	editor.commit();
    }
    
    public static void setMode(Context context, int mode) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_MODE, mode);
		editor.commit();
    }
    
    public static int getMode(Context context) { 
		return getPrefs(context).getInt(PREF_MODE, 0);
    }
    
    /**
     * The key depends on mode: 0 writes PREF_EARPHONE, 1 writes PREF_TUNE and 2 writes
     * PREF_HEADPHONE. Any other mode keeps the initial PREF_HEADPHONE, so mode 7 overwrites the
     * same value as mode 2.
     */
    public static void setProfileValue(Context context, int mode, int value) {
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
    	String key = PREF_HEADPHONE;
    	switch (mode) {
    		case 0:
    			key = PREF_EARPHONE;
    			break;
    		case 1:
    			key = PREF_TUNE;
    			break;
    		case 2:
    			key = PREF_HEADPHONE;
    			break;
    	}
		editor.putInt(key, value);
		editor.commit();
    }
    
    /**
     * Generic read of any int key with 0 as the default, for example the profile keys written by
     * setProfileValue; a missing key and a stored 0 look the same.
     */
    public static int getIntPref(Context context, String key) {
    	return getPrefs(context).getInt(key, 0);
    }
    
    /**
     * Every accessor goes through here, so the default preferences are looked up once and the
     * context passed on later calls is not used.
     */
    private static SharedPreferences getPrefs(Context context) {
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	}
    	return prefs;
    }

    /**
     * Writes every field of the query through one editor, so a single commit stores them together.
     */
    public static void saveItem(Context context, MediaQuery item) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        final boolean customized = item.isCustomized();
        // A customized query is saved with type 3 instead of its own type; the _customized flag
        // below records the same fact separately.
        editor.putInt(PREF_APP_NAME + "_type", item.isCustomized() ? 3 : item.getType());
        editor.putLong(PREF_APP_NAME + "_lkey", item.getLKey());
        editor.putString(PREF_APP_NAME + "_skey", item.getSKey());
        editor.putString(PREF_APP_NAME + "_keycolumn", item.getKeyColumn());
        editor.putLong(PREF_APP_NAME + "_lextraarg", item.getLExtraArg());
        editor.putString(PREF_APP_NAME + "_title", item.getTitle());
        editor.putInt(PREF_APP_NAME + "_exescreen", item.getExeScreen());
        editor.putBoolean(PREF_APP_NAME + "_customized", customized);
        // Ids are joined with a trailing comma, so ["a","b"] becomes "a,b,"; getPlaybackItem
        // splits with StringTokenizer, which yields no empty piece after the last comma.
        String[] customList = item.getIds();
        if (customList != null) {
	        final StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < customList.length; i++) {
	        	sb.append(customList[i]).append(",");
	        }
	        editor.putString(PREF_APP_NAME + "_args", sb.toString());
        }
        else {
        	// Putting null through the editor removes the key. getPlaybackItem then sees its
        	// "invalid-x" default and rebuilds the ids as null.
        	editor.putString(PREF_APP_NAME + "_args", null);
        }
        editor.commit();
    }
    
    public static boolean isShuffle(Context context) {
    	return getPrefs(context).getBoolean(PREF_SHUFFLE, false);
    }
    
    public static void setShuffle(Context context, boolean shuffle) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_SHUFFLE, shuffle);
    	editor.commit();
    }
        
    public static int getRepeat(Context context) {
    	return getPrefs(context).getInt(PREF_REPEAT, 51);
    	
    }
    
    public static void setRepeat(Context context, int repeat) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putInt(PREF_REPEAT, repeat);
    	editor.commit();
    }
    
    public static int getTheme(Context context) {
    	return getPrefs(context).getInt(PREF_THEME, 1);
    }
    
    public static void setTheme(Context context, int theme) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putInt(PREF_THEME, theme);
    	editor.commit();
    }
    
    public static boolean isRescan(Context context) {
    	return getPrefs(context).getBoolean(PREF_RESCAN, true);
    }
    
    public static void setRescan(Context context, boolean rescan) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_RESCAN, rescan);
    	editor.commit();
    }
    
    public static int getSortOrder(Context context) {
    	return getPrefs(context).getInt(PREF_SORT_ORDER, 0);
    }
    
    public static void setSortOrder(Context context, int sortOrder) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putInt(PREF_SORT_ORDER, sortOrder);
    	editor.commit();
    }
    
    public static boolean isResume(Context context) {
        return getPrefs(context).getBoolean(PREF_RESUME, false);
    }
    
    public static void setResume(Context context, boolean resume) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_RESUME, resume);
    	editor.commit();
    }

    public static boolean isDefaultMediaController(Context context) {
    	return getPrefs(context).getBoolean(PREF_SHOW_MEDIA_CONTROL, true);
    }
    
    public static void setDefaultMediaController(Context context, boolean enabled) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_SHOW_MEDIA_CONTROL, enabled);
    	editor.commit();
    }
    
    public static boolean isVolumeBar(Context context) {
    	return getPrefs(context).getBoolean(PREF_SHOW_VOL_BAR, false);
    }
    
    public static void setVolumeBar(Context context, boolean show) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_SHOW_VOL_BAR, show);
    	editor.commit();
    }        
    
    public static boolean isStreamingNsfw(Context context) {
    	return getPrefs(context).getBoolean(PREF_STREAMING_NSFW, true);
    }
    
    public static void setStreamingNsfw(Context context, boolean enabled) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putBoolean(PREF_STREAMING_NSFW, enabled);
    	editor.commit();
    }
    
    public static int getAudioBuffer(Context context) {
    	return getPrefs(context).getInt(PREF_AUDIO_BUFFER, 0);
    }
    
    public static void setAudioBuffer(Context context, int bufferMs) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	editor.putInt(PREF_AUDIO_BUFFER, bufferMs);
    	editor.commit();
    }
    
	@SuppressWarnings("unchecked")
	public static ArrayList getFolderPaths(Context context) {
    	// A new empty HashSet is the default, so a list that was never saved comes back as an
    	// empty ArrayList, not null. The order follows the set's iteration, not the order given to
    	// setFolderPaths.
    	final Set<String> set = getPrefs(context).getStringSet(PREF_FOLDER_PATHS, new HashSet<String>());
    	return new ArrayList<String>(set);
	}
	
	public static void setFolderPaths(Context context, ArrayList folderPaths) {
    	final SharedPreferences.Editor editor = getPrefs(context).edit();
    	// Copying into a HashSet drops duplicate paths along with the list's order.
    	editor.putStringSet(PREF_FOLDER_PATHS, new HashSet<String>(folderPaths));
    	editor.commit();
	}
	
	public static int getDctVersionCode(Context context) {
		// Returns -9 until setDctVersionCode has stored a value.
		return getPrefs(context).getInt(PREF_DCT_VERSION_CODE, -9);
	}
	
	public static void setDctVersionCode(Context context, int value) {
    		final SharedPreferences.Editor editor = getPrefs(context).edit();
    		editor.putInt(PREF_DCT_VERSION_CODE, value);
    		editor.commit();
	}
	
	/**
	 * Each value is written in Float's string form plus a comma, so {1.0f, 2.5f} becomes
	 * "1.0,2.5,".
	 */
	public static void saveFloatArray(Context context, String key, float[] floatArray) {
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < floatArray.length; i++) {
			sb.append(floatArray[i]).append(",");
		}
		editor.putString(key, sb.toString());
		editor.commit();
	}
	
	/**
	 * Reads back what saveFloatArray stored; null when the key is missing.
	 */
	public static float[] getFloatArray(Context context, String key) {
		final String value = getPrefs(context).getString(key, null);
		if (value == null) {
			return null;
		}
		// String.split drops trailing empty strings, so "1.0,2.5," yields two items and the array
		// length matches the one that was saved.
		final String[] items = value.split(",");
		final float[] floatArray = new float[items.length];
		for (int i = 0; i < items.length; i++) {
			floatArray[i] = Float.parseFloat(items[i]);
		}
		return floatArray;
	}
	
    public static MediaQuery getPlaybackItem(Context context) {    
        final SharedPreferences prefs = getPrefs(context);
        MediaQuery item = null;
        // A stored _type marks a saved item; -9 only stands for a missing key, so after
        // clearPlaybackItem this method returns null.
        if (prefs.getInt(PREF_APP_NAME + "_type", -9) != -9) {
            final String argList = prefs.getString(PREF_APP_NAME + "_args", "invalid-x");

            final ArrayList<String> items = new ArrayList<String>();
            
            if (!argList.equals("invalid-x") && argList != null) {
                final StringTokenizer tkn = new StringTokenizer(argList, ",");
                while(tkn.hasMoreTokens()) {
                    final String id = tkn.nextToken();
                    if (id != null && id.length() > 0) {
                        items.add(id);
                    }
                }
            }
            
            String[] data = null;
            // An empty or missing id list leaves data null rather than a zero-length array,
            // matching a query that was saved with null ids.
            if (items.size() > 0) {
                data = items.toArray(new String[items.size()]);
            }

            final MediaQueryBuilder builder = new MediaQueryBuilder();
            // Missing fields get sentinel values: -9 for ints, -9999L for longs and "invalid-x"
            // for strings. The builder receives them unchanged.
            builder.type = prefs.getInt(PREF_APP_NAME + "_type", -9);
            builder.lKey = prefs.getLong(PREF_APP_NAME + "_lkey", -9999L);
            builder.sKey = prefs.getString(PREF_APP_NAME + "_skey", "invalid-x");
            builder.keyColumn = prefs.getString(PREF_APP_NAME + "_keycolumn", "invalid-x");
            builder.lExtraArg = prefs.getLong(PREF_APP_NAME + "_lextraarg", -9999L);
            builder.title = prefs.getString(PREF_APP_NAME + "_title", "invalid-x");
            builder.exeScreen = prefs.getInt(PREF_APP_NAME + "_exescreen", -9);
            builder.customized = prefs.getBoolean(PREF_APP_NAME + "_customized", false);
            builder.ids = data;
            item = builder.build();
        }
        return item;
    }
    
    /**
     * Removing _type is what makes getPlaybackItem return null afterwards.
     */
    public static void clearPlaybackItem(Context context) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(PREF_APP_NAME + "_type");
        editor.remove(PREF_APP_NAME + "_lkey");
        editor.remove(PREF_APP_NAME + "_skey");
        editor.remove(PREF_APP_NAME + "_keycolumn");
        editor.remove(PREF_APP_NAME + "_lextraarg");
        editor.remove(PREF_APP_NAME + "_title");
        editor.remove(PREF_APP_NAME + "_customized");
        editor.commit();
    }
}
