/*
 * Stores each device's TuneIn token as Gson JSON in a private SharedPreferences file, keyed by the
 * device uuid. saveToken overwrites any token under the same uuid, and removing a uuid that has no
 * token does nothing.
 */
package com.zentalia.tuneIn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zentalia.tuneIn.bean.callback.RefreshTokenCallBack;

/**
 * The TuneIn token stored for each device, by the device's uuid.
 */
public class TuneInTokenUtils {
    private static final String PREFS = "tunein_token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The token stored for the uuid, null when there is none.
     */
    public static RefreshTokenCallBack getToken(Context context, String uuid) {
        String json = prefs(context).getString(uuid, null);
        return json == null ? null : new Gson().fromJson(json, RefreshTokenCallBack.class);
    }

    public static void saveToken(Context context, String uuid, RefreshTokenCallBack token) {
        // apply writes to disk in the background, but the in-memory copy changes at once, so a
        // getToken right after sees the new value.
        prefs(context).edit().putString(uuid, new Gson().toJson(token)).apply();
    }

    public static void removeToken(Context context, String uuid) {
        prefs(context).edit().remove(uuid).apply();
    }
}
