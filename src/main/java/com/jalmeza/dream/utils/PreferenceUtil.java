/*
 * A single shared wrapper over the private SharedPreferences file "dream". init must be called
 * with a Context before any get or put, because mPreferences is null until then. Missing keys read
 * as "" for strings and 0 for ints, while longs use the caller's default. apply stores writes in
 * the background, but a read made right after a put already sees the new value.
 */
package com.jalmeza.dream.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private static final PreferenceUtil INSTANCE = new PreferenceUtil();

    private SharedPreferences mPreferences;

    public static PreferenceUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.mPreferences = context.getSharedPreferences("dream", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return this.mPreferences.getString(key, "");
    }

    public int getInt(String key) {
        return this.mPreferences.getInt(key, 0);
    }

    public long getLong(String key, long defValue) {
        return this.mPreferences.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        this.mPreferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        this.mPreferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        this.mPreferences.edit().putLong(key, value).apply();
    }
}
