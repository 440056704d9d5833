/*
 * Static helpers for the voice controller: they strip request phrasing from spoken text, recognize
 * open-the-player requests, turn spoken durations into seconds and match the query against a
 * singer list kept in the app cache directory. Others check installed packages and URL
 * reachability and return to the home screen. normalizeQuery and findSingerName are synchronized
 * on the class, so concurrent callers of those two run one at a time.
 */
package com.android.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.utils.WordsUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class MusicUtils {
    public static synchronized String normalizeQuery(String command) {
        String query = command;

        // Markers like "唱一首" are removed together with everything before them, so "给我唱一首X" becomes
        // "X"; later calls strip only leading words, with "请播放" tried before "播放".
        query = WordsUtils.deleteSpecialWordAndBefore(query, "唱一首");
        query = WordsUtils.deleteSpecialWordAndBefore(query, "点一首");
        query = WordsUtils.deleteSpecialWordAndBefore(query, "点一曲");
        query = WordsUtils.deleteSpecialWordAndBefore(query, "来一首");
        query = WordsUtils.deleteStartWords(query, "点首");
        query = WordsUtils.deleteStartWords(query, "我想听");
        query = WordsUtils.deleteStartWords(query, "我要听");
        query = WordsUtils.deleteStartWords(query, "我想唱");
        query = WordsUtils.deleteStartWords(query, "我要唱");
        query = WordsUtils.deleteStartWords(query, "点个");
        query = WordsUtils.deleteStartWords(query, "我要点");
        query = WordsUtils.deleteStartWords(query, "帮我点");
        query = WordsUtils.deleteStartWords(query, "请播放");
        query = WordsUtils.deleteStartWords(query, "播放");
        query = WordsUtils.deleteStartWords(query, "来首");
        // 立即唱 and 现在唱 are removed wherever they appear, not only at the start.
        query = WordsUtils.deleteSpecialWord(query, "立即唱");
        query = WordsUtils.deleteSpecialWord(query, "现在唱");
        query = WordsUtils.deleteStartWords(query, "搜索");
        query = WordsUtils.deleteStartWords(query, "查找");
        return query;
    }

    public static boolean isMusicQuery(String command) {
        // Uppercasing lets the English phrases and the K in "K歌" match in any case. Because &&
        // binds tighter than ||, the grouped test is one alternative among many, and the same
        // endings also match alone further down, so any text ending in 唱歌, K歌, 听歌 or 听音乐 counts.
        String upperCommand = command.toUpperCase();
        if (upperCommand.contains("QQ音乐") || upperCommand.contains("酷狗音乐") || upperCommand.contains("唱哒K歌") || upperCommand.endsWith("SPOTIFY") || upperCommand.contains("当贝音乐")
                || (upperCommand.endsWith("唱歌") || upperCommand.endsWith("K歌") || upperCommand.endsWith("听歌") || upperCommand.endsWith("听音乐")) && (upperCommand.contains("我要") || upperCommand.contains("我想") || upperCommand.contains("打开") || upperCommand.contains("开始"))
                || upperCommand.endsWith("OPEN MUSIC") || upperCommand.endsWith("PLAY MUSIC") || upperCommand.endsWith("PLAY SONG")
                || upperCommand.endsWith("唱歌") || upperCommand.endsWith("K歌") || upperCommand.endsWith("听歌") || upperCommand.endsWith("KTV")
                || upperCommand.endsWith("听音乐")
        ) {
            return true;
        }
        return false;
    }

    public static long parseDurationSeconds(String text) {
        // 两 is rewritten to 二 so "两分钟" parses like "二分钟".
        String query = WordsUtils.replaceSpecialWord(text, "两", "二");

        String hours = "";
        if (query.contains("小时")) {
            // Each unit takes the text up to and including its marker, which is then deleted so
            // the next unit sees only the rest; "一分三十秒" gives minutes "一分" and seconds "三十秒", so
            // 60 + 30 = 90.
            hours = WordsUtils.getSpecialWordAndBefore(query, "小时");
            query = WordsUtils.deleteSpecialWordAndBefore(query, "小时");
        }
        String minutes = "";
        if (query.contains("分")) {
            minutes = WordsUtils.getSpecialWordAndBefore(query, "分");
            query = WordsUtils.deleteSpecialWordAndBefore(query, "分");
        }
        String seconds = "";
        if (query.contains("秒")) {
            seconds = WordsUtils.getSpecialWordAndBefore(query, "秒");
        }

        // Absent units add nothing, so text without any number returns 0.
        long duration = 0;
        if (!TextUtils.isEmpty(hours)) {
            hours = BaseUtils.getChineseNumberString(hours);
            duration += BaseUtils.chineseToNumber(hours) * 3600;
        }
        if (!TextUtils.isEmpty(minutes)) {
            minutes = BaseUtils.getChineseNumberString(minutes);
            duration += BaseUtils.chineseToNumber(minutes) * 60;
        }
        if (!TextUtils.isEmpty(seconds)) {
            seconds = BaseUtils.getChineseNumberString(seconds);
            duration += BaseUtils.chineseToNumber(seconds);
        }
        return duration;
    }

    public static void goHome(Context context) {
        // Launches the home screen and also reports the home action to the behavior service.
        BaseUtils.baseLaunchHome(context);
        BaseUtils.sendHomeActionToBehaviorService(context);
    }

    /**
     * Follows redirects and treats status codes 100 to 399 as reachable; a connect failure, a 4xx
     * or 5xx status or any other exception gives false. The timeout applies separately to
     * connecting and to reading.
     */
    public static boolean isUrlReachable(String request, int timeOutMillis) {

        try {

            URL url = new URL(request);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setUseCaches(false);
            urlc.setInstanceFollowRedirects(true);
            urlc.setConnectTimeout(timeOutMillis);
            urlc.setReadTimeout(timeOutMillis);
            try {
                urlc.connect();
            } catch (Exception ce) {
                ce.printStackTrace();
                return false;
            }
            int code = urlc.getResponseCode();
            urlc.disconnect();
            if ((code < 100) || (code >= 400)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static synchronized String findSingerName(Context context, String query) {
        // The singer list is a UTF-8 file named singername in the app cache directory, one name
        // per line.
        String path = context.getCacheDir().getAbsolutePath() + File.separator;
        String singerNamePath = path + "singername";

        String singerName = "";
        int singerNameLength = 0;
        List<String> names = null;
        try {
            names = FileUtils.readLines(new File(singerNamePath), "UTF-8");
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (TextUtils.isEmpty(name)) continue;
                if (query.contains(name)) {
                    int nameLength = name.length();
                    // The longest contained name wins: with lines "AB" and "ABC" and a query
                    // containing "ABC", the result is "ABC"; ties keep the earlier line.
                    if (nameLength > singerNameLength) {
                        singerName = name;
                        singerNameLength = nameLength;
                    }
                }
            }
        } catch (Exception ex) {
        }

        // A missing or unreadable file is swallowed and yields an empty string, which callers
        // treat as no singer.
        return singerName;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        // Empty names return false without asking the package manager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        try {
            // Only NameNotFoundException is mapped to false; other exceptions from getPackageInfo
            // reach the caller.
            packageManager.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
