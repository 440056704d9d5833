/*
 * Passes debug and info messages unchanged to the platform log under the caller's tag.
 */
package com.sellator.aispeech.log;

import android.util.Log;

public class MyLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
