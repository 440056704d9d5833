/*
 * Wraps a single named preferences file, so callers read string settings from it by key and pass a
 * context on each call.
 */
package com.sellator.aispeech.superuser;

import android.content.Context;

/**
 * Reads one SharedPreferences file of the host's context.
 */
public class SharedPrefsCtl {
    private String prefsName;

    public SharedPrefsCtl(String prefsName) {
        this.prefsName = prefsName;
    }

    /**
     * Opens the file in private mode on every call and returns defValue when the key is absent.
     */
    public String load(Context context, String key, String defValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
