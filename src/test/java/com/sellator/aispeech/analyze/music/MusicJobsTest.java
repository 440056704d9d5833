/*
 * Exercises each job of the music controller once: listing apps, registering and unregistering,
 * default and suggested routing, searches, next and previous, version, and each controller's
 * command set. Each job is checked through the intents it produces. The results show that
 * installed apps are listed ahead of uninstalled ones. They also show that a controller becomes
 * the current app only after a text has been routed to it.
 */
package com.sellator.aispeech.analyze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One test for each thing the plug-in does, each started as the host starts the plug-in.
 */
public class MusicJobsTest extends MusicTestSupport {
    @Test
    public void setUpForCustomerRunsChangxiangThroughCommandHandler() {
        install(CHANGXIANG);
        MusicControllerBase music = start("080288");
        // The installed CHANGXIANG comes first, ahead of the uninstalled DANGBEI and QQ.
        assertEquals(Arrays.asList(CHANGXIANG, DANGBEI, QQ), music.getAppList());

        // With no default given, the text goes to CHANGXIANG, whose commands reach the handler
        // service with a common field.
        assertTrue(music.openByRawName(null, "下一首"));
        assertEquals(HANDLER + " common=control action=ToNext",
                describe(services(), "common", "action"));
    }

    @Test
    public void listAppsInstalledFirst() {
        install(QQ);
        MusicControllerBase music = start("080100");
        // The installed QQ sorts ahead of DANGBEI.
        assertEquals(Arrays.asList(QQ, DANGBEI), music.getAppList());
        assertEquals("当贝音乐", music.getAppListMap().get(DANGBEI));
        // The map holds only this customer's two apps.
        assertEquals(2, music.getAppListMap().size());
        assertTrue(music.checkCategory(QQ));
        // SINGTAG is outside this customer's category.
        assertFalse(music.checkCategory(SINGTAG));
    }

    @Test
    public void registerAndUnregisterApp() {
        // Version code 1 with a label, and that label is what the map returns below.
        install("com.example.player", 1, "My Player");
        MusicControllerBase music = start("080100");
        // A registered package goes to the front of the list.
        assertTrue(music.registerNewApp("com.example.player", null));
        assertEquals(Arrays.asList("com.example.player", DANGBEI, QQ), music.getAppList());
        assertEquals("My Player", music.getAppListMap().get("com.example.player"));

        music.openByRawName("com.example.player", "下一首");
        assertEquals("com.sellator.aispeech.action.music com.example.player action=ToNext",
                describe(services(), "action"));

        // Unregistering removes it while the built-in apps stay.
        assertTrue(music.unregisterApp("com.example.player"));
        assertEquals(Arrays.asList(DANGBEI, QQ), music.getAppList());
    }

    @Test
    public void suggestedAppTakesTextWhenNoDefault() {
        install(DANGBEI, QQ);
        MusicControllerBase music = start("080100");
        // The uninstalled entry in the suggested list is skipped, so QQ handles the text.
        music.updateSuggestedAppList(new ArrayList<>(Arrays.asList("com.example.none", QQ)));
        music.openByRawName(null, "暂停");
        assertEquals(QQ_PAUSE, describe(activities()));
    }

    @Test
    public void openMusicOpensDefaultApp() {
        install(DANGBEI, QQ);
        setting("defaultPackageMusic", QQ);
        // openMusic starts the launcher of the package named in the default setting.
        start("080100").openMusic();
        assertEquals("android.intent.action.MAIN com.tencent.qqmusictv/.Main", describe(activities()));
    }

    @Test
    public void appNamedInTextWinsOverDefault() {
        install(DANGBEI, QQ);
        // The app named in the text wins over the default DANGBEI, so QQ's launcher starts and
        // DANGBEI gets no broadcast.
        assertTrue(start("080100").openByRawName(DANGBEI, "打开QQ音乐"));
        assertEquals("android.intent.action.MAIN com.tencent.qqmusictv/.Main", describe(activities()));
        assertEquals("", describe(broadcasts()));
    }

    @Test
    public void singerAndSongRequestsGoToCurrentApp() {
        install(DANGBEI);
        MusicControllerBase music = start("080100");
        // Before any text has been routed there is no current app, so the singer search fails and
        // hasMusicApp is false.
        assertFalse(music.openBySingerName("周杰伦的歌"));
        assertFalse(music.hasMusicApp(DANGBEI));

        music.openByRawName(null, "暂停");
        assertTrue(music.hasMusicApp(DANGBEI));
        assertTrue(music.openBySingerName("周杰伦的歌"));
        assertTrue(music.openBySongName("稻香"));
        // The 的歌 suffix is dropped, so a singer search sets keyword and singer while a song search
        // sets keyword and song, both with play_mode 2.
        assertEquals(DANGBEI_SEARCH + "周杰伦&singer=周杰伦&play_mode=2&song=\n" + DANGBEI_SEARCH + "稻香&singer=&play_mode=2&song=稻香",
                describe(activities()));
    }

    @Test
    public void nextAndPreviousSong() {
        install(DANGBEI);
        MusicControllerBase music = start("080100");
        music.openByRawName(null, "暂停");
        // Discards the pause broadcast so only the next and previous ones are checked.
        broadcasts();
        music.nextSong();
        music.preSong();
        // Next is operation 4 and previous is 5.
        assertEquals(DANGBEI_OPERATE + "4\n" + DANGBEI_OPERATE + "5", describe(broadcasts()));
    }

    @Test
    public void version() {
        MusicControllerBase music = start("080100");
        assertEquals(110, music.getVersion());
        assertEquals(14232, music.getMinAISdk());
    }

    @Test
    public void dangbeiPlayModeAndSeek() {
        install(DANGBEI);
        MusicControllerBase music = start("080100");
        // 单曲循环 gives play_mode 1, 随机播放 play_mode 3, and 后台播放 operation 15.
        music.openByRawName(DANGBEI, "单曲循环");
        music.openByRawName(DANGBEI, "随机播放");
        music.openByRawName(DANGBEI, "后台播放");
        // One minute thirty seconds is 60 + 30 = 90 s, sent as 90000 ms with operation 11.
        music.openByRawName(DANGBEI, "快进到一分三十秒");
        music.openByRawName(DANGBEI, "取消收藏这首歌");
        assertEquals(DANGBEI_OPERATE + "7&play_mode=1\n" + DANGBEI_OPERATE + "7&play_mode=3\n" + DANGBEI_OPERATE + "15\n"
                + DANGBEI_OPERATE + "11&time=90000\n" + DANGBEI_OPERATE + "13", describe(broadcasts()));

        int sdk = Build.VERSION.SDK_INT;
        // Fakes API level 26 for one command and restores it in finally so later tests keep the
        // real level; pause still broadcasts operation 1 there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            music.openByRawName(DANGBEI, "暂停");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(DANGBEI_OPERATE + "1", describe(broadcasts()));
    }

    @Test
    public void qqPageLaunchAndPlaylistKey() {
        install(QQ);
        MusicControllerBase music = start("080100");
        // A page opens as an activity with the MusicTV action and m0 0.
        music.openByRawName(QQ, "排行榜");
        assertEquals("com.ktcp.music.MusicTV com.tencent.qqmusictv action=1 m0=0 mb=false",
                describe(activities(), "action", "m0", "mb"));
        // The playlist is reached by asking the host to press key code 82, the platform's menu
        // key.
        music.openByRawName(QQ, "播放列表");
        assertEquals("com.sellator.aispeech.action.behavior " + app.getPackageName() + " action=key keyCode=82",
                describe(services(), "action", "keyCode"));
    }

    @Test
    public void ktvMicrophoneAndHomeOnExit() {
        install(SINGTAG);
        MusicControllerBase music = start("080211");
        music.openByRawName(SINGTAG, "麦克风声音大一点");
        music.openByRawName(SINGTAG, "停止录音");
        // 播放 followed by a phrase searches the whole phrase as the song name, since no singer file
        // is written here.
        music.openByRawName(SINGTAG, "播放周杰伦的稻香");
        assertEquals(KTV_CONTROL + "{\"common\":\"control\",\"action\":\"UpMic\"}\n" + KTV_CONTROL + "{\"common\":\"control\",\"action\":\"StopRec\"}\n"
                + KTV_CONTROL + "{\"common\":\"search\",\"singerName\":\"\",\"songName\":\"周杰伦的稻香\"}", describe(broadcasts(), "text"));

        // Leaving the app both launches home and asks the behaviour service to go home.
        music.openByRawName(SINGTAG, "退出唱歌软件");
        assertEquals("android.intent.action.MAIN null", describe(activities()));
        assertEquals("com.sellator.aispeech.action.behavior " + app.getPackageName() + " action=home",
                describe(services(), "action"));
    }

    @Test
    public void commandHandlerSelectsSongAndOpensApp() {
        install(CHANGXIANG);
        MusicControllerBase music = start("080290");
        // 第二首 becomes PlaySongIndex 2 through the numeral parser. Each request carries only the
        // extras it needs, and the others show as null.
        music.openByRawName(CHANGXIANG, "播放第二首");
        music.openByRawName(CHANGXIANG, "停止录音");
        music.openByRawName(CHANGXIANG, "播放周杰伦的稻香");
        String service = HANDLER + " common=";
        assertEquals(service + "control PlaySongIndex=2 action=null songName=null\n" + service + "control PlaySongIndex=null action=StopRec songName=null\n"
                + service + "search PlaySongIndex=null action=null songName=周杰伦的稻香", describe(services(), "common", "PlaySongIndex", "action", "songName"));
        // 点歌台 opens CHANGXIANG's launcher.
        music.openByRawName(CHANGXIANG, "点歌台");
        assertEquals("android.intent.action.MAIN com.changxiang.ktv/.Main", describe(activities()));
    }
}
