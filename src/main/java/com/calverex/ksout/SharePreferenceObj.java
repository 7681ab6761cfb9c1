/*
 * Singleton wrapper around one private SharedPreferences file chosen by name in init; every method
 * reads or writes that file, so init must run before any of them or they fail on the null
 * preferences field.
 */
package com.calverex.ksout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences，使用前需调用 init
 */
public class SharePreferenceObj {

    private static SharePreferenceObj instance;

    private SharedPreferences preferences;

    public static synchronized SharePreferenceObj getInstance() {
        if (instance == null) {
            instance = new SharePreferenceObj();
        }
        return instance;
    }

    public void init(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean has(String key) {
        return preferences.contains(key);
    }

    public void saveInt(String key, int value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following getInt already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * @return 没有该键时返回 null
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
