/*
 * Gives Robolectric tests of MusicControllerBase a new controller per test, plus helpers that set
 * up the fake device and read back what the controller sent. freshHost runs before each test and
 * clears the controller's static instance. start then sets the customer, runs initTask and drains
 * the main looper. install, setting and singers set up packages, preferences and the singer file;
 * activities, services and broadcasts drain the recorded intents, and describe turns them into one
 * line each for comparison.
 */
package com.sellator.aispeech.analyze.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for the tests: a fresh MusicControllerBase on this test's Application, with
 * Robolectric's package manager as the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicTestSupport {
    /**
     * Package names that tests pass to install to put the music and KTV apps on the fake device.
     */
    static final String DANGBEI = "com.dangbei.dbmusic";
    static final String QQ = "com.tencent.qqmusictv";
    static final String SINGTAG = "com.singtagbox.tvktv";
    static final String CHANGXIANG = "com.changxiang.ktv";
    /**
     * Expected describe lines, or their prefixes: action, short component or package, then data;
     * tests append the rest, such as the operate type or the value of the text extra.
     */
    static final String DANGBEI_OPERATE = "com.dangbei.dbmuisc.play.operate com.dangbei.dbmusic/.broadcast.MusicOperateBroadcast "
            + "music://com.dangbei.dbmusic/operate?type=";
    static final String KTV_CONTROL = "com.singtagbox.tvktv.action.speech.control com.singtagbox.tvktv text=";
    static final String HANDLER = "com.sellator.aispeech.action.ktv com.changxiang.ktv";
    static final String QQ_DISPATCHER = "com.ktcp.music.MusicTV com.tencent.qqmusictv/.app.activity.DispacherActivityForThird ";
    /**
     * Built on QQ_DISPATCHER, whose trailing space separates the component from the data URI.
     */
    static final String QQ_PAUSE = QQ_DISPATCHER + "musictv://?action=20&m0=1&m1=0";
    static final String DANGBEI_SEARCH = "com.dangbei.dbmusic.action.foreign_play com.dangbei.dbmusic/.model.foreign.ForeignPlayActivity "
            + "music://com.dangbei.dbmusic/search_voice?key=";

    Application app;
    ShadowApplication host;

    @Before
    public void freshHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        // Clearing the static field by reflection lets getInstance build a controller on this
        // test's Application instead of reusing one from an earlier test.
        Field instance = MusicControllerBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    MusicControllerBase start(String customer) {
        MusicControllerBase music = MusicControllerBase.getInstance(app);
        music.setCustomerID(customer);
        music.initTask();
        // Running the main looper until idle lets work that initTask posts there finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return music;
    }

    void install(String pkg, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER activity makes the package show up in launcher-intent queries, not only
        // as an installed package.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    void install(String... pkgs) {
        for (String pkg : pkgs) {
            // Every package gets version code 1 and no label.
            install(pkg, 1, null);
        }
    }

    void setting(String key, String value) {
        // commit writes synchronously, so the controller sees the value on its next read; mode 0
        // is MODE_PRIVATE.
        app.getSharedPreferences("com.sellator.aispeech.setting", 0).edit().putString(key, value).commit();
    }

    void singers(String... names) throws Exception {
        // Writes the file "singername" in the cache directory as UTF-8, one name per line.
        FileUtils.writeLines(new File(app.getCacheDir(), "singername"), "UTF-8", Arrays.asList(names));
    }

    /** The activities started, oldest first. */
    List<Intent> activities() {
        List<Intent> started = new ArrayList<>();
        // Each call pops and removes one intent; adding at index 0 reverses the pop order, and the
        // queue is empty afterwards.
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    List<Intent> services() {
        // Copying and then clearing means each call returns only services started since the
        // previous call; broadcasts works the same way.
        List<Intent> started = new ArrayList<>(host.getAllStartedServices());
        host.clearStartedServices();
        return started;
    }

    List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>(host.getBroadcastIntents());
        host.clearBroadcastIntents();
        return sent;
    }

    /** Each intent, a line: action, target, data and the named extras. */
    static String describe(List<Intent> intents, String... extras) {
        StringBuilder lines = new StringBuilder();
        for (Intent intent : intents) {
            lines.append(lines.length() > 0 ? "\n" : "").append(intent.getAction()).append(" ");
            // Explicit intents show their short component, such as
            // com.dangbei.dbmusic/.broadcast.MusicOperateBroadcast; implicit ones show their
            // package.
            lines.append(intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage());
            if (intent.getData() != null) {
                lines.append(" ").append(intent.getData());
            }
            for (String key : extras) {
                // An extra named text with value x adds " text=x", which completes the KTV_CONTROL
                // prefix.
                lines.append(" ").append(key).append("=").append(intent.getExtras().get(key));
            }
        }
        return lines.toString();
    }
}
