/*
 * Stores the app's switches, mode numbers, selected line names and cumulative traffic counters as
 * key/value entries in the application's default SharedPreferences. Every accessor goes through
 * getPrefs, which opens the preferences once from the application context and caches them, so
 * AppContext must be able to return a context before the first call. Reads fall back to a fixed
 * default when a key was never written. Writes use apply, so they update the in-memory values at
 * once and reach disk in the background.
 */
package com.daldalia.huohupubnet.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.daldalia.huohupubnet.AppContext;
import com.daldalia.huohupubnet.AppController;

public class AppSettings {
    /**
     * Cached preferences handle, null until the first getPrefs call and then reused for the life
     * of the process.
     */
    private static SharedPreferences prefs;

    /**
     * Synchronized so two threads calling for the first time cannot both see null and create the
     * handle twice; after that it only returns the cached instance.
     */
    private static synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        }
        return prefs;
    }


    /**
     * 是否允许自动登录
     * <p/>
     * 默认值：false
     */
    public static boolean isAutoLogin() {
        // The key string must match exactly between getter and setter, or the getter keeps
        // returning the default instead of the stored value.
        return getPrefs().getBoolean("setautologin", false);
    }

    /**
     * 是否允许自动登录
     * <p/>
     * 默认值：false
     */
    public static void setAutoLogin(boolean setautologin) {
        // apply returns without waiting for the disk write, so a read right after this call
        // already sees the new value, but the value can be lost if the process is killed before
        // the background write finishes.
        getPrefs().edit().putBoolean("setautologin", setautologin).apply();
    }

    /**
     * 是否隐藏后台
     * <p/>
     * 默认值：false
     */
    public static boolean isHideMain() {
        return getPrefs().getBoolean("sethidemain", false);
    }

    /**
     * 是否隐藏后台
     * <p/>
     * 默认值：false
     */
    public static void setHideMain(boolean sethidemain) {
        getPrefs().edit().putBoolean("sethidemain", sethidemain).apply();
    }

    /**
     * 是否开机自启
     * <p/>
     * 默认值：false
     */
    public static boolean isAutoStartApp() {
        return getPrefs().getBoolean("setautostartapp", false);
    }

    /**
     * 是否开机自启
     * <p/>
     * 默认值：false
     */
    public static void setAutoStartApp(boolean setautostartapp) {
        getPrefs().edit().putBoolean("setautostartapp", setautostartapp).apply();
    }

    /**
     * 是否自动重连
     * <p/>
     * 默认值：false
     */
    public static boolean isAutoConnectLast() {
        return getPrefs().getBoolean("setautoconnectlast", false);
    }

    /**
     * 是否自动重连
     * <p/>
     * 默认值：false
     */
    public static void setAutoConnectLast(boolean setautoconnectlast) {

        getPrefs().edit().putBoolean("setautoconnectlast", setautoconnectlast).apply();
    }

    /**
     * 剪线操作
     * <p/>
     * 默认值：0
     */
    public static int getDisconnectDo() {
        // Stored as a plain int with default 0; the meaning of each number is up to the callers,
        // and this class accepts any value without range checks.
        return getPrefs().getInt("setdisconnectdo", 0);
    }

    /**
     * 剪线操作
     * <p/>
     * 默认值：0
     */
    public static void setDisconnectDo(int setdisconnectdo) {

        getPrefs().edit().putInt("setdisconnectdo", setdisconnectdo).apply();
    }

    /**
     * 线路模式
     * <p/>
     * 默认值：0
     */
    public static int getProto() {
        return getPrefs().getInt("setproto", 0);
    }

    /**
     * 线路模式
     * <p/>
     * 默认值：0
     */
    public static void setProto(int setproto) {

        getPrefs().edit().putInt("setproto", setproto).apply();
    }

    /**
     * 单线模式自动
     * <p/>
     * 默认值：false
     */
    public static boolean isOneLineAuto() {
        return getPrefs().getBoolean("setonelineauto", false);
    }

    /**
     * 单线模式自动
     * <p/>
     * 默认值：false
     */
    public static void setOneLineAuto(boolean setonelineauto) {

        getPrefs().edit().putBoolean("setonelineauto", setonelineauto).apply();
    }

    /**
     * 单线测速时间(秒)
     * <p/>
     * 默认值：AppController 提供的默认时间
     */
    public static int getOneLineTime() {
        // The default is not a constant: while the key is unset it is fetched from AppController
        // on every call, so AppController.getInstance must be usable here, and the result follows
        // that interval until a value is saved.
        return getPrefs().getInt("setonelinetime", AppController.getInstance().getRefreshInterval());
    }

    /**
     * 单线测速时间(秒)
     * <p/>
     * 默认值：AppController 提供的默认时间
     */
    public static void setOneLineTime(int setonelinetime) {

        getPrefs().edit().putInt("setonelinetime", setonelinetime).apply();
    }

    /**
     * 多线模式自动
     * <p/>
     * 默认值：false
     */
    public static boolean isManyLineAuto() {
        return getPrefs().getBoolean("setmanylineauto", false);
    }

    /**
     * 多线模式自动
     * <p/>
     * 默认值：false
     */
    public static void setManyLineAuto(boolean setmanylineauto) {

        getPrefs().edit().putBoolean("setmanylineauto", setmanylineauto).apply();
    }

    /**
     * 多线循环模式
     * <p/>
     * 默认值：0
     */
    public static int getManyLineLoopMode() {
        return getPrefs().getInt("setmanylineloopmode", 0);
    }

    /**
     * 多线循环模式
     * <p/>
     * 默认值：0
     */
    public static void setManyLineLoopMode(int setmanylineloopmode) {

        getPrefs().edit().putInt("setmanylineloopmode", setmanylineloopmode).apply();
    }

    /**
     * 多线测速时间(秒)
     * <p/>
     * 默认值：AppController 提供的默认时间
     */
    public static int getManyLineTime() {
        return getPrefs().getInt("setmanylinetime", AppController.getInstance().getRefreshInterval());
    }

    /**
     * 多线测速时间(秒)
     * <p/>
     * 默认值：AppController 提供的默认时间
     */
    public static void setManyLineTime(int setmanylinetime) {

        getPrefs().edit().putInt("setmanylinetime", setmanylinetime).apply();
    }

    /**
     * 线路更新时间
     * <p/>
     * 默认值：null
     */
    public static String getLineUpdateTime() {
        // Returns null until setLineUpdateTime stores a value, so callers must treat null as never
        // updated.
        return getPrefs().getString("lineupdatetime", null);
    }

    /**
     * 线路更新时间
     * <p/>
     * 默认值：null
     */
    public static void setLineUpdateTime(String lineupdatetime) {

        getPrefs().edit().putString("lineupdatetime", lineupdatetime).apply();
    }

    /**
     * 地区代码
     * <p/>
     * 默认值：null
     */
    public static String getSelectAreaName() {
        // This class only reads selectareaname and returns null while the key has never been
        // stored.
        return getPrefs().getString("selectareaname", null);
    }

    /**
     * 记录用户选中的代码
     * <p/>
     * 默认值：null
     */
    public static String getSelectLineName() {
        return getPrefs().getString("selectlinename", null);
    }

    /**
     * 记录用户选中的代码
     * <p/>
     * 默认值：null
     */
    public static void setSelectLineName(String selectlinename) {

        getPrefs().edit().putString("selectlinename", selectlinename).apply();
    }

    /**
     * 记录用户选中的代码
     * <p/>
     * 默认值：null
     */
    public static String getSelectManyLineName() {
        return getPrefs().getString("selectmanylinename", null);
    }

    /**
     * 记录用户选中的代码
     * <p/>
     * 默认值：null
     */
    public static void setSelectManyLineName(String selectmanylinename) {

        getPrefs().edit().putString("selectmanylinename", selectmanylinename).apply();
    }

    /**
     * 累计流量统计
     * <p/>
     * 默认值：0
     */
    public static long getDownloadedData() {
        // Byte totals are kept as long so large cumulative counts do not overflow an int;
        // TrafficStats reads these as the starting point of its running totals.
        return getPrefs().getLong("downloaded_data", 0);
    }

    /**
     * 累计流量统计
     * <p/>
     * 默认值：0
     */
    public static void setDownloadedData(long downloadedData) {

        getPrefs().edit().putLong("downloaded_data", downloadedData).apply();
    }

    /**
     * 累计流量统计
     * <p/>
     * 默认值：0
     */
    public static long getUploadedData() {
        return getPrefs().getLong("uploaded_data", 0);
    }

    /**
     * 累计流量统计
     * <p/>
     * 默认值：0
     */
    public static void setUploadedData(long uploadedData) {

        getPrefs().edit().putLong("uploaded_data", uploadedData).apply();
    }

    /**
     * 记录版本号
     * <p/>
     * 默认值：""
     */
    public static String getFirstLoginVersion() {
        // Defaults to an empty string rather than null, so callers can call methods on the result
        // without a null check.
        return getPrefs().getString("firstloginversion", "");
    }

    /**
     * 记录版本号
     * <p/>
     * 默认值：""
     */
    public static void setFirstLoginVersion(String firstloginversion) {

        getPrefs().edit().putString("firstloginversion", firstloginversion).apply();
    }

    /**
     *是否第一次登陆
     * <p/>
     * 默认值：false
     */
    public static boolean isFirstLogin() {
        // Returns false on a fresh install until true is stored under firstlogin.
        return getPrefs().getBoolean("firstlogin", false);
    }

    /**
     *是否第一次登陆
     * <p/>
     * 默认值：false
     */
    public static void setFirstLogin(boolean firstlogin) {

        getPrefs().edit().putBoolean("firstlogin", firstlogin).apply();
    }

}
