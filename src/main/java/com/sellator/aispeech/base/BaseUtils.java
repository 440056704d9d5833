package com.sellator.aispeech.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sellator.aispeech.superuser.SharedPrefsCtl;

public class BaseUtils {
    /**
     * Chinese and Arabic digits plus the units 十百千万. getChineseNumberString ends a run at the
     * first character not listed here, so adding one also widens what chineseToNumber receives.
     */
    private static final String NUMERALS = "零〇一二两三四五六七八九十百千万0123456789";

    /**
     * The package's version code, 0 when it is not installed.
     */
    public static int getPackageVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The customer channel ID from the host's setting store; empty when unset.
     */
    public static String getChannelID(Context context) {
        return new SharedPrefsCtl("com.sellator.aispeech.setting").load(context, "channelID", "");
    }

    /**
     * Starts the host's install service for the app behind url (null: the host's own choice).
     */
    public static void startAppInstallServiceForce(Context context, String url, String appName) {
        // setPackage limits resolution to the caller's own package, so only the host's service
        // receives the request.
        Intent intent = new Intent("com.sellator.aispeech.action.install").setPackage(context.getPackageName());
        context.startService(intent.putExtra("url", url).putExtra("name", appName));
    }

    /**
     * The user-visible label of pkg; empty when the package is not installed.
     */
    public static String getApplicationNameByPackageName(Context context, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Starts pkg's launch activity, or className of pkg; a package with none fails with an exception.
     */
    public static void openAppPure(Context context, String pkg, String className) {
        Intent intent = className == null ? context.getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent().setClassName(pkg, className);
        // An activity started from a context that is not an activity needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The first run of Chinese or Arabic numerals in the text (播放第十二首 gives 十二); empty when none.
     */
    public static String getChineseNumberString(String text) {
        // Skips to the first numeral. With none, start reaches text.length() and the substring is
        // empty. A run may mix scripts: 十2 is kept whole, and 第12首 gives 12.
        int start = 0;
        while (start < text.length() && NUMERALS.indexOf(text.charAt(start)) < 0) {
            start++;
        }
        int end = start;
        while (end < text.length() && NUMERALS.indexOf(text.charAt(end)) >= 0) {
            end++;
        }
        return text.substring(start, end);
    }

    /**
     * The value of a numeral run: 十二 is 12, 一百零五 is 105, 12 is 12.
     */
    public static int chineseToNumber(String s) {
        // Digits accumulate, a unit closes a group, and 万 closes a section. For 一百零五, 一 sets
        // number to 1, 百 adds 100 to section, then 零 and 五 leave number at 5, giving 105. Empty
        // input gives 0.
        int total = 0;
        int section = 0;
        int number = 0;
        for (char c : s.toCharArray()) {
            // This is -1 for anything but a Chinese digit; the branches below then cover 〇, 两 and
            // 0–9.
            int digit = "零一二三四五六七八九".indexOf(c);
            if (c == '〇') {
                digit = 0;
            } else if (c == '两') {
                digit = 2;
            } else if (c >= '0' && c <= '9') {
                digit = c - '0';
            }
            if (digit >= 0) {
                // Consecutive digits read positionally, so 12 gives 12, and 零 before 五 adds
                // nothing.
                number = number * 10 + digit;
            } else if (c == '万') {
                // For 三万五千, 三 then 万 give 30000, and 五千 adds 5000 in the next section, for 35000.
                total += (section + number) * 10000;
                section = 0;
                number = 0;
            } else {
                // Input taken from getChineseNumberString has no other unit than 千 here.
                int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
                // A unit with no digit before it counts once, so 十二 is 10 + 2, not 0 + 2.
                section += (number == 0 ? 1 : number) * unit;
                number = 0;
            }
        }
        // Digits after the last unit are the ones place; 一百零五 ends with number 5.
        return total + section + number;
    }

    public static void baseLaunchHome(Context context) {
        // NEW_TASK is needed for the same reason as in openAppPure.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Tells the host's behaviour service to go home.
     */
    public static void sendHomeActionToBehaviorService(Context context) {
        // This uses the same action and extra key as requireKeyActionDefault; only the action
        // value differs.
        Intent intent = new Intent("com.sellator.aispeech.action.behavior").setPackage(context.getPackageName());
        context.startService(intent.putExtra("action", "home"));
    }
}
