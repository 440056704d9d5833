package com.sellator.aispeech.utils;

import android.content.Context;
import android.content.Intent;

public class WordsUtils {
    /**
     * The text after the first occurrence of word; the text unchanged when word is absent.
     */
    public static String deleteSpecialWordAndBefore(String text, String word) {
        // Only the first occurrence counts: 播放歌播放 with 播放 gives 歌播放. An empty word matches at 0
        // and returns the text whole.
        int index = text.indexOf(word);
        return index < 0 ? text : text.substring(index + word.length());
    }

    /**
     * The text up to and including the first occurrence of word; empty when word is absent.
     */
    public static String getSpecialWordAndBefore(String text, String word) {
        // An empty word matches at 0 and gives the empty string.
        int index = text.indexOf(word);
        return index < 0 ? "" : text.substring(0, index + word.length());
    }

    public static String deleteStartWords(String text, String word) {
        // Strips one leading copy only; a repeated prefix keeps its later copies.
        return text.startsWith(word) ? text.substring(word.length()) : text;
    }

    public static String deleteEndWords(String text, String word) {
        // Strips one trailing copy only.
        return text.endsWith(word) ? text.substring(0, text.length() - word.length()) : text;
    }

    public static String deleteSpecialWord(String text, String word) {
        // Removes every occurrence, not just the first.
        return text.replace(word, "");
    }

    public static String replaceSpecialWord(String text, String from, String to) {
        return text.replace(from, to);
    }

    /**
     * Asks the host's synthesizer service to speak the text; the plug-in runs in the host's context.
     */
    public static void sendAudioTextToSynthesizerService(Context context, String text) {
        // The same action carries a file name in sendAudioFileToSynthesizerService; only the extra
        // key differs.
        Intent intent = new Intent("com.sellator.aispeech.action.synthesizer").setPackage(context.getPackageName());
        context.startService(intent.putExtra("text", text));
    }

    public static void sendAudioFileToSynthesizerService(Context context, String fileName) {
        // This differs from the text variant only in the extra key: file instead of text.
        Intent intent = new Intent("com.sellator.aispeech.action.synthesizer").setPackage(context.getPackageName());
        context.startService(intent.putExtra("file", fileName));
    }

    /**
     * Asks the host's behaviour service to press the key.
     */
    public static void requireKeyActionDefault(Context context, int keyCode) {
        Intent intent = new Intent("com.sellator.aispeech.action.behavior").setPackage(context.getPackageName());
        context.startService(intent.putExtra("action", "key").putExtra("keyCode", keyCode));
    }
}
