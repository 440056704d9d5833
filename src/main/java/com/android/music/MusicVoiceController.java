/*
 * Base type for music voice controllers: subclasses must open the player, handle recognized text,
 * skip tracks and accept package settings, while isInstalled() and isSupported() return false
 * unless overridden.
 */
package com.android.music;

public abstract class MusicVoiceController {
    public boolean isInstalled() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public abstract boolean isInstalled(String packageName);

    public abstract void openMusic();

    public abstract boolean handleQueryText(String text);

    public abstract boolean handleVoiceText(String text);

    public abstract boolean handleSearchText(String text);

    public abstract void setDefaultPackage(String packageName);

    public abstract void previousSong();

    public abstract void nextSong();

    public abstract void setAction(String action);

    public abstract void setPackageName(String packageName);
}
