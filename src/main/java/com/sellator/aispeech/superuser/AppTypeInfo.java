package com.sellator.aispeech.superuser;

/**
 * Holds default-package constants; only the music entry is defined here.
 */
public class AppTypeInfo {
    /**
     * No default music app: getDefaultPackage then turns to the suggested list.
     */
    public static final String DEFAULT_PACKAGE_MUSIC = "";
}
