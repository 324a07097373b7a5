package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.auth.AccessToken;

/**
 * Keeps a Twitter access token and secret in the default shared preferences.
 */
public final class TwitterTokenStore
{
    public static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context context) {
        // The preferences are fetched once, from the first context passed in, and reused for every
        // later call.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * Stores the token and secret.
     * @param context the context
     * @param at the access token holding token and secret
     */
    public static void saveToken(Context context, AccessToken at) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.putString("belnefen_tw_token", at.getToken());
        ed.putString("belnefen_tw_secret", at.getTokenSecret());
        // commit writes synchronously, so the token is stored by the time this returns.
        ed.commit();
    }

    /**
     * Loads the token.
     * @param context the context.
     * @return the AccessToken
     */
    public static AccessToken loadToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // "invalid-x" is the value returned when a key is absent.
        String token = prefs.getString("belnefen_tw_token", "invalid-x");
        String secret = prefs.getString("belnefen_tw_secret", "invalid-x");
        AccessToken at = null;
        if (token != "invalid-x" || secret != "invalid-x") {
            at = new AccessToken(token, secret);
        }
        return at;
    }

    /**
     * Clears token information.
     * @param context the Context
     */
    public static void clearToken(Context context) {
        SharedPreferences.Editor ed = getPrefs(context).edit();
        ed.remove("belnefen_tw_token");
        ed.remove("belnefen_tw_secret");
        // Both keys are removed in one commit, so token and secret are cleared together.
        ed.commit();
    }

}
