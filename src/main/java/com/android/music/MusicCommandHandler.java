/*
 * Turns recognised speech text into commands for a separate music app, which are sent as
 * service-start intents. The three text entry points all go through interpretCommand. It
 * lowercases the text and tests keyword rules in a fixed order, and most rules end the call as
 * soon as they match. A few rules act locally (open the app, go home, speak a reply), most call
 * sendControl with a named action, numbered choices go to selectSong, and leftover text is split
 * into a singer and a song for sendSearch. Every intent targets packageName with the configurable
 * action string, while openMusic and the install checks use defaultPackage.
 */
package com.android.music;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.log.MyLog;
import com.sellator.aispeech.utils.WordsUtils;

public class MusicCommandHandler extends MusicVoiceController {

    /**
     * Log tag shared by every MyLog call in this class.
     */
    private String tag = "OpenMusic";
    /**
     * Context from the constructor, used for every service start, spoken reply and package lookup;
     * when it is null, interpretCommand returns false without acting.
     */
    private Context context;
    /**
     * Package opened by openMusic and checked by isInstalled and announceInstallStatus; it also
     * fills packageName when that is still empty.
     */
    private String defaultPackage = null;
    /**
     * Package that every command intent is addressed to; it stays null until setPackageName or
     * setDefaultPackage supplies it.
     */
    private String packageName = null;
    /**
     * Intent action put on every command intent; setAction replaces it only with a non-empty
     * value.
     */
    private String action = "com.sellator.aispeech.action.music";

    /**
     * The search, query and voice entry points share interpretCommand with the stored context, so
     * all three kinds of text are matched by the same rules.
     */
    @Override
    public boolean handleSearchText(String text) {
        return interpretCommand(context, text);
    }

    @Override
    public boolean handleQueryText(String text) {
        return interpretCommand(context, text);
    }

    //语音接口
    @Override
    public boolean handleVoiceText(String text) {
        return interpretCommand(context, text);
    }

    @Override
    public void setPackageName(String text) {
        // Empty or null input is ignored, keeping any package set earlier.
        if (!TextUtils.isEmpty(text)) {
            packageName = text;
        }
    }

    @Override
    public void setAction(String text) {
        if (!TextUtils.isEmpty(text)) {
            action = text;
        }
    }

    //下一首
    @Override
    public void nextSong() {
        MyLog.i(tag, "nextSong");
        // Sends the same ToNext control that spoken next-song phrases produce.
        sendControl(context, "ToNext");
    }

    @Override
    public void setDefaultPackage(String text) {
        defaultPackage = text;
        // Sets packageName from the default only when packageName is still empty, so a package set
        // through setPackageName is not overwritten.
        if (TextUtils.isEmpty(packageName)) packageName = defaultPackage;
    }

    //上一首
    @Override
    public void previousSong() {
        MyLog.i(tag, "preSong");
        sendControl(context, "ToPrevious");
    }

    @Override
    public void openMusic() {
        MyLog.d(tag, "open music");
        try {
            // Opens defaultPackage rather than packageName; any exception from the launch is
            // answered with a spoken apology instead of reaching the caller.
            BaseUtils.openAppPure(context, defaultPackage, null);
        } catch (Exception e) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未添加语音听歌功能");
            MyLog.d(tag, "open music fail, no music app installed!");
            return;
        }
    }

    @Override
    public boolean isInstalled(String text) {
        // Checks defaultPackage, whatever text is passed.
        return MusicUtils.isPackageInstalled(context, defaultPackage);
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    public MusicCommandHandler(Context context) {
        this.context = context;
    }

    private String findSingerName(String text) {
        return MusicUtils.findSingerName(context, text);
    }

    // 调节麦克风音量
    private boolean adjustVolume(Context context, String text) {
        // Empty text counts as handled, with nothing sent.
        if (TextUtils.isEmpty(text)) {
            return true;
        }

        // Raise words are tested before lower words, so text holding both, such as 加小, sends
        // UpMic; text with neither sends nothing but still returns true.
        if (text.contains("大") || text.contains("加")) {
            // 加大开麦音量
            sendControl(context, "UpMic");
        } else if (text.contains("小") || text.contains("减")) {
            // 减少开麦音量
            sendControl(context, "DownMic");
        }

        return true;
    }

    /**
     * Starts the music app's service with extras common=control and action set to the control
     * name. The parameter shadows the field, so the intent action comes from this.action and the
     * control name travels only in the extras. Returns true even when starting the service threw,
     * so a matched command always counts as handled.
     */
    private boolean sendControl(Context context, String action) {
        try {
            MyLog.d(tag, "control action:" + action);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(this.action); // 唤醒APP
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("action", action);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From Android O on, a service started from the background must go through
            // startForegroundService; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void announceInstallStatus() {
        // Answers spoken download or install requests by whether defaultPackage is present,
        // without downloading anything.
        if (MusicUtils.isPackageInstalled(context, defaultPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "亲，该设备已安装听歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,该设备未找到语音版听歌软件");
        }
    }

    /**
     * Same intent shape as sendControl, but with common=search and the singer and song names as
     * extras; either name may be empty.
     */
    private boolean sendSearch(Context context, String singer, String name) {
        try {
            MyLog.d(tag, "search singer:" + singer + ", song:" + name);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(this.action); // 唤醒APP
            Bundle bundle = new Bundle();
            bundle.putString("common", "search");
            bundle.putString("singerName", singer);
            bundle.putString("songName", name);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rules are tested top to bottom and most return at once, so their order settles overlaps. For
     * example, 停止播放 hits Pause before the short-phrase Return rule, and 退出全屏 (four characters)
     * reaches ExitFullscreen before Return, which would otherwise take it because it contains 退出
     * and is shorter than six.
     */
    private boolean interpretCommand(Context context, String text) {
        String singer = "";
        String song = "";

        //首先判断文本指令是否合法
        if (TextUtils.isEmpty(text) || context == null) {
            return false;
        }

        // 文本标准化
        text = text.toLowerCase();

        //下载安装听歌软件
        if (((text.contains("听歌") || text.contains("音乐")) && (text.contains("下载") || text.contains("安装")))) {
            announceInstallStatus();
            return true;
        }

        if (MusicUtils.isMusicQuery(text)) {
            openMusic();
            return true;
        }
        //首页、点歌界面、点歌页面
        if ((text.contains("首页") && text.length() < 6) || text.contains("点歌界面") ||
                text.contains("点歌页面") || text.contains("点歌台")) {
            openMusic();
            return true;
        }

        // 退出应用
        if ((text.contains("退出") || text.contains("结束") || text.contains("关闭"))
                && (text.contains("应用") || text.contains("软件") || text.contains("k歌") || text.contains("唱歌"))) {
            MusicUtils.goHome(context);
            return true;
        }

        // 排行榜界面
        if (text.contains("排行榜") || text.contains("歌曲排行")) {
            return sendControl(context, "Leaderboard");
        }
        // 热门歌曲界面
        //常唱歌
        //常点歌
        //常唱榜
        //常点榜
        //热门点唱
        //热门点歌
        //热门榜
        if (text.contains("热门歌曲") || text.contains("热门榜") || text.contains("热门歌") || text.contains("最热歌") || text.contains("常唱歌") || text.contains("常点歌") || text.contains("常唱榜") || text.contains("常点榜") || text.contains("热门点唱") || text.contains("热门点歌") || text.contains("最热榜")) {
            return sendControl(context, "Popular");
        }
        // 最近新歌界面
        //新歌排名
        //新歌速递
        //新歌榜
        //新歌排行
        //新歌飙升
        //最近新歌
        //最新发布
        if (text.contains("新歌速递") || text.contains("新歌榜") || text.contains("最新发布") || text.contains("最近新歌") || text.contains("新歌排名") || text.contains("新歌排行") || text.contains("新歌飙升") || text.contains("最新歌")) {
            return sendControl(context, "Latest");
        }
        // 下一首歌曲
        if (text.contains("下一首") || text.contains("切歌") || text.contains("不要这首歌") || text.contains("换一首") || text.contains("跳过这首歌") || text.contains("不唱这首歌") || text.contains("下一曲") || text.contains("下一个")) {
            return sendControl(context, "ToNext");
        }
        // 暂停
        if (text.contains("暂停") || text.contains("停止播放") || text.contains("停止k歌") || ((text.contains("停止唱") && text.length() < 6))) {
            return sendControl(context, "Pause");
        }
        // 重听
        if ((text.contains("重唱") || text.contains("重听") || text.contains("重新播放") || text.contains("重新唱") || text.contains("重新来") || text.contains("重来一遍") || text.contains("再唱一") || text.contains("再来一") || text.contains("重来一") || text.contains("再听一")) && !text.contains("我想唱") && !text.contains("我要唱") && text.length() < 8) {
            return sendControl(context, "Replay");
        }
        //原声（原唱、原音、原声带、唱的是原声等）
        if (text.contains("原唱") || text.contains("原音") || text.contains("原声")) {
            // Stays Track only when the text says 关 or 消 and says neither 开 nor 启用: 关闭原唱 sends
            // Track, while 原唱 or 打开原唱 sends OriginTrack.
            String action = "Track";
            if (text.contains("开") || text.contains("启用")) {
                action = "OriginTrack";
            } else if (!text.contains("关") && !text.contains("消")) {
                action = "OriginTrack";
            }
            return sendControl(context, action);
        }
        //伴奏
        if (text.contains("伴唱") || text.contains("伴奏")) {
            // Track unless the text says 关 without 开 or 启用, so 关闭伴奏 sends OriginTrack and 打开伴奏
            // sends Track.
            String action = "Track";
            if (!text.contains("开") && !text.contains("启用") && text.contains("关")) {
                action = "OriginTrack";
            }
            return sendControl(context, action);
        }
        //升一个音调
        if (text.contains("升一个音调")) {
            return sendControl(context, "UpTone");
        }
        //降一个音调
        if (text.contains("降一个音调")) {
            return sendControl(context, "DownTone");
        }
        //恢复原调
        if (text.contains("恢复原调")) {
            return sendControl(context, "OriginTone");
        }
        //全屏
        if (text.contains("全屏") && text.contains("退出")) {
            return sendControl(context, "ExitFullscreen");
        } else if (text.contains("全屏")) {
            return sendControl(context, "Fullscreen");
        }
        //返回（先判断长度）
        if ((text.contains("停止") || text.contains("返回") || text.contains("结束") || text.contains("退出")) && text.length() < 6 && !text.contains("停止录音")) {
            return sendControl(context, "Return");
        }
        if (text.contains("上一页") || text.contains("前一页") || text.contains("前面一页")) {
            return sendControl(context, "PrePage");
        }
        if (text.contains("下一页") || text.contains("后一页") || text.contains("后面一页")) {
            return sendControl(context, "NextPage");
        }
        //添加指令：开始录音/停止录音
        if (text.contains("开始录音")) {
            return sendControl(context, "StartRec");
        }
        if (text.contains("停止录音")) {
            return sendControl(context, "StopRec");
        }

        //添加指令：加/减音量
        if (text.contains("麦克风")
                && (text.contains("音量") || text.contains("声音") || text.contains("声"))) {
            return adjustVolume(context, text);
        }
        // 上一首
        if (text.contains("上一首") || text.contains("上一曲") || text.contains("上一个")) {
            return sendControl(context, "ToPrevious");
        }
        // 快进/快退：当前页面不支持
        if ((text.contains("快进")
                || text.contains("快退")
                || text.contains("倒退")
                || text.contains("后退")
                || text.contains("前进")
                || text.contains("向前"))
                && (text.contains("分") || text.contains("秒") || text.contains("小时"))) {
            WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉,当前页面不支持");
            return true;
        }
        // 选择第几首或第几个
        if (text.contains("第") && text.contains("首")) {
            String number = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(number)) {
                // The converted number goes to selectSong unchanged.
                int index = BaseUtils.chineseToNumber(number);
                return selectSong(context, index);
            }
        } else if (text.contains("第") && text.contains("个")) {
            String number = BaseUtils.getChineseNumberString(text);
            if (!TextUtils.isEmpty(number)) {
                int index = BaseUtils.chineseToNumber(number);
                return selectSong(context, index);
            }
        } else {
            //继续播放歌曲
            if ((text.contains("播放") && text.length() < 6) || text.contains("继续k歌") || (text.contains("继续唱") && text.length() < 6)) {
                return sendControl(context, "Play");
            }
            //显示我的收藏
            if (text.contains("我的收藏") || text.contains("收藏的歌曲") || text.contains("我的歌单") || text.contains("我的最爱") || text.contains("收藏列表") || text.contains("收藏歌单")) {
                return sendControl(context, "MyFavorites");
            }
            //收藏当前歌曲
            if (text.contains("收藏这首歌") || text.contains("收藏本首歌")) {
                return sendControl(context, "AddToFavorites");
            }
        }
        //清洗数据
        String songName = MusicUtils.normalizeQuery(text);
        if (TextUtils.isEmpty(songName)) return false;

        // 搜索语音接口
        String fallbackSong;
        // For a query ending in 的歌, the text before it, passed through deleteStartWords for 唱 and
        // then for 听, becomes both singer and songName, and the fallback song is empty; any other
        // query is itself the fallback song.
        try {
            if (songName.endsWith("的歌")) {
                singer = WordsUtils.deleteEndWords(songName, "的歌");
                singer = WordsUtils.deleteStartWords(singer, "唱");
                songName = WordsUtils.deleteStartWords(singer, "听");
                fallbackSong = "";
                singer = songName;
            } else {
                fallbackSong = songName;
            }
        } catch (Exception e) {
            // If a word helper throws, the normalised query becomes the fallback song.
            e.printStackTrace();
            fallbackSong = songName;
        }

        String keyword = WordsUtils.deleteEndWords(songName, "的歌");
        if (TextUtils.isEmpty(keyword)) return false;

        // No singer came from the 的歌 form, so findSingerName is asked to find one in the keyword.
        if (TextUtils.isEmpty(singer)) {
            singer = findSingerName(keyword);
        }
        if (!TextUtils.isEmpty(singer)) {
            // The keyword goes through deleteSpecialWordAndBefore, first with the singer plus 的
            // and then with the bare singer, to get the song part; without a singer the fallback
            // song is sent.
            song = WordsUtils.deleteSpecialWordAndBefore(keyword, singer + "的");
            song = WordsUtils.deleteSpecialWordAndBefore(song, singer);
        } else {
            song = fallbackSong;
        }
        return sendSearch(context, singer, song);
    }

    //点播第index首歌
    private boolean selectSong(Context context, int index) {
        // Sends common=control with PlaySongIndex as a decimal string in place of an action extra;
        // like sendControl, it returns true even if the start threw.
        try {
            MyLog.d(tag, "select song index:" + index);
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(this.action); // 唤醒APP
            Bundle bundle = new Bundle();
            bundle.putString("common", "control");
            bundle.putString("PlaySongIndex", String.valueOf(index));
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
