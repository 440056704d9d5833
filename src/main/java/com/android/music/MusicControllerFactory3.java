package com.android.music;

import android.content.Context;

public class MusicControllerFactory3 {
    public MusicVoiceController createController(Context context) {
        return new QqMusicController(context);
    }
}
