/*
 * Connects the app's crash settings to the Bugly CrashReport SDK. start reads the "crash"
 * sub-options from TACApplication, builds a UserStrategy and initializes CrashReport. When those
 * options exist, it installs a callback that forwards crash-time requests to the app's
 * TACCrashHandleCallback, and it applies the remaining settings after initialization. The other
 * methods pass straight through to CrashReport static calls for scene tags, user data, foreground
 * state, WebView JavaScript monitoring and last-session crash status, all reached through
 * getInstance.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.Map;
import java.util.Set;

public class TACCrashService extends TACBaseService {

    /**
     * Created eagerly at class load; with the private constructor this is the only instance.
     */
    private static TACCrashService instance = new TACCrashService();

    public static TACCrashService getInstance() {
        return instance;
    }

    private TACCrashService() {
    }

    public void start(@NonNull Context context) {
        TACApplicationOptions applicationOptions = TACApplication.options();
        // Null when no crash options were configured, in which case no callback or strategy
        // settings are applied.
        final TACCrashOptions tacCrashOptions = (TACCrashOptions) applicationOptions.sub("crash");

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);

        if (tacCrashOptions != null) {
            // The app's handler is fetched on each crash, not captured here, so a handler set on
            // the options after start still takes effect.
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                synchronized public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                    if (tacCrashOptions.getHandleCallback() != null) {
                        return tacCrashOptions.getHandleCallback().onCrashUploadBinary(crashType, errorType, errorMessage, errorStack);
                    } else {
                        // With no app handler, the SDK's default extra data is returned.
                        return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
                    }
                }

                @Override
                synchronized public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                    if (tacCrashOptions.getHandleCallback() != null) {
                        return tacCrashOptions.getHandleCallback().onCrashUploadKeyValues(crashType, errorType, errorMessage, errorStack);
                    } else {
                        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                    }
                }
            });

            // Strategy values must be in place before initCrashReport, which receives the
            // strategy.
            strategy.setRecordUserInfoOnceADay(tacCrashOptions.isRecordUserInfoOnceADay());
            strategy.setAppReportDelay(tacCrashOptions.getReportDelay());
            strategy.setEnableNativeCrashMonitor(tacCrashOptions.isNativeCrashMonitor());
            strategy.setEnableANRCrashMonitor(tacCrashOptions.isAnrCrashMonitor());
            strategy.setEnableUserInfo(tacCrashOptions.isEnableUserInfo());
        }

        // Without crash options an empty app id and the default strategy are used; logging follows
        // the application-wide flag.
        CrashReport.initCrashReport(context, tacCrashOptions != null ? tacCrashOptions.getAppid() : "", applicationOptions.isEnableLogging(), strategy);

        if (tacCrashOptions != null) {
            // These three go through static CrashReport setters and are applied only once
            // initialization has run.
            CrashReport.setSessionIntervalMills(tacCrashOptions.getSessionIntervalMills());
            CrashReport.setCrashFilter(tacCrashOptions.getCrashFilter());
            CrashReport.setCrashRegularFilter(tacCrashOptions.getCrashRegularFilter());
        }
    }

    public void setUserSceneTag(@NonNull Context context, int tag) {
        CrashReport.setUserSceneTag(context, tag);
    }

    public int getUserSceneTag(@NonNull Context context) {
        return CrashReport.getUserSceneTagId(context);
    }

    public void putUserData(@NonNull Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    public String getUserData(@NonNull Context context, String key) {
        return CrashReport.getUserData(context, key);
    }

    public String removeUserData(@NonNull Context context, String key) {
        return CrashReport.removeUserData(context, key);
    }

    public Set<String> getAllUserDataKeys(@NonNull Context context) {
        return CrashReport.getAllUserDataKeys(context);
    }

    public int getUserDataSize(@NonNull Context context) {
        return CrashReport.getUserDatasSize(context);
    }

    void setIsAppForeground(@NonNull Context context, boolean isForeground) {
        CrashReport.setIsAppForeground(context, isForeground);
    }

    public boolean setJavascriptMonitor(@NonNull WebView view) {
        // The second argument is always true; the SDK's boolean result is returned unchanged.
        return CrashReport.setJavascriptMonitor(view, true);
    }

    public boolean isLastSessionCrash() {
        return CrashReport.isLastSessionCrash();
    }

}
