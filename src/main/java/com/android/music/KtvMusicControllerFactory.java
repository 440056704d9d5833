/*
 * Supplies a KtvMusicController built from the given context.
 */
package com.android.music;

import android.content.Context;

public class KtvMusicControllerFactory {
    public MusicVoiceController createController(Context context) {
        return new KtvMusicController(context);
    }
}
