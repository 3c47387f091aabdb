package pl.VALDATRO.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class PrefManager {

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getURL(Context context) {
        return prefs(context).getString("url", null);
    }

    public static void setURL(Context context, String url) {
        put(context, "url", url);
    }

    /**
     * The stored address with http:// in front when it has no scheme; null when none is stored.
     */
    public static String getURLHttp(Context context) {
        return Network.toHttp(getURL(context));
    }

    public static String getCode(Context context) {
        return prefs(context).getString("code", null);
    }

    public static void setCode(Context context, String code) {
        put(context, "code", code);
    }

    public static boolean getDemo(Context context) {
        return prefs(context).getBoolean("demo", false);
    }

    public static void setDemo(Context context, boolean demo) {
        prefs(context).edit().putBoolean("demo", demo).apply();
    }

    public static String getOffice(Context context) {
        return prefs(context).getString("office", null);
    }

    public static void setOffice(Context context, String office) {
        put(context, "office", office);
    }

    /**
     * The push id; nothing in this app registers for push, so it is null unless one is stored.
     */
    public static String getGCM(Context context) {
        return prefs(context).getString("gcm", null);
    }

    /**
     * Set by each URL check from the office's report flag; reporting is on until one has.
     */
    public static boolean getReportEnable(Context context) {
        return prefs(context).getBoolean("reportEnable", true);
    }

    public static void setReportEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean("reportEnable", enable).apply();
    }

    /**
     * True when both a server address and a code are stored.
     */
    public static boolean getIsConfigured(Context context) {
        return !isEmpty(getURL(context)) && !isEmpty(getCode(context));
    }

    static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
