/*
 * Holds crash-reporting settings that TACCrashService.start copies into the Bugly UserStrategy and
 * CrashReport setters. The private constructor takes only the app id from the JSON config and
 * turns on user info, native and ANR monitoring. Every other field keeps its null, zero or false
 * default until a setter changes it. Each setter returns this so calls can be chained.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class TACCrashOptions {

    private String appid = null;
    private boolean enableUserInfo;
    /**
     * Zero unless set; applied through CrashReport.setSessionIntervalMills only after
     * initialization.
     */
    private long sessionIntervalMills = 0;
    private boolean recordUserInfoOnceADay = false;
    /**
     * Null unless set; both filters go to CrashReport after initialization.
     */
    private String crashFilter = null;
    private String crashRegularFilter = null;
    private long reportDelay = 0;
    /**
     * When null, the crash callback in TACCrashService falls back to the SDK's default results.
     */
    private TACCrashHandleCallback handleCallback = null;
    private boolean nativeCrashMonitor;
    private boolean anrCrashMonitor;


    private TACCrashOptions(Context context, JSONObject config) {
        enableUserInfo = true;
        nativeCrashMonitor = true;
        anrCrashMonitor = true;
        // optString yields an empty string rather than null when app_id is missing; config itself
        // must not be null.
        appid = config.optString("app_id");
        Log.d("crash", "appid is " + appid);
    }

    String getAppid() {
        return appid;
    }

    long getSessionIntervalMills() {
        return sessionIntervalMills;
    }

    String getCrashFilter() {
        return crashFilter;
    }

    boolean isEnableUserInfo() {
        return enableUserInfo;
    }

    String getCrashRegularFilter() {
        return crashRegularFilter;
    }

    TACCrashOptions setSessionIntervalMills(long sessionIntervalMills) {
        this.sessionIntervalMills = sessionIntervalMills;
        return this;
    }

    TACCrashOptions setCrashFilter(String crashFilter) {
        this.crashFilter = crashFilter;
        return this;
    }

    TACCrashOptions setCrashRegularFilter(String crashRegularFilter) {
        this.crashRegularFilter = crashRegularFilter;
        return this;
    }

    /**
     * Forwarded to UserStrategy.setRecordUserInfoOnceADay before CrashReport is initialized.
     */
    TACCrashOptions enableRecordUserInfoOnceADay(boolean recordUserInfoOnceADay) {
        this.recordUserInfoOnceADay = recordUserInfoOnceADay;
        return this;
    }

    TACCrashOptions enableUserInfo(boolean enable) {
        this.enableUserInfo = enable;
        return this;
    }

    boolean isRecordUserInfoOnceADay() {
        return recordUserInfoOnceADay;
    }

    public long getReportDelay() {
        return reportDelay;
    }

    public TACCrashHandleCallback getHandleCallback() {
        return handleCallback;
    }

    public boolean isAnrCrashMonitor() {
        return anrCrashMonitor;
    }

    public boolean isNativeCrashMonitor() {
        return nativeCrashMonitor;
    }

    /**
     * Forwarded to UserStrategy.setAppReportDelay, so it must be set before start runs.
     */
    public TACCrashOptions setReportDelay(long reportDelay) {
        this.reportDelay = reportDelay;
        return this;
    }

    public TACCrashOptions setHandleCallback(TACCrashHandleCallback handleCallback) {
        this.handleCallback = handleCallback;
        return this;
    }

    public TACCrashOptions enableNativeCrashMonitor(boolean enable) {
        this.nativeCrashMonitor = enable;
        return this;
    }

    public TACCrashOptions enableANRCrashMonitor(boolean enable) {
        this.anrCrashMonitor = enable;
        return this;
    }
}
