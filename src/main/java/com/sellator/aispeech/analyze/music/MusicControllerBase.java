/*
 * Routes spoken music requests to one of several per-app voice controllers, chosen from a registry
 * keyed by package name. initMusicFactory rebuilds the registry, either called directly or posted
 * to the main thread by initTask. In that registry, appMap holds the controllers,
 * registeredPackages sets the order in which packages are tried, and appNameMap holds display
 * names. openByRawName picks a controller from keywords in the utterance, the saved default
 * package, the suggested list or the first installed registered package. It stores the choice in
 * currentMusicApp, which the playback and search methods then reuse. When nothing matches, it can
 * announce this by speech and start an install from an update URL.
 */
package com.sellator.aispeech.analyze.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.music.MusicControllerFactory;
import com.android.music.MusicCommandHandlerFactory;
import com.android.music.QqMusicControllerFactory;
import com.android.music.KtvMusicControllerFactory;
import com.android.music.MusicUtils;
import com.android.music.MusicVoiceController;
import com.sellator.aispeech.MusicVersion;
import com.sellator.aispeech.base.BaseUtils;
import com.sellator.aispeech.log.MyLog;
import com.sellator.aispeech.superuser.AppTypeInfo;
import com.sellator.aispeech.superuser.SharedPrefsCtl;
import com.sellator.aispeech.utils.WordsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicControllerBase {
    private static MusicControllerBase instance;
    private Context context;
    /**
     * Package names supplied by the caller, tried in order only when no default music package is
     * saved; replaced with an empty list by initMusicFactory.
     */
    private volatile ArrayList<String> suggestedAppList;
    /**
     * Set only by openMusic and openByRawName; every other method just reads it and does nothing
     * useful while it is null.
     */
    private MusicVoiceController currentMusicApp;
    /**
     * Package name to controller; initMusicFactory and registerNewApp add a key here for every
     * package they add to registeredPackages, and unregisterApp removes from both.
     */
    private HashMap<String, MusicVoiceController> appMap;
    /**
     * Priority order: getInstalledPackage and getAppList scan from index 0, so a package inserted
     * at the front is preferred.
     */
    private ArrayList<String> registeredPackages;
    /**
     * Package name to display name; an empty name keeps an uninstalled package out of getAppList.
     */
    private HashMap<String, String> appNameMap;
    private static String logTag = "MusicControllerBase";
    /**
     * Null until setCustomerID; read by initTask, isCustomerAllowed and buildDefaultUpdateUrl.
     */
    private String customerId = null;
    /**
     * Becomes true only when this app's own version code is at least 14306.
     */
    private boolean isNewVersionSupported = false;

    /**
     * Registries start empty, so lookups find nothing until initMusicFactory or registerNewApp
     * fills them.
     */
    private MusicControllerBase (Context context) {
        this.context = context;
        currentMusicApp = null;
        suggestedAppList = new ArrayList<>();
        appMap = new HashMap<>();
        registeredPackages = new ArrayList<>();
        appNameMap = new HashMap<>();

        int versionCode = BaseUtils.getPackageVersionCode(this.context, this.context.getPackageName());
        if (versionCode>=14306) {
            isNewVersionSupported = true;
        }
    }

    /**
     * Only the first context is kept; the argument on later calls is ignored.
     */
    public static MusicControllerBase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicControllerBase(context);
        }
        return instance;
    }
    public void setCustomerID(String customerID) {
        this.customerId = customerID;
    }

    /**
     * Refills the existing list in place; a null argument throws inside the try, leaving the list
     * cleared and empty.
     */
    public void updateSuggestedAppList(ArrayList<String> appList) {
        try {
            suggestedAppList.clear();
            for (int i=0; i<appList.size(); i++) {
                String packName = appList.get(i);
                suggestedAppList.add(packName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the string exactly equals a registered package name; empty input or
     * no match gives false.
     */
    public boolean checkCategory(String category) {
        if (!TextUtils.isEmpty(category) && registeredPackages != null) {
            try {
                for (int j=0; j<registeredPackages.size(); j++) {
                    String pName = registeredPackages.get(j);
                    if (!TextUtils.isEmpty(pName) && pName.equals(category)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void initMusicFactory(Context context, String customerID) {
        this.initMusicFactory(context, customerID, null);
    }

    /**
     * Rebuilds all four collections from scratch, so apps added through registerNewApp and any
     * suggested list are lost, while currentMusicApp keeps its old controller.
     */
    public void initMusicFactory(Context context, String customerID, String gdaPackageMusic) {
        suggestedAppList = new ArrayList<>();
        appMap = new HashMap<>();
        registeredPackages = new ArrayList<>();
        appNameMap = new HashMap<>();

        // An empty customer ID falls back to the channel ID read from the context.
        if (TextUtils.isEmpty(customerID)) {
            customerID = BaseUtils.getChannelID(this.context);
        }
        // Appended first, this package ends up behind the one inserted at index 0 below.
        MusicVoiceController qqMusicController = new QqMusicControllerFactory().createController(this.context);
        appMap.put("com.tencent.qqmusictv", qqMusicController);
        registeredPackages.add("com.tencent.qqmusictv");
        appNameMap.put("com.tencent.qqmusictv", "QQ音乐");

        MusicVoiceController dangbeiMusicController = new MusicControllerFactory().createController(this.context);
        appMap.put("com.dangbei.dbmusic", dangbeiMusicController);

        // Either branch puts this package at index 0, so after both generic entries the order is
        // [dbmusic, qqmusictv].
        if (customerID.equals("080100") || customerID.equals("080103") || customerID.equals("080207") || customerID.equals("080276") || customerID.equals("080120")) {
            registeredPackages.add(0, "com.dangbei.dbmusic");
        } else {
            registeredPackages.add(0, "com.dangbei.dbmusic");
        }
        appNameMap.put("com.dangbei.dbmusic", "当贝音乐");

        // One customer ID appends a third controller from a separate factory, last in priority:
        // [dbmusic, qqmusictv, tvktv].
        if (customerID.equals("080211")) {
            MusicVoiceController ktvMusicController = new KtvMusicControllerFactory().createController(this.context);
            appMap.put("com.singtagbox.tvktv", ktvMusicController);
            registeredPackages.add("com.singtagbox.tvktv");
            appNameMap.put("com.singtagbox.tvktv", "唱哒K歌");
        }

        // Two customer IDs insert a command-handler controller at index 0, giving [ktv, dbmusic,
        // qqmusictv]. Its empty display name keeps it out of getAppList while it is not installed.
        if (customerID.equals("080288") || customerID.equals("080290")) {
            MusicVoiceController ktvMusicController = new MusicCommandHandlerFactory().createController(this.context);
            appMap.put("com.changxiang.ktv", ktvMusicController);
            registeredPackages.add(0, "com.changxiang.ktv");
            appNameMap.put("com.changxiang.ktv", "");
            ktvMusicController.setDefaultPackage("com.changxiang.ktv");
            ktvMusicController.setPackageName("com.changxiang.ktv");
            ktvMusicController.setAction("com.sellator.aispeech.action.ktv");
        }
    }

    /**
     * The rebuild runs later on the main looper with the stored customerId, so setCustomerID must
     * be called beforehand to take effect.
     */
    public void initTask() {
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(logTag, "init task");
                    initMusicFactory(context, customerId);
                }});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVersion() {
        return MusicVersion.VERSION;
    }

    public int getMinAISdk() {
        return MusicVersion.MIN_AI_SDK;
    }

    /**
     * With no current controller this reports false without checking anything.
     */
    public boolean hasMusicApp(String singerText) {
        if (currentMusicApp != null) {
            return currentMusicApp.isInstalled(singerText);
        }
        return false;
    }

    /**
     * Picks a controller only when none is current. A chosen package that is installed but has no
     * appMap entry leaves it null, and nothing opens.
     */
    public void openMusic() {
        if (currentMusicApp == null) {
            String packName = getDefaultPackage(false);
            if (TextUtils.isEmpty(packName)) {
                packName = getInstalledPackage(false);
            }
            if (!TextUtils.isEmpty(packName)) {
                currentMusicApp = appMap.get(packName);
            }
        }

        if (currentMusicApp != null) {
            currentMusicApp.openMusic();
        }
    }

    /**
     * Without a current controller this and preSong do nothing; openMusic or openByRawName must
     * run first.
     */
    public void nextSong() {
        if (currentMusicApp != null) {
            currentMusicApp.nextSong();
        }
    }

    public void preSong() {
        if (currentMusicApp != null) {
            currentMusicApp.previousSong();
        }
    }

    /**
     * This and openBySongName never choose a controller; they rely on one set by an earlier call.
     */
    public boolean openBySingerName(String singerText) {
        MyLog.d(logTag, "openBySingerName:" + singerText);
        if (currentMusicApp != null) {
            return currentMusicApp.handleQueryText(singerText);
        }
        return false;
    }

    public boolean openBySongName(String songName) {
        MyLog.d(logTag, "openBySongName:" + songName);
        if (currentMusicApp != null) {
            return currentMusicApp.handleSearchText(songName);
        }
        return false;
    }

    /**
     * currentMusicApp is replaced by findMusicApp's result even when that is null. For a package
     * argument that is not registered, a supported controller is opened and given one second
     * before the text is passed on; a registered one receives the text directly.
     */
    public boolean openByRawName(String defaultPackageMusic, String rawName) {
        MyLog.d(logTag, "openByRawName:" + rawName);
        currentMusicApp = findMusicApp(defaultPackageMusic, rawName);
        if (currentMusicApp != null) {
            if (!checkCategory(defaultPackageMusic)) {
                try {
                    if (currentMusicApp.isSupported()) {
                        currentMusicApp.openMusic();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return currentMusicApp.handleVoiceText(rawName);
        } else {
            // With no controller, true means an install was offered; it is offered only when
            // isCustomerAllowed agrees.
            String updateUrl = buildDefaultUpdateUrl();
            if (!TextUtils.isEmpty(updateUrl) && isCustomerAllowed()) { //客户允许下载安装音乐
                WordsUtils.sendAudioTextToSynthesizerService(context, "抱歉，该设备未添加音乐歌曲语音功能！");
                BaseUtils.startAppInstallServiceForce(context, updateUrl, "下载音乐软件");
                return true;
            }
        }
        return false;
    }

    /**
     * Every customer ID is allowed except the two listed; an unset ID is allowed.
     */
    private boolean isCustomerAllowed() {
        boolean isAllowed = true;
        if (TextUtils.isEmpty(customerId)) {
            isAllowed = true;
        } else {
            if (customerId.equals("080142") || customerId.equals("080314")) {
                isAllowed = false;
            }
        }
        return isAllowed;
    }

    /**
     * Prefers the customer-specific update file when a reachability probe of it succeeds,
     * otherwise the shared file; the probe runs on the calling thread.
     */
    private String buildDefaultUpdateUrl() {
        String apkURL = "http://ad.data.example/apks/preinstall/default/music/";

        String preURL = apkURL + customerId + "/update.xml";
        if (MusicUtils.isUrlReachable(preURL, 200)) { //判断有效性
            return preURL;
        }

        //最后选择通用的
        return apkURL+ "update.xml";
    }

    /**
     * Works in two stages. First it looks up in appMap the package named by app keywords in the
     * text, which override the caller's package, or else the caller's package. If that gives
     * nothing, it falls back to the same default-then-installed search that openMusic uses.
     */
    private MusicVoiceController findMusicApp(String defaultPackageMusic, String rawName) {
        MusicVoiceController musicVoiceController = null;
        if (TextUtils.isEmpty(rawName)) {
            return musicVoiceController;
        }

        // Set only when no app keyword matched and the text contains one of the listed singing
        // words together with one of the listed wish phrases.
        boolean isKtv = false;

        //判断是否是音乐控制
        if (rawName.contains("QQ音乐") || rawName.contains("qq音乐") || rawName.contains("腾讯音乐")) {
            defaultPackageMusic = "com.tencent.qqmusictv";
        } else if (rawName.contains("当贝音乐") || rawName.contains("酷狗音乐")) {
            defaultPackageMusic = "com.dangbei.dbmusic";
        } else if ((rawName.contains("唱") || rawName.contains("K歌") || rawName.contains("k歌"))
                && (rawName.contains("我要") || rawName.contains("我想"))) {
            //判断是否是K歌
            isKtv = true;
        }

        try {
            if (!TextUtils.isEmpty(defaultPackageMusic)) {
                musicVoiceController = appMap.get(defaultPackageMusic);

                // A flagged request is never given to this package, even when the caller chose it,
                // so the search falls through to stage two.
                if (isKtv && defaultPackageMusic.equals("com.tencent.qqmusictv")) { // K歌请求不交给QQ音乐
                    musicVoiceController = null;
                }
            }
        } catch (Exception e) {
        }

        if (musicVoiceController != null) {
            return musicVoiceController;
        }

        if (TextUtils.isEmpty(rawName)) {
            return null;
        }

        // For flagged requests getDefaultPackage skips the saved setting and uses only the
        // suggested list.
        defaultPackageMusic = getDefaultPackage(isKtv);

        if (TextUtils.isEmpty(defaultPackageMusic)) {
            defaultPackageMusic = getInstalledPackage(isKtv);
        }

        try {
            // A package that is installed but has no appMap entry makes the result null.
            if (!TextUtils.isEmpty(defaultPackageMusic)) {
                musicVoiceController = appMap.get(defaultPackageMusic);
            }
        } catch (Exception e) {
        }

        return musicVoiceController;
    }

    /**
     * Returns only an installed package: the saved setting, with AppTypeInfo.DEFAULT_PACKAGE_MUSIC
     * as its default, unless isKtv; otherwise the first installed suggestion. A saved package that
     * is not installed yields null rather than falling back to the suggestions.
     */
    private String getDefaultPackage(boolean isKtv) {
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.aispeech.setting");
        String defaultPackageMusic = null;
        if (!isKtv) {
            defaultPackageMusic = sharedPrefsCtl.load(context, "defaultPackageMusic", AppTypeInfo.DEFAULT_PACKAGE_MUSIC);
        }
        if (TextUtils.isEmpty(defaultPackageMusic) && suggestedAppList != null) { //没有设置, 判断建议列表
            for (int i=0; i<suggestedAppList.size(); i++) {
                String packName = suggestedAppList.get(i);
                if (MusicUtils.isPackageInstalled(context, packName)) {
                    defaultPackageMusic = packName;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(defaultPackageMusic)) {
            return null;
        }

        if (!MusicUtils.isPackageInstalled(context, defaultPackageMusic)) {
            return null;
        }
        return defaultPackageMusic;
    }

    /**
     * Returns the first installed package in registeredPackages order, or null when none is
     * installed or the list is empty.
     */
    private String getInstalledPackage(boolean isKtv) {
        //最后再遍历一次
        String defaultPackageMusic = null;
        if (registeredPackages != null && !registeredPackages.isEmpty()) {
            for (int k=0; k<registeredPackages.size(); k++) {
                String packName = registeredPackages.get(k);
                if (MusicUtils.isPackageInstalled(context, packName)) {
                    defaultPackageMusic = packName;
                    break;
                }
            }
            MyLog.d(logTag, "got installed:" + defaultPackageMusic);
        }
        return defaultPackageMusic;
    }

    /**
     * Accepts only an installed package, and a repeat registration returns true with no change. A
     * new entry goes last in priority with a command-handler controller. uiTip is passed to
     * setPackageName, and the package becomes its default package.
     */
    public boolean registerNewApp(String packageName, String uiTip) {
        MyLog.d(logTag, "register new app:" + packageName);

        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        if (!MusicUtils.isPackageInstalled(context, packageName)) {
            return false;
        }

        //检查是否已经注册过了
        for (int j=0; j<registeredPackages.size(); j++) {
            String packName = registeredPackages.get(j);
            if (packName.equals(packageName)) {
                MyLog.d(logTag, "this package has been registered, " + packageName);
                return true;
            }
        }

        String appName = BaseUtils.getApplicationNameByPackageName(context, packageName);
        // A non-empty name keeps the entry listed by getAppList even after the app is uninstalled.
        if (TextUtils.isEmpty(appName)) {
            appName = packageName;
        }
        MusicVoiceController anyMusicController = new MusicCommandHandlerFactory().createController(context);
        appMap.put(packageName, anyMusicController);
        registeredPackages.add(packageName);
        appNameMap.put(packageName, appName);

        anyMusicController.setDefaultPackage(packageName);
        anyMusicController.setPackageName(uiTip);
        MyLog.d(logTag, "register new app, " + packageName + ", " + appName);
        return true;
    }

    /**
     * Removes the package from all three collections; returns true for any non-empty name, whether
     * or not it was registered.
     */
    public boolean unregisterApp(String packageName) {
        MyLog.d(logTag, "unregister app:" + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            appMap.remove(packageName);
            registeredPackages.remove(packageName);
            appNameMap.remove(packageName);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Two passes keep registry order within each group: installed packages first, then uninstalled
     * ones with a non-empty display name. For example, [a, b, c] with only c installed and b named
     * "" gives [c, a].
     */
    public ArrayList<String> getAppList() {
        MyLog.d(logTag, "getAppList");
        ArrayList<String> fullList = new ArrayList<>();
        //已安装的排在前面
        for (int i=0; i<registeredPackages.size(); i++) {
            String packName = registeredPackages.get(i);
            if (MusicUtils.isPackageInstalled(context, packName)) {
                fullList.add(packName);
            }
        }
        for (int i=0; i<registeredPackages.size(); i++) {
            String packName = registeredPackages.get(i);
            if (!MusicUtils.isPackageInstalled(context, packName) && !TextUtils.isEmpty(appNameMap.get(packName))) {
                fullList.add(packName);
            }
        }
        return fullList;
    }

    /**
     * Returns the map itself, so callers see later registrations and removals, but not the new map
     * created by a later initMusicFactory.
     */
    public HashMap<String, String> getAppListMap() {
        MyLog.d(logTag, "getAppListMap");
        return appNameMap;
    }
}
