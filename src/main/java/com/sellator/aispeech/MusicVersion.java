/*
 * Constants giving this module's version and the minimum AI SDK version.
 */
package com.sellator.aispeech;

public class MusicVersion {
    public static final int VERSION = 110;
    public static final int MIN_AI_SDK = 14232;
}
