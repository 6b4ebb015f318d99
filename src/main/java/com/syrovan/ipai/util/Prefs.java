/*
 * Static helpers over the app's private "userinfo" preferences file, looked up afresh on every
 * call through the application context. Every write commits synchronously and returns whether the
 * write reached storage.
 */
package com.syrovan.ipai.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrovan.ipai.MyApplication;

public final class Prefs {

    public static SharedPreferences getPrefs() {
        return MyApplication.app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    public static boolean remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        return editor.commit();
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public static boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        return editor.commit();
    }
}
