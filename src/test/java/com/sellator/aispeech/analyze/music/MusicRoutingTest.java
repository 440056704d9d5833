/*
 * Switches customers on one controller with initMusicFactory and checks the app list, category and
 * map each customer gets. It then routes texts under different states of the default argument, the
 * default setting and the suggested list. The last tests cover a device with no music app, where
 * one customer gets an apology and an install request and others get false with nothing sent. They
 * also cover the checks that registerNewApp and unregisterApp apply.
 */
package com.sellator.aispeech.analyze.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which apps a customer gets and how openByRawName picks the app for a text.
 */
public class MusicRoutingTest extends MusicTestSupport {
    @Test
    public void eachCustomerGetsItsApps() {
        MusicControllerBase music = start("080211");
        assertEquals(Arrays.asList(DANGBEI, QQ, SINGTAG), music.getAppList());

        music.initMusicFactory(app, "080290");
        assertEquals(Arrays.asList(DANGBEI, QQ), music.getAppList());
        // CHANGXIANG counts in the category and the map although getAppList leaves it out, so the
        // map holds three entries.
        assertTrue(music.checkCategory(CHANGXIANG));
        assertEquals(3, music.getAppListMap().size());

        music.initMusicFactory(app, "080100");
        assertFalse(music.checkCategory(SINGTAG));
        assertFalse(music.checkCategory(CHANGXIANG));

        setting("channelID", "080211");
        install(QQ);
        // A null customer falls back to the stored channelID, and the installed QQ then sorts
        // first.
        music.initMusicFactory(app, null);
        assertEquals(Arrays.asList(QQ, DANGBEI, SINGTAG), music.getAppList());
    }

    @Test
    public void textPicksTheApp() {
        install(DANGBEI, QQ);
        MusicControllerBase music = start("080100");
        // A KTV request never goes to QQ Music TV, even as the default.
        music.openByRawName(QQ, "我想唱稻香");
        assertEquals(DANGBEI_SEARCH + "稻香&singer=&play_mode=2&song=稻香", describe(activities()));

        // An unknown default gives way to the default setting.
        setting("defaultPackageMusic", QQ);
        music.openByRawName("com.example.none", "暂停");
        assertEquals(QQ_PAUSE, describe(activities()));

        // A setting that is not installed passes over the suggested list to the first installed app.
        setting("defaultPackageMusic", SINGTAG);
        music.updateSuggestedAppList(new ArrayList<>(Arrays.asList(QQ)));
        music.openByRawName(null, "暂停");
        assertEquals(DANGBEI_OPERATE + "1", describe(broadcasts()));
        assertEquals("", describe(activities()));
    }

    @Test
    public void noAppApologisesAndInstallsUnlessCustomerForbids() {
        MusicControllerBase music = start("080100");
        // Returns true though no app exists, because the request was answered with speech and an
        // install of the default music update URL.
        assertTrue(music.openByRawName(null, "周杰伦的歌"));
        String host = app.getPackageName();
        assertEquals("com.sellator.aispeech.action.synthesizer " + host + " text=抱歉，该设备未添加音乐歌曲语音功能！ url=null\n"
                + "com.sellator.aispeech.action.install " + host + " text=null url=http://ad.data.example/apks/preinstall/default/music/update.xml",
                describe(services(), "text", "url"));

        music.setCustomerID("080314");
        // These customers get false, and no service is started at all.
        assertFalse(music.openByRawName(null, "周杰伦的歌"));
        music.setCustomerID("080142");
        assertFalse(music.openByRawName(null, "周杰伦的歌"));
        assertEquals("", describe(services()));
    }

    @Test
    public void registerNewAppRules() {
        MusicControllerBase music = start("080100");
        // Refused while the package is not installed, and for an empty name.
        assertFalse(music.registerNewApp("com.example.player", null));
        assertFalse(music.registerNewApp("", null));

        install("com.example.player", 1, null);
        assertTrue(music.registerNewApp("com.example.player", null));
        // Registering the same package twice is accepted and leaves a single list entry.
        assertTrue(music.registerNewApp("com.example.player", null));
        assertEquals(Arrays.asList("com.example.player", DANGBEI, QQ), music.getAppList());
        // With no label, the map falls back to the package name.
        assertEquals("com.example.player", music.getAppListMap().get("com.example.player"));

        // A null package is refused.
        assertFalse(music.unregisterApp(null));
        assertTrue(music.unregisterApp("com.example.player"));
        assertFalse(music.checkCategory("com.example.player"));
    }
}
