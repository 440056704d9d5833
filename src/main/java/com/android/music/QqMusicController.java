package com.android.music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.log.MyLog;
import com.sellator.aispeech.utils.WordsUtils;

import java.net.URLEncoder;

public class QqMusicController extends MusicVoiceController {
    private Context appContext;

    private String logTag = "QQMusic";
    /**
     * Only launchMusicTv reads this; every other intent targets the hard-coded package name, so
     * setDefaultPackage affects navigation shortcuts alone.
     */
    private String musicPackage = "com.tencent.qqmusictv";
    /**
     * When non-empty, a failed openMusic and a promptInstall on a device without the player both
     * start a forced install from this address.
     */
    private String updateUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";


    public QqMusicController(Context context) {
        appContext = context;
    }

    /**
     * Direction 2 (backward) is chosen when the text mentions a backward word, otherwise 1. The
     * text mentions a target ("到"/"ward to") for an absolute seek, otherwise the seek is relative.
     * For example, if parseDurationSeconds gives 30 for "快进30秒", seekBy(1, 30) runs. A
     * non-positive duration sends nothing and returns false.
     */
    private boolean handleSeek(String text) {
        int direction = 1;
        if (text.contains("退") || text.contains("backward")) {
            direction = 2;
        }
        int seconds = (int) MusicUtils.parseDurationSeconds(text);
        if (seconds > 0) {
            if (text.contains("到") || text.contains("ward to")) {
                seekTo(seconds);
            } else {
                seekBy(direction, seconds);
            }
        }
        return seconds > 0;
    }

    @Override
    public void openMusic() {
        MyLog.d(logTag, "open music");
        // getLaunchIntentForPackage returns null when the player has no launch activity, so
        // addFlags then throws and control reaches the catch block, which serves as the
        // not-installed path.
        try {
            Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(
                    "com.tencent.qqmusictv");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            // With an update address the user hears an install prompt and a forced install starts;
            // without one they only hear an apology.
            if (!TextUtils.isEmpty(updateUrl)) {
                WordsUtils.sendAudioTextToSynthesizerService(appContext, "抱歉，该设备未找到QQ音乐，请根据提示更新安装！");
                BaseUtils.startAppInstallServiceForce(appContext, updateUrl, "下载QQ音乐");
            } else {
                WordsUtils.sendAudioTextToSynthesizerService(appContext, "抱歉,未找到QQ音乐.");
            }
            MyLog.d(logTag, "open music fail, no music app installed!");
        }
    }

    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong qq music");
        sendMusicAction(appContext, 20, 3, 0);
    }

    @Override
    public void setAction(String action) {
    }

    @Override
    public void setPackageName(String packageName) {
    }

    @Override
    public void previousSong() {
        MyLog.i(logTag, "preSong qq music");
        sendMusicAction(appContext, 20, 2, 0);
    }

    /**
     * The query, search and voice entry points share one dispatcher, so a phrase behaves the same
     * whichever recogniser path delivered it.
     */
    @Override
    public boolean handleQueryText(String text) {
        return dispatchCommand(appContext, text);
    }

    @Override
    public boolean handleSearchText(String text) {
        return dispatchCommand(appContext, text);
    }

    @Override
    public boolean handleVoiceText(String text) {
        return dispatchCommand(appContext, text);
    }

    @Override
    public void setDefaultPackage(String packageName) {
        musicPackage = packageName;
    }

    @Override
    public boolean isInstalled(String packageName) {
        return MusicUtils.isPackageInstalled(appContext, "com.tencent.qqmusictv");
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * An installed player only triggers a spoken notice. Otherwise an audio prompt plays and an
     * install starts, but only when updateUrl is non-empty; with an empty address nothing happens.
     */
    private void promptInstall() {
        if (MusicUtils.isPackageInstalled(appContext, "com.tencent.qqmusictv")) {
            WordsUtils.sendAudioTextToSynthesizerService(appContext,
                    "亲，该设备已安装QQ音乐，不需要再次下载安装！");
            return;
        }

        if (!TextUtils.isEmpty(updateUrl)) {
            WordsUtils.sendAudioFileToSynthesizerService(appContext, "vf_download_update_prompt_cn.mp3");
            BaseUtils.startAppInstallServiceForce(appContext, updateUrl, "下载QQ音乐");
        }
    }

    /**
     * Rules are checked top to bottom and the first match returns, so order matters. For example,
     * "播放列表" must be tested before the generic short "播放" rule. Length caps restrict most rules to
     * short commands, so longer phrases fall through to search. A null context or empty text
     * returns false without side effects.
     */
    private boolean dispatchCommand(Context context, String text) {
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // An app-name mention plus a download or install word is checked before the generic music
        // query, so such a request prompts installation instead of opening the app.
        if ((text.contains("QQ音乐") || text.contains("qq音乐") || text.contains("腾讯音乐")) &&
                (text.contains("下载") || text.contains("安装"))) {
            promptInstall();
            return true;
        }

        if (MusicUtils.isMusicQuery(text)) {
            openMusic();
            return true;
        }
        // "打开电台" has length 4, so it opens view 5. "我想听经典老歌电台" has length 9, fails the cap and
        // continues to later rules, ending as a search.
        if (text.endsWith("电台") && text.length() < 6) {
            return launchMusicTv(appContext, 5, 0, 0, false);
        }
        if (text.endsWith("热门歌手") && text.length() < 8) {
            return launchMusicTv(appContext, 4, 0, 0, false);
        }
        if (text.endsWith("最新歌曲") && text.length() < 8) {
            return launchMusicTv(appContext, 2, 0, 0, false);
        }
        if (text.endsWith("排行榜") && text.length() < 8) {
            return launchMusicTv(appContext, 1, 0, 0, false);
        }
        if (text.endsWith("我喜欢的歌曲") && text.length() < 10) {
            return launchMusicTv(appContext, 7, 0, 0, false);
        }
        // Unlike its neighbours this rule has no length cap, so any text ending in "我的收藏" or
        // containing "打开收藏" opens view 7.
        if (text.endsWith("我的收藏") || text.contains("打开收藏")) {
            return launchMusicTv(appContext, 7, 0, 0, false);
        }
        if (text.contains("最近播放") && text.length() < 6) {
            return launchMusicTv(appContext, 9, 0, 0, false);
        }
        if (text.contains("打开我的") && text.length() < 6) {
            return launchMusicTv(appContext, 26, 0, 0, false);
        }
        if (text.endsWith("乐库") && text.length() < 6) {
            return launchMusicTv(appContext, 26, 3, 0, false);
        }
        if ((text.endsWith("儿童歌曲") || text.endsWith("打开儿童")) && text.length() < 8) {
            return launchMusicTv(appContext, 26, 4, 0, false);
        }
        if ((text.endsWith("推荐歌曲") || text.endsWith("打开推荐")) && text.length() < 8) {
            return launchMusicTv(appContext, 26, 1, 0, false);
        }
        if (text.contains("打开登录") && text.length() < 6) {
            return launchMusicTv(appContext, 28, 0, 0, false);
        }
        // These phrases send the same action as nextSong.
        if (text.contains("下一首") ||
                text.contains("切歌") ||
                text.contains("不要这首歌") ||
                text.contains("换一首") ||
                text.contains("跳过这首歌") ||
                text.contains("不听这首歌") ||
                text.contains("不唱这首歌") ||
                text.contains("下一曲") || text.contains("下一个")) {
            sendMusicAction(appContext, 20, 3, 0);
            return true;
        }
        // "暂停" (length 2) pauses, while "暂停一下这首好听的歌" (length 10) fails the cap and is treated as a
        // search.
        if (text.startsWith("暂停") && text.length() < 6) {
            sendMusicAction(appContext, 20, 1, 0);
            return true;
        }
        if (text.startsWith("停止") && text.length() < 6) {
            sendMusicAction(appContext, 20, 9, 0);
            return true;
        }

        if (text.contains("单曲循环") && text.length() < 8) {
            sendMusicAction(appContext, 20, 101, 0);
            return true;
        }
        if (text.contains("顺序播放") && text.length() < 8) {
            sendMusicAction(appContext, 20, 103, 0);
            return true;
        }
        if (text.contains("随机播放") && text.length() < 8) {
            sendMusicAction(appContext, 20, 105, 0);
            return true;
        }

        // These phrases send the same action as previousSong.
        if (text.contains("上一首") ||
                text.contains("上一曲") || text.contains("上一个")) {
            sendMusicAction(appContext, 20, 2, 0);
            return true;
        }
        if (text.contains("播放列表")) {
            // The player list is opened by injecting a MENU key press instead of a musictv action.
            WordsUtils.requireKeyActionDefault(appContext, KeyEvent.KEYCODE_MENU);
            return true;
        }

        if (text.contains("播放") && text.length() < 6) {
            sendMusicAction(appContext, 20, 0, 0);
            return true;
        }

        // A movement word and a time unit are both required. The result of handleSeek is returned
        // directly, so an unparsable duration yields false without falling back to search.
        if ((text.contains("快进") || text.contains("快退")
                || text.contains("倒退") || text.contains("后退")
                || text.contains("前进")
                || text.contains("向前")) && (text.contains("分")
                || text.contains("秒") || text.contains("小时"))) {
            return handleSeek(text);
        }

        // Ordinal phrases are answered with a spoken refusal only when a number is extracted;
        // otherwise they fall through to search. Either way the favourite and MV rules in the else
        // branch are skipped for such text.
        if ((text.contains("第") && text.contains("首"))
                || (text.contains("第") && text.contains("个"))
            ) {
            String chineseNumber = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(chineseNumber)) {
                WordsUtils.sendAudioTextToSynthesizerService(appContext, "抱歉,当前页面不支持");
                return true;
            }

        } else {
            if (text.contains("收藏") && text.contains("取消")) {
                sendMusicAction(appContext, 20, 6, 0);
                return true;
            }
            if ((text.contains("收藏这首歌")) || (text.contains("收藏本首歌"))) {
                sendMusicAction(appContext, 20, 5, 0);
                return true;
            }

            if (text.contains("打开mv") || text.contains("打开m v")) {
                sendMusicAction(appContext, 20, 4, 0);
                return true;
            }
        }


        String searchKey = "";
        String realText = "";
        // An explicit search prefix is stripped and sent with m1=false. Any other text is
        // normalised and sent with m1=true. If encoding fails, realText stays empty and the later
        // intents carry an empty URI.
        if (text.startsWith("搜索") || text.startsWith("查找")) {
            searchKey = WordsUtils.deleteStartWords(WordsUtils.deleteStartWords(text, "搜索"), "查找");
            try {
                realText = URLEncoder.encode(searchKey, "UTF-8");
                realText = "musictv://?action=8&search_key=" + realText + "&m1=false&mb=false";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            searchKey = MusicUtils.normalizeQuery(text);
            try {
                realText = URLEncoder.encode(searchKey, "UTF-8");
                realText = "musictv://?action=8&search_key=" + realText + "&m1=true&mb=false";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty key, for example from text that was only the prefix "搜索", returns false before
        // any intent is sent.
        if (TextUtils.isEmpty(searchKey)) {
            return false;
        }

        // Versions at or above this version code are first asked through a generic VIEW intent. If
        // that start throws, control falls through to the explicit dispatcher below.
        if (BaseUtils.getPackageVersionCode(appContext, "com.tencent.qqmusictv") >= 9000000) {
            try {
                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse(realText));
                appContext.startActivity(viewIntent);
                return true;
            } catch (Exception e1) {
            }
        }


        try {
            Intent dispatchIntent = new Intent();
            dispatchIntent.setClassName("com.tencent.qqmusictv",
                    "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            dispatchIntent.setAction("com.ktcp.music.MusicTV");
            dispatchIntent.setData(Uri.parse(realText));
            dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dispatchIntent);
            return true;
        } catch (ActivityNotFoundException e1) {
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return false;
    }

    private void sendMusicAction(Context context, int action, int m0, int m1) {
        String search = "musictv://?action=" + action + "&m0=" + m0 + "&m1=" + m1;

        if (BaseUtils.getPackageVersionCode(appContext, "com.tencent.qqmusictv") >= 9000000) {
            try {
                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setData(Uri.parse(search));
                appContext.startActivity(viewIntent);
                return;
            } catch (Exception e1) {
            }
        }

        try {
            Intent dispatchIntent = new Intent();
            dispatchIntent.setClassName("com.tencent.qqmusictv",
                    "com.tencent.qqmusictv.app.activity.DispacherActivityForThird");
            dispatchIntent.setAction("com.ktcp.music.MusicTV");
            dispatchIntent.setData(Uri.parse(search));
            dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dispatchIntent);
        } catch (Exception e1) {
        }
    }

    private void seekTo(int seconds) {
        sendMusicAction(appContext, 20, 10, seconds);
    }

    /**
     * 1 为快进，2 为快退
     */
    private void seekBy(int direction, int seconds) {
        if (direction == 1) {
            sendMusicAction(appContext, 20, 7, seconds);
        } else {
            sendMusicAction(appContext, 20, 8, seconds);
        }
    }

    /**
     * The intent targets musicPackage by action and carries only action, m0 and mb as extras. It
     * returns true whenever startActivity does not throw, and false on any exception.
     */
    private boolean launchMusicTv(Context context, int action,
                                  int m0, int m1, boolean mb) {
        try {
            Intent intent = new Intent("com.ktcp.music.MusicTV");
            intent.setPackage(musicPackage);
            intent.putExtra("action", action);
            intent.putExtra("m0", m0);
            intent.putExtra("mb", mb);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
