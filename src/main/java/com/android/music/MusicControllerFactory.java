/*
 * Supplies the voice controller; each call returns a new instance bound to the given context.
 */
package com.android.music;

import android.content.Context;

public class MusicControllerFactory {
    public MusicVoiceController createController(Context context) {
        return new DangbeiMusicController(context);
    }
}
