/*
 * Turns recognized speech text into commands for a separate karaoke app and delivers them as
 * broadcasts addressed to targetPackage with the controlAction action. The three handle*Text entry
 * points all feed dispatchCommand, which tests the text against keyword groups in a fixed order
 * and stops at the first match, so a phrase matching two groups gets the earlier one. A match
 * becomes a control, select or search message built by one of three senders, and each sender packs
 * a small JSON string under the "text" extra. Replies that need no broadcast, such as install
 * status or an unsupported request, are spoken through the synthesizer service instead.
 */
package com.android.music;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.log.MyLog;
import com.sellator.aispeech.utils.WordsUtils;

import org.json.JSONObject;

/**
 * Keeps the Context passed at construction and uses it for every broadcast, launch and spoken
 * reply; targetPackage is the only field that can change after construction.
 */
public class KtvMusicController extends MusicVoiceController {


    private Context context;
    private String logTag = "SingtagKtv";
    /**
     * Launch target for openMusic, the package that install checks test, and the package every
     * broadcast is restricted to.
     */
    private String targetPackage = "com.singtagbox.tvktv";
    /**
     * A single action string shared by all three senders; the receiver tells control, select and
     * search apart by the "common" field of the JSON payload.
     */
    private String controlAction = "com.singtagbox.tvktv.action.speech.control";

    public KtvMusicController(Context context) {
        this.context = context;

    }

    /**
     * Voice, query and search text all take the same dispatchCommand path, so the three entry
     * points behave identically.
     */
    @Override
    public boolean handleVoiceText(String text) {
        return dispatchCommand(context, text);
    }

    /**
     * Sends the same ToNext action that dispatchCommand emits for phrases like "下一首".
     */
    @Override
    public void nextSong() {
        MyLog.i(logTag, "nextSong");
        sendControlAction(context, "ToNext");

    }

    @Override
    public void previousSong() {
        MyLog.i(logTag, "preSong");
        sendControlAction(context, "ToPrevious");
    }

    @Override
    public boolean handleQueryText(String query) {
        return dispatchCommand(context, query);
    }

    @Override
    public void openMusic() {
        MyLog.d(logTag, "open music");
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry, so
            // addFlags then throws and the catch speaks the apology that the device lacks the
            // voice karaoke feature.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(targetPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            this.context.startActivity(intent);
        } catch (Exception exception) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未添加语音K歌功能");
            MyLog.d(logTag, "open music fail, no music app installed!");
        }

    }


    @Override
    public void setPackageName(String packageName) {

    }

    @Override
    public void setAction(String action) {

    }

    @Override
    public boolean handleSearchText(String text) {
        return dispatchCommand(context, text);
    }

    /**
     * Reports false whatever the install state; isInstalled is the method that checks the package.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Replaces the package that every later intent is addressed to.
     */
    @Override
    public void setDefaultPackage(String packageName) {
        targetPackage = packageName;
    }

    /**
     * Ignores speechText and only checks whether targetPackage is installed.
     */
    @Override
    public boolean isInstalled(String speechText) {
        return MusicUtils.isPackageInstalled(this.context, targetPackage);
    }


    /**
     * Answers a download or install request by speech alone: one message says the app is already
     * installed, the other that the voice karaoke app was not found; nothing is downloaded.
     */
    private void announceAlreadyInstalled() {
        if (MusicUtils.isPackageInstalled(context, targetPackage)) {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "亲，该设备已安装该K歌软件，不需要再次下载安装！");
        } else {
            WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,该设备未找到语音版K歌软件");
        }
    }


    private String getSingerName(String songName) {
        return MusicUtils.findSingerName(this.context, songName);
    }

    /**
     * Returns false for empty text, a null context, or text that normalizes to nothing; most other
     * paths return true because the senders return true even when sending fails. The branches are
     * nested negations: each if continues only while the text lacks a group's keywords, and that
     * group's action sits in an else far below, so read each condition together with its closing
     * else.
     */
    private boolean dispatchCommand(Context mContext, String query) {
        if (!TextUtils.isEmpty(query) && mContext != null) {

            // Checked first so a request like "下载唱哒" is answered about installation rather than
            // opening the app or searching.
            if (query.contains("唱哒") && (query.contains("下载") || query.contains("安装"))) {
                announceAlreadyInstalled();
                return true;
            } else if (MusicUtils.isMusicQuery(query)) {
                this.openMusic();
                return true;
            } else if ((query.contains("首页") && query.length() < 6) || query.contains("点歌界面") || query.contains("点歌页面") || query.contains("点歌台")) {
                this.openMusic();
                return true;
            } else if (!query.contains("退出") && !query.contains("结束") && !query.contains("关闭") || !query.contains("应用") && !query.contains("软件") && !query.contains("k歌") && !query.contains("唱歌") && !query.contains("唱哒")) {
                // Chart requests (leaderboard, popular, latest) are tested before any playback
                // control, so "热门歌下一首" sends Popular rather than ToNext.
                if (!query.contains("排行榜") && !query.contains("歌曲排行")) {
                    if (!query.contains("热门歌曲") && !query.contains("热门榜") && !query.contains("热门歌") && !query.contains("最热歌") && !query.contains("常唱歌") && !query.contains("常点歌") && !query.contains("常唱榜") && !query.contains("常点榜") && !query.contains("热门点唱") && !query.contains("热门点歌") && !query.contains("最热榜")) {
                        if (!query.contains("新歌速递") && !query.contains("新歌榜") && !query.contains("最新发布") && !query.contains("最近新歌") && !query.contains("新歌排名") && !query.contains("新歌排行") && !query.contains("新歌飙升") && !query.contains("最新歌")) {
                            // Next-song phrases map to ToNext in the matching else, the same
                            // action nextSong sends.
                            if (!query.contains("下一首") && !query.contains("切歌") && !query.contains("不要这首歌") && !query.contains("换一首") && !query.contains("跳过这首歌") && !query.contains("不唱这首歌") && !query.contains("下一曲") && !query.contains("下一个")) {
                                // Pause fires for 暂停, 停止播放 or 停止k歌 at any length, but for 停止唱 only
                                // when the text is under 6 characters: "停止唱" pauses, while a
                                // longer sentence continues down.
                                if (!query.contains("暂停") && !query.contains("停止播放") && !query.contains("停止k歌") && (!query.contains("停止唱") || query.length() >= 6)) {
                                    // Replay needs a replay word, neither 我想唱 nor 我要唱, and fewer
                                    // than 8 characters; "再唱一遍" replays, while "我想唱再来一次" contains
                                    // 我想唱 and continues down to the song search.
                                    if (!query.contains("重唱") && !query.contains("重听") && !query.contains("重新播放") && !query.contains("重新唱") && !query.contains("重新来") && !query.contains("重来一遍") && !query.contains("再唱一") && !query.contains("再来一") && !query.contains("重来一") && !query.contains("再听一") || query.contains("我想唱") || query.contains("我要唱") || query.length() >= 8) {
                                        // Original-vocal words are tested before accompaniment
                                        // words, so text containing both is treated as an
                                        // original-vocal command.
                                        boolean isOriginalSinging = query.contains("原唱") || query.contains("原音") || query.contains("原声");
                                        boolean isAccompaniment = query.contains("伴唱") || query.contains("伴奏") || query.contains("伴音");
                                        // Track is the default action; the branches below can only
                                        // switch it to OriginTrack.
                                        String ktvCmd = "Track";
                                        if (isOriginalSinging) {
                                            // Either an enable word or the absence of both 关 and 消
                                            // selects OriginTrack, so "原唱" alone becomes
                                            // OriginTrack while "关闭原唱" keeps Track.
                                            if (query.contains("开") || query.contains("启用") || query.contains("开启")) {
                                                ktvCmd = "OriginTrack";
                                            } else if (!query.contains("关") && !query.contains("消")) {
                                                ktvCmd = "OriginTrack";
                                            }
                                            return this.sendControlAction(this.context, ktvCmd);
                                        } else if (isAccompaniment) {
                                            // Only a disable request without any enable word flips
                                            // to OriginTrack: "关闭伴奏" sends OriginTrack, while
                                            // "开伴奏" and a bare "伴奏" send Track.
                                            if (!query.contains("开") && !query.contains("启用") && !query.contains("开启") && query.contains("关")) {
                                                ktvCmd = "OriginTrack";
                                            }
                                            return this.sendControlAction(this.context, ktvCmd);
                                        } else if (query.contains("升一个音调")) {
                                            return this.sendControlAction(this.context, "UpTone");
                                        } else if (query.contains("降一个音调")) {
                                            return this.sendControlAction(this.context, "DownTone");
                                        } else if (query.contains("恢复原调")) {
                                            return this.sendControlAction(this.context, "OriginTone");
                                        } else if (query.contains("全屏") && query.contains("退出")) {
                                            return this.sendControlAction(this.context, "ExitFullscreen");
                                        } else if (query.contains("全屏")) {
                                            return this.sendControlAction(this.context, "Fullscreen");
                                        } else if ((query.contains("停止") || query.contains("返回") || query.contains("结束") || query.contains("退出")) && query.length() < 6 && !query.contains("停止录音")) {
                                            return this.sendControlAction(this.context, "Return");
                                        } else if (!query.contains("上一页") && !query.contains("前一页") && !query.contains("前面一页")) {
                                            if (!query.contains("下一页") && !query.contains("后一页") && !query.contains("后面一页")) {
                                                if (query.contains("开始录音")) {
                                                    return this.sendControlAction(this.context, "StartRec");
                                                } else if (query.contains("停止录音")) {
                                                    return this.sendControlAction(this.context, "StopRec");
                                                } else if (query.contains("麦克风") && (query.contains("音量") || query.contains("声音") || query.contains("声"))) {
                                                    return this.adjustMicVolume(this.context, query);
                                                } else if (!query.contains("上一首") && !query.contains("上一曲") && !query.contains("上一个")) {
                                                    // True unless the text has both a seek word (快进, 快退,
                                                    // 后退, ...) and a time unit (分, 秒, 小时); only that
                                                    // combination, e.g. "快进30秒", is refused with a
                                                    // spoken message that the current page does not
                                                    // support it.
                                                    if (!query.contains("快进") && !query.contains("快退") && !query.contains("倒退") && !query.contains("后退") && !query.contains("前进") && !query.contains("向前") || !query.contains("分") && !query.contains("秒") && !query.contains("小时")) {
                                                        // Ordinal picks such as "第三首" or "第二个" send a select
                                                        // message; if no Chinese number can be extracted,
                                                        // control falls through to the song search below
                                                        // with the whole text.
                                                        if (query.contains("第") && query.contains("首")) {
                                                            String chineseNum = BaseUtils.getChineseNumberString(query);
                                                            if (!TextUtils.isEmpty(chineseNum)) {
                                                                // The index is passed on unchanged, with no range
                                                                // check here, so an index past the visible list is
                                                                // left to the receiving app.
                                                                int songIndex = BaseUtils.chineseToNumber(chineseNum);
                                                                this.sendSelectBroadcast(this.context, songIndex);
                                                                return true;
                                                            }
                                                        } else if (query.contains("第") && query.contains("个")) {
                                                            String chineseNum = BaseUtils.getChineseNumberString(query);
                                                            if (!TextUtils.isEmpty(chineseNum)) {
                                                                int songIndex = BaseUtils.chineseToNumber(chineseNum);
                                                                this.sendSelectBroadcast(this.context, songIndex);
                                                                return true;
                                                            }
                                                        } else {
                                                            // The length limit applies to "播放" and "继续唱", so a
                                                            // longer song request like "播放xx" goes on to the search.
                                                            if (query.contains("播放") && query.length() < 6 || query.contains("继续k歌") || query.contains("继续唱") && query.length() < 6) {
                                                                return this.sendControlAction(this.context, "Play");
                                                            }

                                                            // Favorites-list and add-to-favorites requests match
                                                            // at any length; any other text in this branch goes
                                                            // on to the search.
                                                            if (query.contains("我的收藏") || query.contains("收藏的歌曲") || query.contains("我的歌单") || query.contains("我的最爱") || query.contains("收藏列表") || query.contains("收藏歌单")) {
                                                                return this.sendControlAction(this.context, "MyFavorites");
                                                            }

                                                            if (query.contains("收藏这首歌") || query.contains("收藏本首歌")) {
                                                                return this.sendControlAction(this.context, "AddToFavorites");
                                                            }
                                                        }

                                                        // Start of the search path: an empty normalized
                                                        // result means nothing searchable was said, so false
                                                        // is returned.
                                                        String cmdText = MusicUtils.normalizeQuery(query);
                                                        if (TextUtils.isEmpty(cmdText)) {
                                                            return false;
                                                        }
                                                        String singerName = "";
                                                        String songRawName;
                                                        try {
                                                            // "<singer>的歌" only names a singer
                                                            if (cmdText.endsWith("的歌")) {
                                                                // Example: "听X的歌" loses 的歌 to give "听X", then a
                                                                // leading 唱 (none here) and a leading 听, leaving
                                                                // "X"; X becomes both the singer and the raw song
                                                                // name, and cmdText is cleared.
                                                                singerName = WordsUtils.deleteEndWords(cmdText, "的歌");
                                                                singerName = WordsUtils.deleteStartWords(singerName, "唱");
                                                                cmdText = WordsUtils.deleteStartWords(singerName, "听");
                                                                songRawName = cmdText;
                                                                cmdText = "";
                                                                singerName = songRawName;
                                                            } else {
                                                                songRawName = cmdText;
                                                            }
                                                        } catch (Exception exception) {
                                                            // If any trimming call throws, the raw name falls
                                                            // back to the whole normalized text, while
                                                            // singerName keeps whatever value it had reached
                                                            // before the failure.
                                                            exception.printStackTrace();
                                                            songRawName = cmdText;
                                                        }

                                                        // Also strips a trailing 的歌 from names that skipped
                                                        // the singer branch; an empty remainder returns
                                                        // false.
                                                        songRawName = WordsUtils.deleteEndWords(songRawName, "的歌");
                                                        if (TextUtils.isEmpty(songRawName)) {
                                                            return false;
                                                        }
                                                        // A singer is looked up from the song name only when
                                                        // the text did not name one.
                                                        if (TextUtils.isEmpty(singerName)) {
                                                            singerName = this.getSingerName(songRawName);
                                                        }

                                                        // With a singer known, the song name comes from
                                                        // songRawName after two deleteSpecialWordAndBefore
                                                        // passes, first with the singer plus 的 and then with
                                                        // the singer alone; without a singer, the normalized
                                                        // cmdText is sent as the song name.
                                                        String songName = !TextUtils.isEmpty(singerName)
                                                                ? WordsUtils.deleteSpecialWordAndBefore(WordsUtils.deleteSpecialWordAndBefore(songRawName, singerName + "的"), singerName)
                                                                : cmdText;
                                                        return this.sendSearchBroadcast(this.context, singerName, songName);
                                                    } else {
                                                        // Answered by speech and returned as true, so the
                                                        // text counts as handled.
                                                        WordsUtils.sendAudioTextToSynthesizerService(this.context, "抱歉,当前页面不支持");
                                                        return true;
                                                    }
                                                } else {
                                                    return this.sendControlAction(this.context, "ToPrevious");
                                                }
                                            } else {
                                                return this.sendControlAction(this.context, "NextPage");
                                            }
                                        } else {
                                            return this.sendControlAction(this.context, "PrePage");
                                        }
                                    } else {
                                        return this.sendControlAction(this.context, "Replay");
                                    }
                                } else {
                                    return this.sendControlAction(this.context, "Pause");
                                }
                            } else {
                                return this.sendControlAction(this.context, "ToNext");
                            }
                        } else {
                            return this.sendControlAction(this.context, "Latest");
                        }
                    } else {
                        return this.sendControlAction(this.context, "Popular");
                    }
                } else {
                    return this.sendControlAction(this.context, "Leaderboard");
                }
            } else {
                MusicUtils.goHome(this.context);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only for a direction: 大 or 加 raises the mic and 小 or 减 lowers it, tested in that order
     * so a phrase with both raises. Returns true in every case, including when no direction word
     * is found and nothing is sent.
     */
    private boolean adjustMicVolume(Context context, String query) {
        if (TextUtils.isEmpty(query)) {
            return true;
        } else {
            if (query.contains("大") || query.contains("加")) {
                this.sendControlAction(context, "UpMic");
            } else if (query.contains("小") || query.contains("减")) {
                this.sendControlAction(context, "DownMic");
            }

            return true;
        }
    }

    /**
     * For example, action ToNext puts {"common":"control","action":"ToNext"} under the "text"
     * extra, and the broadcast is limited to targetPackage. Failures while building or sending are
     * only printed and true is returned regardless, so dispatchCommand paths report success even
     * when nothing was delivered.
     */
    private boolean sendControlAction(Context mContext, String action) {
        try {
            MyLog.d(logTag, "control action:" + action);
            Intent mIntent = new Intent();
            mIntent.setPackage(targetPackage);
            mIntent.setAction(controlAction);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("common", "control");
            jsonObj.put("action", action);
            Bundle bundle = new Bundle();
            bundle.putString("text", jsonObj.toString());
            mIntent.putExtras(bundle);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.sendBroadcast(mIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Same envelope as sendControlAction with "common" set to select; the index travels as a
     * string, so index 3 gives {"common":"select","number":"3"}.
     */
    private boolean sendSelectBroadcast(Context mContext, int songIndex) {
        try {
            MyLog.d(logTag, "select song index:" + songIndex);
            Intent mIntent = new Intent();
            mIntent.setPackage(targetPackage);
            mIntent.setAction(controlAction);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("common", "select");
            jsonObj.put("number", String.valueOf(songIndex));
            Bundle bundle = new Bundle();
            bundle.putString("text", jsonObj.toString());
            mIntent.putExtras(bundle);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.sendBroadcast(mIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Search envelope: "common" is search and both names are sent as given, including an empty
     * singerName when none was found; like the other senders it returns true even after an
     * exception.
     */
    private boolean sendSearchBroadcast(Context mContext, String singerName, String songName) {
        try {
            MyLog.d(logTag, "search singer:" + singerName + ", song:" + songName);
            Intent mIntent = new Intent();
            mIntent.setPackage(targetPackage);
            mIntent.setAction(controlAction);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("common", "search");
            jsonObj.put("singerName", singerName);
            jsonObj.put("songName", songName);
            Bundle bundle = new Bundle();
            bundle.putString("text", jsonObj.toString());
            mIntent.putExtras(bundle);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.sendBroadcast(mIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }


}
