/*
 * Feeds spoken commands to each controller through openByRawName and compares what it sends with
 * the expected strings rendered by describe. What it sends covers broadcasts, activity starts and
 * host service starts. Each assertion sees only the output since the previous read, so every
 * helper call is checked on its own. Several tests show that the order of matching matters: a
 * longer phrase must win over its own prefix. Commands a controller cannot serve fall through to a
 * spoken apology instead of an intent.
 */
package com.sellator.aispeech.analyze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The controllers' command rules, reached through openByRawName as the host calls it.
 */
public class MusicCommandRulesTest extends MusicTestSupport {
    /**
     * Expected rendering of a synthesizer service start that speaks text, addressed to the host's
     * own package.
     */
    String synthesizer(String text) {
        return "com.sellator.aispeech.action.synthesizer " + app.getPackageName() + " text=" + text;
    }

    /**
     * Routes text to SINGTAG and returns its broadcasts with only the text extra shown, since KTV
     * commands travel as JSON in that extra.
     */
    String ktv(MusicControllerBase music, String text) {
        music.openByRawName(SINGTAG, text);
        return describe(broadcasts(), "text");
    }

    /**
     * Routes text to CHANGXIANG and returns the service starts, showing only the named extras so
     * each assertion picks the field it checks.
     */
    String handler(MusicControllerBase music, String text, String... extras) {
        music.openByRawName(CHANGXIANG, text);
        return describe(services(), extras);
    }

    /**
     * Routes text to DANGBEI and returns its broadcasts with no extras shown.
     */
    String dangbei(MusicControllerBase music, String text) {
        music.openByRawName(DANGBEI, text);
        return describe(broadcasts());
    }

    @Test
    public void dangbeiRuleOrder() {
        install(DANGBEI);
        MusicControllerBase music = start("080100");
        // 换一首 gives operation 4, the same code nextSong sends in MusicJobsTest.
        assertEquals(DANGBEI_OPERATE + "4", dangbei(music, "换一首"));
        // The full phrase 停止播放 gives 1, while bare 停止 below gives 3, so the longer phrase has to
        // be tried before its prefix.
        assertEquals(DANGBEI_OPERATE + "1", dangbei(music, "停止播放"));
        assertEquals(DANGBEI_OPERATE + "3", dangbei(music, "停止"));
        assertEquals(DANGBEI_OPERATE + "6", dangbei(music, "关闭当贝音乐"));
        // With the app already installed, a download request broadcasts nothing and only speaks
        // the already-installed notice checked below.
        assertEquals("", dangbei(music, "下载当贝音乐"));
        // Picking a track by number is not a DANGBEI command here, so it yields the not-supported
        // apology.
        assertEquals("", dangbei(music, "第三首"));
        // Both spoken replies arrive as synthesizer service starts, in the order the commands were
        // given.
        assertEquals(synthesizer("亲，该设备已安装当贝音乐，不需要再次下载安装！") + "\n" + synthesizer("抱歉,当前页面不支持"),
                describe(services(), "text"));
        // None of these commands starts an activity.
        assertEquals("", describe(activities()));
    }

    @Test
    public void seekDurations() {
        install(DANGBEI, QQ);
        MusicControllerBase music = start("080100");
        // One hour twenty minutes thirty seconds is 3600 + 1200 + 30 = 4830 s, sent as 4830000 ms
        // with operation 9.
        assertEquals(DANGBEI_OPERATE + "9&time=4830000", dangbei(music, "快进一小时二十分三十秒"));
        // Going back uses operation 10, and two minutes is 120000 ms.
        assertEquals(DANGBEI_OPERATE + "10&time=120000", dangbei(music, "后退两分钟"));
        music.openByRawName(QQ, "快退十秒");
        music.openByRawName(QQ, "快进到两分钟");
        // 快退十秒 gives m0=8 with m1=10, and 快进到两分钟 gives m0=10 with m1=120, so QQ counts seconds
        // where DANGBEI counts milliseconds.
        assertEquals(QQ_DISPATCHER + "musictv://?action=20&m0=8&m1=10\n" + QQ_DISPATCHER + "musictv://?action=20&m0=10&m1=120",
                describe(activities()));
    }

    @Test
    public void qqPathByVersionCode() {
        // Version code 9000000 takes the VIEW path with no component, while 8999999 below takes
        // the dispatcher path, so the switch lies between the two codes.
        install(QQ, 9000000, null);
        MusicControllerBase music = start("080100");
        music.openByRawName(QQ, "下一首");
        music.openByRawName(QQ, "搜索稻香");
        String view = "android.intent.action.VIEW null musictv://?action=";
        // Besides the target, the two paths differ in the search's m1 flag: false here, true
        // below.
        assertEquals(view + "20&m0=3&m1=0\n" + view + "8&search_key=%E7%A8%BB%E9%A6%99&m1=false&mb=false",
                describe(activities()));

        // Reinstalling with a lower code on the same controller changes the path, so the version
        // is read per command rather than once at start.
        install(QQ, 8999999, null);
        music.openByRawName(QQ, "取消收藏这首歌");
        music.openByRawName(QQ, "我想听稻香");
        assertEquals(QQ_DISPATCHER + "musictv://?action=20&m0=6&m1=0\n"
                + QQ_DISPATCHER + "musictv://?action=8&search_key=%E7%A8%BB%E9%A6%99&m1=true&mb=false", describe(activities()));
    }

    @Test
    public void ktvRuleOrder() {
        install(SINGTAG);
        MusicControllerBase music = start("080211");
        // KTV actions go out as JSON in the text extra, and 停止唱 maps to Pause.
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"Pause\"}", ktv(music, "停止唱"));
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"Replay\"}", ktv(music, "重唱"));
        // 我想唱 followed by a title searches for that title, and with no singer file the singerName
        // stays empty.
        assertEquals(KTV_CONTROL + "{\"common\":\"search\",\"singerName\":\"\",\"songName\":\"再来一次\"}", ktv(music, "我想唱再来一次"));
        // 关闭原唱 selects Track, while 打开原唱 and 关闭伴奏 both select OriginTrack.
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"Track\"}", ktv(music, "关闭原唱"));
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"OriginTrack\"}", ktv(music, "打开原唱"));
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"OriginTrack\"}", ktv(music, "关闭伴奏"));
        // 第十二首 runs through the numeral parser: 十 with no pending digit adds 1 × 10, then 二 adds
        // 2, and the result is sent as the string 12.
        assertEquals(KTV_CONTROL + "{\"common\":\"select\",\"number\":\"12\"}", ktv(music, "第十二首"));
        // Seeking is not a KTV command, so no broadcast goes out and the apology below is spoken
        // instead.
        assertEquals("", ktv(music, "快进十秒"));
        assertEquals(synthesizer("抱歉,当前页面不支持"), describe(services(), "text"));
    }

    @Test
    public void commandHandlerRuleOrder() {
        install(CHANGXIANG);
        MusicControllerBase music = start("080288");
        assertEquals(HANDLER + " action=Replay", handler(music, "重新播放", "action"));
        assertEquals(HANDLER + " action=Track", handler(music, "原声关闭", "action"));
        assertEquals(HANDLER + " action=DownMic", handler(music, "麦克风音量减小", "action"));
        // Unlike DANGBEI, bare 停止 here maps to Return.
        assertEquals(HANDLER + " action=Return", handler(music, "停止", "action"));
        // 一百零五 adds 1 × 100 at 百, then 零 adds nothing and 五 leaves 5 pending, giving index 105.
        assertEquals(HANDLER + " PlaySongIndex=105", handler(music, "第一百零五个", "PlaySongIndex"));
        assertEquals(synthesizer("亲，该设备已安装听歌软件，不需要再次下载安装！"), handler(music, "下载听歌软件", "text"));
        // Closing the app sends the host's behaviour service a home action and also starts the
        // home activity checked next.
        assertEquals("com.sellator.aispeech.action.behavior " + app.getPackageName() + " action=home",
                handler(music, "关闭K歌软件", "action"));
        assertEquals("android.intent.action.MAIN null", describe(activities()));
    }

    @Test
    public void singerFromTextAndSingerFile() throws Exception {
        install(SINGTAG, CHANGXIANG);
        // The singer file holds a shorter prefix of the name and an empty line as well. The
        // expected singerName shows that the full name is chosen, so neither of those entries may
        // match first.
        singers("周杰", "", "周杰伦");
        MusicControllerBase music = start("080211");
        assertEquals(KTV_CONTROL + "{\"common\":\"search\",\"singerName\":\"周杰伦\",\"songName\":\"稻香\"}",
                ktv(music, "我想唱周杰伦的稻香"));
        // Once registered, CHANGXIANG is driven through the music service action, and a 听…的歌
        // request fills only singerName.
        music.registerNewApp(CHANGXIANG, "");
        assertEquals("com.sellator.aispeech.action.music com.changxiang.ktv singerName=周杰伦 songName=",
                handler(music, "听周杰伦的歌", "singerName", "songName"));
    }

    @Test
    public void emptyTextIsNotHandled() {
        install(DANGBEI, QQ, SINGTAG);
        MusicControllerBase music = start("080211");
        for (String pkg : new String[] {DANGBEI, QQ, SINGTAG}) {
            // Routing 暂停 first makes each package the current controller before the null and empty
            // names are tried.
            music.openByRawName(pkg, "暂停");
            assertFalse(pkg, music.openBySongName(null));
            assertFalse(pkg, music.openBySingerName(""));
        }
        // A command word with nothing after it, 搜索 or 唱一首, returns false rather than searching for
        // an empty string.
        assertFalse(music.openByRawName(QQ, "搜索"));
        assertFalse(music.openByRawName(SINGTAG, "唱一首"));
    }

    @Test
    public void nextAndPreviousReachEachController() {
        install(QQ, SINGTAG, CHANGXIANG);
        MusicControllerBase music = start("080211");
        // Registered with null, CHANGXIANG is reached through the music service action, whose
        // actions are checked last.
        music.registerNewApp(CHANGXIANG, null);
        music.openByRawName(QQ, "暂停");
        music.nextSong();
        music.preSong();
        music.openByRawName(SINGTAG, "暂停");
        music.nextSong();
        music.preSong();
        music.openByRawName(CHANGXIANG, "暂停");
        music.nextSong();
        music.preSong();
        // QQ's pause is an activity start, and next and previous use m0 3 and 2.
        assertEquals(QQ_PAUSE + "\n" + QQ_DISPATCHER + "musictv://?action=20&m0=3&m1=0\n" + QQ_DISPATCHER + "musictv://?action=20&m0=2&m1=0",
                describe(activities()));
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"Pause\"}\n" + KTV_CONTROL + "{\"common\":\"control\",\"action\":\"ToNext\"}\n"
                + KTV_CONTROL + "{\"common\":\"control\",\"action\":\"ToPrevious\"}", describe(broadcasts(), "text"));
        String service = "com.sellator.aispeech.action.music com.changxiang.ktv action=";
        assertEquals(service + "Pause\n" + service + "ToNext\n" + service + "ToPrevious", describe(services(), "action"));
    }

    @Test
    public void withoutTheAppEachControllerApologises() {
        // With no package installed, every command ends in speech and some also in an install
        // request, all checked together in call order.
        MusicControllerBase music = start("080211");
        music.openByRawName(QQ, "打开QQ音乐");
        music.openByRawName(QQ, "下载QQ音乐");
        music.openByRawName(DANGBEI, "打开当贝音乐");
        music.openByRawName(DANGBEI, "下载当贝音乐");
        music.openByRawName(SINGTAG, "打开唱哒K歌");
        // Switching the customer on the same controller brings CHANGXIANG in for the last command.
        music.initMusicFactory(app, "080288");
        music.openByRawName(CHANGXIANG, "首页");
        String host = app.getPackageName();
        String qqUrl = "http://ad.data.vendor.example/apks/preinstall/com.tencent.qqmusictv/update.xml";
        // QQ's open request speaks and installs from its URL. Its download request plays an audio
        // file before the same install. DANGBEI's two requests speak different apologies, and only
        // the download installs, with no URL.
        assertEquals(synthesizer("抱歉，该设备未找到QQ音乐，请根据提示更新安装！") + " file=null url=null\n"
                + "com.sellator.aispeech.action.install " + host + " text=null file=null url=" + qqUrl + "\n"
                + "com.sellator.aispeech.action.synthesizer " + host + " text=null file=vf_download_update_prompt_cn.mp3 url=null\n"
                + "com.sellator.aispeech.action.install " + host + " text=null file=null url=" + qqUrl + "\n"
                + synthesizer("抱歉,该设备添加语音音乐功能") + " file=null url=null\n"
                + synthesizer("抱歉,该设备未找到语音版音乐软件") + " file=null url=null\n"
                + "com.sellator.aispeech.action.install " + host + " text=null file=null url=null\n"
                + synthesizer("抱歉,该设备未添加语音K歌功能") + " file=null url=null\n"
                + synthesizer("抱歉,该设备未添加语音听歌功能") + " file=null url=null",
                describe(services(), "text", "file", "url"));
    }
}
