/*
 * Builds a new QqMusicController bound to the given context on each call.
 */
package com.android.music;

import android.content.Context;

public class QqMusicControllerFactory {
    public MusicVoiceController createController(Context context) {
        return new QqMusicController(context);
    }
}
