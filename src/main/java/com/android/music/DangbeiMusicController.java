/*
 * Turns recognized speech text into commands for an external music player package.
 * handleVoiceCommand tests the text against keyword rules in a fixed order, and the first match
 * either broadcasts an operation URI, speaks a reply or opens the player. Text that matches no
 * rule is cleaned by MusicUtils.normalizeQuery, split into singer and song (from a "的歌" suffix or
 * the cached singer list) and sent to the player's search activity as a URI. Query, search and
 * voice text all take this same path. Operation codes and play modes are plain int fields written
 * into the type= and play_mode= query parameters.
 */
package com.android.music;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.log.MyLog;
import com.sellator.aispeech.utils.WordsUtils;

public class DangbeiMusicController extends MusicVoiceController {
    /**
     * Operation codes written as the type= value of the operate URI by sendOperate, sendPlayMode
     * (PLAY_MODE) and sendSeek (FAST_FORWARD, FAST_REWIND, SEEK_TO).
     */
    int PAUSE = 1;
    int PLAY = 2;
    int STOP = 3;
    int NEXT = 4;
    int PREVIOUS = 5;
    int CLOSE = 6;
    int PLAY_MODE = 7;
    int ACTION_EIGHT = 8;
    int FAST_FORWARD = 9;
    int FAST_REWIND = 10;
    int SEEK_TO = 11;
    int FAVORITE = 12;
    int UNFAVORITE = 13;
    int CHANGE_SONG = 14;
    int BACKGROUND_PLAY = 15;
    int CANCEL_BACKGROUND_PLAY = 16;
    int SOFT_DECODE = 17;
    int HARD_DECODE = 18;
    int SHOW_PLAYLIST = 19;
    int SCREEN_SAVER = 20;

    /**
     * Play-mode values sent as play_mode= together with type PLAY_MODE; LIST_LOOP_MODE is also the
     * play_mode of every search URI.
     */
    int LIST_LOOP_MODE = 2;
    int SINGLE_LOOP_MODE = 1;
    int RANDOM_MODE = 3;

    private Context context;
    private String logTag = "DbMusic";

    private String defaultPackage = null;

    public DangbeiMusicController(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty string when no listed singer name occurs in the query.
     */
    private String findSingerName(String query) {
        return MusicUtils.findSingerName(context, query);
    }

    /**
     * Returns false when no positive duration is parsed, and the caller returns that result.
     */
    private boolean handleSeekCommand(String query) {
        // Direction defaults to forward, and any "退" (back) turns it into rewind. A "到" (to) makes
        // the seek absolute, and sendSeek then replaces the direction with SEEK_TO, so "快进到一分钟"
        // becomes a jump to 60 seconds rather than a 60-second skip.
        int operate = FAST_FORWARD;
        if (query.contains("退")) {
            operate = FAST_REWIND;
        }
        // The long total is narrowed to int; text where no number was found gives 0 and therefore
        // false.
        int seeks = (int) MusicUtils.parseDurationSeconds(query);
        if (seeks > 0) {
            if (query.contains("到")) {
                //秒
                sendSeek(query, operate, seeks, true);
            } else {
                //秒
                sendSeek(query, operate, seeks, false);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isInstalled(String pkg) {
        // Checks the fixed player package name through the package manager.
        return MusicUtils.isPackageInstalled(context, "com.dangbei.dbmusic");
    }

    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong qq music");
        sendOperate(NEXT);
    }

    @Override
    public boolean handleQueryText(String text) {
        // Query, search and voice text are all handled by the same keyword and search logic.
        return handleVoiceCommand(context, text);
    }

    @Override
    public boolean handleSearchText(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public void setAction(String action) {

    }

    @Override
    public void setPackageName(String packageName) {

    }

    @Override
    public void setDefaultPackage(String packageName) {
        this.defaultPackage = packageName;
    }

    /**
     * Replies by speech in both cases; only when the package is missing is the install service
     * started, with a search phrase for the app.
     */
    private void promptMusicInstall() {
        if (MusicUtils.isPackageInstalled(context, "com.dangbei.dbmusic")) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装当贝音乐，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版音乐软件");
            BaseUtils.startAppInstallServiceForce(context, null, "下载当贝酷狗音乐");
        }
    }

    @Override
    public boolean isInstalled() {
        return false;
    }

    @Override
    public boolean handleVoiceText(String text) {
        return handleVoiceCommand(context, text);
    }

    @Override
    public void openMusic() {
        MyLog.d(logTag, "open music");
        try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry; the NullPointerException from addFlags is then caught and answered by speech,
            // as is a failure of startActivity.
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.dangbei.dbmusic");
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // clears activities above an existing instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception ex) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备添加语音音乐功能");
        }
    }

    @Override
    public void previousSong() {
        MyLog.i(logTag, "preSong qq music");
        sendOperate(PREVIOUS);
    }

    private boolean handleVoiceCommand(Context context, String command) {
        String query = "";
        // Null context or empty text is rejected before any keyword test.
        if (TextUtils.isEmpty(command) || context == null) {
            return false;
        }

        // Install requests are tested first, so a download request that names the app is not
        // treated as an open-app command by isMusicQuery below.
        if ((command.contains("当贝音乐") || command.contains("酷狗音乐")) && (command.contains("下载") || command.contains("安装"))) {
            promptMusicInstall();
            return true;
        }

        // Opening the app, or closing it when "关闭" (close) appears, ends handling here; these
        // commands never reach the search path.
        if (MusicUtils.isMusicQuery(command)) {
            if (command.contains("关闭")) {
                sendOperate(CLOSE);
            } else {
                openMusic();
            }
            return true;
        }

        // The first matching branch wins, so a word tested earlier takes priority ("换一首" is caught
        // here as NEXT). Several branches also require fewer than 6 characters, so a short command
        // like "暂停" (2 characters) acts as a control while a longer sentence containing the
        // keyword falls to later branches or to the song search.
        if (command.contains("下一首") || command.contains("切歌") || command.contains("不要这首歌") ||
                command.contains("换一首") || command.contains("跳过这首歌") || command.contains("不听这首歌") ||
                command.contains("不唱这首歌") || command.contains("下一曲") || command.contains("下一个")) {
            sendOperate(NEXT);
            return true;
        } else if ((command.contains("暂停") || command.contains("停止播放") || command.contains("停止k歌") || command.contains("停止唱")) && (command.length() < 6)) {
            sendOperate(PAUSE);
            return true;
        } else if ((command.contains("停止") || command.contains("返回") || command.contains("结束") || command.contains("退出")) && (command.length() < 6)) {
            sendOperate(STOP);
            return true;
        } else if (command.contains("上一首") || command.contains("上一曲") || command.contains("上一个")) {
            sendOperate(PREVIOUS);
            return true;
        } else if ((command.contains("换一首") || command.contains("换一曲")) && (command.length() < 6)) {
            sendOperate(CHANGE_SONG);
            return true;
        } else if (command.contains("播放列表")) {
            sendOperate(SHOW_PLAYLIST);
            return true;
        } else if (command.contains("播放") && command.length() < 6 && !command.contains("后台播放") && !command.contains("列表播放")
                && !command.contains("单曲播放") && !command.contains("随机播放")) {
            sendOperate(PLAY);
            return true;
        } else if ((command.contains("快进") || command.contains("前进") || command.contains("向前")) && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
            return handleSeekCommand(command);
        } else if ((command.contains("快退") || command.contains("倒退") || command.contains("后退")) && (command.contains("分") || command.contains("秒") || command.contains("小时"))) {
            return handleSeekCommand(command);
        } else if ((command.contains("快进") || command.contains("前进") || command.contains("向前")) && (command.length() < 6)) {
            sendOperate(FAST_FORWARD);
            return true;
        } else if ((command.contains("快退") || command.contains("倒退") || command.contains("后退")) && (command.length() < 6)) {
            sendOperate(FAST_REWIND);
            return true;
        } else if (command.contains("第") && command.contains("首")) {
            String w = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(w)) {
                BaseUtils.chineseToNumber(w);
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else if (command.contains("第") && command.contains("个")) {
            String w = BaseUtils.getChineseNumberString(command);
            if (!TextUtils.isEmpty(w)) {
                BaseUtils.chineseToNumber(w);
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
                return true;
            }
        } else if ((command.contains("收藏") || command.contains("保存")) && command.contains("这首歌") && !command.contains("取消收藏")) {
            sendOperate(FAVORITE);
            return true;
        } else if ((command.equals("收藏") || command.contains("存一下")) && command.length() < 8) {
            sendOperate(FAVORITE);
            return true;
        } else if (command.contains("取消收藏")) {
            sendOperate(UNFAVORITE);
            return true;
        } else if ((command.contains("后台播放"))) {
            if (command.contains("取消") || command.contains("关闭")) {
                sendOperate(CANCEL_BACKGROUND_PLAY);
            } else {
                sendOperate(BACKGROUND_PLAY);
            }
            return true;
        } else if (command.contains("切换") && command.contains("软解")) {
            sendOperate(SOFT_DECODE);
            return true;
        } else if (command.contains("切换") && command.contains("硬解")) {
            sendOperate(HARD_DECODE);
            return true;
        } else if ((command.contains("列表播放"))) {
            // Play-mode requests go through sendPlayMode, which sends type PLAY_MODE with the mode
            // value instead of a bare operation code.
            sendPlayMode(LIST_LOOP_MODE);
            return true;
        } else if ((command.contains("单曲循环") || command.contains("单曲播放"))) {
            sendPlayMode(SINGLE_LOOP_MODE);
            return true;
        } else if ((command.contains("随机播放"))) {
            sendPlayMode(RANDOM_MODE);
            return true;
        } else if ((command.contains("打") && command.contains("屏保"))) {
            sendOperate(SCREEN_SAVER);
            return true;
        }

        // Text not matched above is treated as a song or singer search, with request phrasing
        // stripped first.
        query = MusicUtils.normalizeQuery(command);

        if (TextUtils.isEmpty(query)) return false;

        String singerName = "";
        String songName = query;

        try {
            //"某某的歌"：去掉后缀后剩下的部分作为歌手名
            if (query.endsWith("的歌")) {
                // A leading 唱 or 听 left after normalization is dropped from the singer, and the
                // song name is cleared so the search is by singer only.
                singerName = WordsUtils.deleteEndWords(query, "的歌");
                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                singerName = WordsUtils.deleteStartWords(singerName, "听");
                query = singerName;
                songName = "";
            }
        } catch (Exception ex) {
            // The exception is only printed; handling continues with whatever values were set
            // before it.
            ex.printStackTrace();
        }

        // Removes a trailing "的歌" when the branch above did not; text that was only "的歌" ends up
        // empty and is rejected.
        query = WordsUtils.deleteEndWords(query, "的歌");
        if (TextUtils.isEmpty(query)) {
            return false;
        }

        // The cached list is consulted only when no singer came from the "的歌" form.
        if (TextUtils.isEmpty(singerName)) {
            //查找歌手名
            singerName = findSingerName(query);
        }

        boolean isSinger = !TextUtils.isEmpty(singerName);
        //获取歌曲名称
        if (isSinger) {
            // The song name is what follows the singer, trying "singer的" first and then the bare
            // name; for query "ABC的XYZ" with singer "ABC" this gives "XYZ".
            songName = WordsUtils.deleteSpecialWordAndBefore(query, singerName + "的");
            songName = WordsUtils.deleteSpecialWordAndBefore(songName, singerName);
        }

        // The search URI carries key, singer, play_mode and song; play_mode is fixed at list loop
        // (2), and singer or song may be empty.
        String dataString = "music://com.dangbei.dbmusic/search_voice?key=" + query + "&singer=" + singerName
                + "&play_mode=" + LIST_LOOP_MODE + "&song=" + songName;
        try {
            Intent intent = new Intent();
            // An explicit component plus action targets the player's external play activity.
            intent.setClassName("com.dangbei.dbmusic", "com.dangbei.dbmusic.model.foreign.ForeignPlayActivity");
            intent.setAction("com.dangbei.dbmusic.action.foreign_play");
            intent.setData(Uri.parse(dataString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the search activity could not be started.
        return false;
    }

    private void sendOperate(int type) {

        Intent intent = new Intent();
        // From API 26 implicit broadcasts are not delivered to manifest receivers, so the
        // receiver component is set explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String operateData = "music://com.dangbei.dbmusic/operate?type=" + type;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(operateData));

        context.sendBroadcast(intent);

    }


    /**
     * Same broadcast as sendOperate but with type PLAY_MODE (7) and a play_mode value; random play
     * gives type=7&play_mode=3.
     */
    private void sendPlayMode(int playMode) {

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String operateData = "music://com.dangbei.dbmusic/operate?type=" + PLAY_MODE + "&play_mode=" + playMode;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(operateData));

        context.sendBroadcast(intent);

    }

    private void sendSeek(String command, int operate, int timeInSeconds, boolean absoluteSeek) {
        // An absolute seek replaces the direction code with SEEK_TO, so the direction parsed from
        // "退" only matters for relative skips.
        if (absoluteSeek) {
            operate = SEEK_TO;
        }
        // The player receives milliseconds: 90 seconds becomes time=90000.
        int time = timeInSeconds * 1000;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName("com.dangbei.dbmusic", "com.dangbei.dbmusic.broadcast.MusicOperateBroadcast"));
        }
        String operateData = "music://com.dangbei.dbmusic/operate?type=" + operate + "&time=" + time;
        intent.setAction("com.dangbei.dbmuisc.play.operate");
        intent.setData(Uri.parse(operateData));

        context.sendBroadcast(intent);
    }

}
