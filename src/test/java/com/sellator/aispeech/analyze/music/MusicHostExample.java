/*
 * Runs the plug-in as the speech host would, configured from system properties, and prints what
 * each voice text makes it send. It installs the listed packages as launchable apps, writes the
 * singer names to the cache file singername and stores the default package in the setting store.
 * It then creates the controller, sets the customer and runs initTask. Once the main looper is
 * idled and the app lists are printed, each voice text goes to openByRawName with the default
 * package. The activities, broadcasts and service starts it produced are printed and cleared, so
 * the next text shows only its own output.
 */
package com.sellator.aispeech.analyze.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * Does the speech host's part, on Robolectric's device:
 * mvn -q test -Dtest=MusicHostExample -Dcustomer=080211 -Dinstalled=com.singtagbox.tvktv -Dsingers=周杰伦
 * -Ddefault= -Dvoice='下一首|我想唱周杰伦的稻香'
 */
@RunWith(RobolectricTestRunner.class)
public class MusicHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Each package gets a launcher activity named pkg.MainActivity, so launch-intent lookups
        // for it can succeed.
        for (String pkg : list(",", System.getProperty("installed", ""))) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            packageManager.installPackage(info);
            ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addActivityIfNotPresent(launcher);
            packageManager.addIntentFilterForActivity(launcher, filter);
        }
        FileUtils.writeLines(new File(app.getCacheDir(), "singername"), "UTF-8",
                list(",", System.getProperty("singers", "")));
        String defaultPackage = System.getProperty("default", "");
        // commit writes synchronously, so the setting is in place before the controller is
        // created.
        app.getSharedPreferences("com.sellator.aispeech.setting", 0).edit()
                .putString("defaultPackageMusic", defaultPackage).commit();

        MusicControllerBase music = MusicControllerBase.getInstance(app);
        music.setCustomerID(System.getProperty("customer", ""));
        music.initTask();
        // Idling the main looper runs everything queued on it so far, so the lists printed next
        // reflect that work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getAppList: " + music.getAppList());
        System.out.println("getAppListMap: " + music.getAppListMap());

        ShadowApplication host = shadowOf(app);
        for (String text : list("\\|", System.getProperty("voice", ""))) {
            System.out.println(text + " -> " + music.openByRawName(defaultPackage, text));
            LinkedList<Intent> activities = new LinkedList<>();
            // getNextStartedActivity removes each intent it returns, so the loop also empties the
            // queue for the next text.
            for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
                activities.addFirst(intent); // Robolectric hands the newest first
            }
            for (Intent intent : activities) {
                System.out.println(describe("activity", intent));
            }
            for (Intent intent : host.getBroadcastIntents()) {
                System.out.println(describe("broadcast", intent));
            }
            // Cleared after printing so the next voice text starts with none; the services below
            // are cleared the same way.
            host.clearBroadcastIntents();
            for (Intent intent : host.getAllStartedServices()) {
                System.out.println(describe("service", intent));
            }
            host.clearStartedServices();
        }
    }

    private static List<String> list(String separator, String values) {
        // Splitting an empty string would give one empty element, so an unset property becomes an
        // empty list. The separator is a regular expression, hence \\| for a bar.
        return values.isEmpty() ? Arrays.asList() : Arrays.asList(values.split(separator));
    }

    private static String describe(String kind, Intent intent) {
        StringBuilder line = new StringBuilder("  " + kind + ": " + intent.getAction() + " to ");
        // An explicit intent shows its short component name, and an implicit one its target
        // package, which may be null.
        line.append(intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage());
        if (intent.getData() != null) {
            line.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are printed in sorted key order so that the output stays the same from run to
            // run.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }
}
