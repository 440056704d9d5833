/*
 * Supplies a MusicCommandHandler, bound to the given context, as the MusicVoiceController.
 */
package com.android.music;

import android.content.Context;

public class MusicCommandHandlerFactory {

    public MusicVoiceController createController(Context appContext) {
        return new MusicCommandHandler(appContext);
    }
}
