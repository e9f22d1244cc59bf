/*
 * Keeps all state in static fields and installs a default uncaught-exception handler on the first
 * init only, chaining to any earlier handler. Each report that passes the crash filters becomes a
 * JSON file in the app's files directory, where the library itself uploads reports. A "crashed"
 * flag in shared preferences, set by the handler, is read and cleared by the next init to answer
 * isLastSessionCrash.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the external crash-report SDK, which can't be had here: only the members that
 * TACCrashService calls. In place of an upload, each report is written as a JSON file into the
 * app's files directory. Java crashes and JavaScript errors are reported; native crashes and ANRs
 * can't be caught from Java, so their switches are only kept and logged.
 */
public class CrashReport {

    private static final String TAG = "CrashReport";
    private static Context context;
    private static String appId;
    private static UserStrategy strategy;
    private static boolean handlerInstalled;
    private static boolean lastSessionCrash;
    private static String crashFilter;
    private static String crashRegularFilter;
    private static int userSceneTag;
    private static boolean appForeground;
    private static final Map<String, String> userData = new HashMap<>();

    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        private CrashHandleCallback crashHandleCallback;
        private boolean recordUserInfoOnceADay;
        private long appReportDelay;
        private boolean enableNativeCrashMonitor;
        private boolean enableANRCrashMonitor;
        private boolean enableUserInfo;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.crashHandleCallback = callback;
        }

        public void setRecordUserInfoOnceADay(boolean recordUserInfoOnceADay) {
            this.recordUserInfoOnceADay = recordUserInfoOnceADay;
        }

        public void setAppReportDelay(long appReportDelay) {
            this.appReportDelay = appReportDelay;
        }

        public void setEnableNativeCrashMonitor(boolean enable) {
            this.enableNativeCrashMonitor = enable;
        }

        public void setEnableANRCrashMonitor(boolean enable) {
            this.enableANRCrashMonitor = enable;
        }

        public void setEnableUserInfo(boolean enable) {
            this.enableUserInfo = enable;
        }
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.context = context.getApplicationContext();
        CrashReport.appId = appId;
        CrashReport.strategy = strategy;
        lastSessionCrash = preferences().getBoolean("crashed", false);
        preferences().edit().putBoolean("crashed", false).commit();
        if (isDebug) {
            Log.d(TAG, "appId=" + appId + " recordUserInfoOnceADay=" + strategy.recordUserInfoOnceADay
                    + " appReportDelay=" + strategy.appReportDelay + " nativeCrashMonitor=" + strategy.enableNativeCrashMonitor
                    + " anrCrashMonitor=" + strategy.enableANRCrashMonitor + " userInfo=" + strategy.enableUserInfo);
        }
        if (!handlerInstalled) {
            handlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                report(0, e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
                preferences().edit().putBoolean("crashed", true).commit();
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            });
        }
    }

    private static synchronized void report(int crashType, String errorType, String message, String stack) {
        if (crashFilter != null && stack.contains(crashFilter)
                || crashRegularFilter != null && Pattern.compile(crashRegularFilter).matcher(stack).find()) {
            return;
        }
        CrashHandleCallback callback = strategy.crashHandleCallback;
        Map<String, String> keyValues = callback == null ? null : callback.onCrashHandleStart(crashType, errorType, message, stack);
        byte[] extraData = callback == null ? null : callback.onCrashHandleStart2GetExtraDatas(crashType, errorType, message, stack);
        try {
            JSONObject json = new JSONObject()
                    .put("appId", appId).put("crashType", crashType).put("errorType", errorType)
                    .put("errorMessage", message).put("errorStack", stack)
                    .put("keyValues", keyValues == null ? null : new JSONObject(keyValues))
                    .put("extraData", extraData == null ? null : Base64.encodeToString(extraData, Base64.NO_WRAP))
                    .put("userData", new JSONObject(userData)).put("userSceneTag", userSceneTag)
                    .put("appForeground", appForeground);
            File file = File.createTempFile("crash", ".json", context.getFilesDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "crash report not written", e);
        }
    }

    public static boolean isLastSessionCrash() {
        return lastSessionCrash;
    }

    public static void setSessionIntervalMills(long mills) {
        // No sessions are tracked here.
    }

    public static void setCrashFilter(String filter) {
        crashFilter = filter;
    }

    public static void setCrashRegularFilter(String regularFilter) {
        crashRegularFilter = regularFilter;
    }

    public static void setUserSceneTag(Context context, int tag) {
        userSceneTag = tag;
    }

    public static int getUserSceneTagId(Context context) {
        return userSceneTag;
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static String getUserData(Context context, String key) {
        return userData.get(key);
    }

    public static String removeUserData(Context context, String key) {
        return userData.remove(key);
    }

    public static Set<String> getAllUserDataKeys(Context context) {
        return userData.keySet();
    }

    public static int getUserDatasSize(Context context) {
        return userData.size();
    }

    public static void setIsAppForeground(Context context, boolean isForeground) {
        appForeground = isForeground;
    }

    /**
     * The page reports an error through window.crashReport.onError(message, stack).
     */
    public static boolean setJavascriptMonitor(WebView view, boolean autoInject) {
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onError(String message, String stack) {
                report(1, "JavaScriptError", message, stack);
            }
        }, "crashReport");
        return true;
    }
}
