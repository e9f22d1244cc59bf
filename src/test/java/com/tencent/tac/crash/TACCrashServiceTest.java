/*
 * Robolectric tests that drive TACCrashService through TACApplication configuration. They check
 * the first CrashReport debug log line and the JSON report files written to the app's files
 * directory. Together these cover the app id and settings, callback data in reports, JavaScript
 * errors, scene tag and user data round-trips, and the last-session crash flag. Every test calls
 * start first, so options exist before the service is used.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.webkit.WebView;

import com.tencent.tac.TACApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TACCrashServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TACCrashService service = TACCrashService.getInstance();

    private static final String APP = "{\"crash\":{\"app_id\":\"app-1\"}}";

    /**
     * Configure must run before start so the service sees fresh options, with logging switched on
     * between the two; returns the registered crash options, or null when the configuration has no
     * crash object.
     */
    private TACCrashOptions start(String config) throws Exception {
        TACApplication.configure(context, new JSONObject(config));
        TACApplication.options().enableLogging(true);
        service.start(context);
        return (TACCrashOptions) TACApplication.options().sub("crash");
    }

    /**
     * Throwing on a separate thread sends the exception to the default uncaught-exception handler
     * instead of failing the test; join waits for that handler to write its report before report()
     * reads it.
     */
    private JSONObject crash() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        return report();
    }

    /**
     * Exactly one file must exist in the files directory, so any earlier report or stray file
     * fails this assertion; the file is parsed as UTF-8 JSON.
     */
    private JSONObject report() throws Exception {
        File[] files = context.getFilesDir().listFiles();
        assertEquals(1, files.length);
        return new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
    }

    @Test
    public void startWithCrashOptionsUsesTheirAppIdAndSettings() throws Exception {
        start(APP);
        // With app_id "app-1", the first log line must show that id followed by each crash setting
        // as the service passes it, in this exact order and format.
        assertEquals("appId=app-1 recordUserInfoOnceADay=false appReportDelay=0 nativeCrashMonitor=true anrCrashMonitor=true userInfo=true",
                ShadowLog.getLogsForTag("CrashReport").get(0).msg);
    }

    @Test
    public void startWithoutCrashOptionsUsesEmptyAppId() throws Exception {
        assertNull(start("{}"));
        // Without crash options the app id is empty, so the line begins "appId=" and a space
        // before the first setting.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").get(0).msg.startsWith("appId= "));
    }

    @Test
    public void crashReportHoldsCallbackData() throws Exception {
        start(APP).setHandleCallback(new TACCrashHandleCallback() {
            @Override
            public Map<String, String> onCrashUploadKeyValues(int crashType, String errorType, String errorMessage, String errorStack) {
                return Collections.singletonMap("type", crashType + errorType + errorMessage);
            }

            @Override
            public byte[] onCrashUploadBinary(int crashType, String errorType, String errorMessage, String errorStack) {
                // The stack contains this class name because the throwing lambda is defined here,
                // so bytes are returned; a null here would leave extraData out of the report.
                return errorStack.contains("TACCrashServiceTest") ? new byte[]{1, 2} : null;
            }
        });
        JSONObject report = crash();
        assertEquals("app-1", report.getString("appId"));
        // The value concatenates crash type 0, the exception class name and its message.
        assertEquals("0java.lang.IllegalStateExceptionboom", report.getJSONObject("keyValues").getString("type"));
        // "AQI=" is the Base64 encoding of the bytes {1, 2} returned by the callback.
        assertEquals("AQI=", report.getString("extraData"));
    }

    @Test
    public void crashReportWithoutCallbackHasNoCallbackData() throws Exception {
        start(APP);
        JSONObject report = crash();
        // Null values put into org.json's JSONObject remove the key, so both keys are absent
        // rather than null.
        assertFalse(report.has("keyValues"));
        assertFalse(report.has("extraData"));
    }

    @Test
    public void userSceneTagIsReadBack() throws Exception {
        start("{}");
        service.setUserSceneTag(context, 7);
        assertEquals(7, service.getUserSceneTag(context));
    }

    @Test
    public void userDataIsPutReadRemovedAndListed() throws Exception {
        start("{}");
        service.putUserData(context, "a", "1");
        service.putUserData(context, "b", "2");
        assertEquals("1", service.getUserData(context, "a"));
        assertEquals("2", service.removeUserData(context, "b"));
        assertEquals(Collections.singleton("a"), service.getAllUserDataKeys(context));
        assertEquals(1, service.getUserDataSize(context));
    }

    @Test
    public void pageErrorLandsInReport() throws Exception {
        start(APP);
        WebView view = new WebView(context);
        assertTrue(service.setJavascriptMonitor(view));
        // The object registered as crashReport is an anonymous, non-public class, so its public
        // onError can be invoked reflectively only after setAccessible.
        Object monitor = shadowOf(view).getJavascriptInterface("crashReport");
        Method onError = monitor.getClass().getMethod("onError", String.class, String.class);
        onError.setAccessible(true);
        onError.invoke(monitor, "x is undefined", "at page.js:1");
        JSONObject report = report();
        assertEquals(TACCrashHandleCallback.CRASHTYPE_JAVA_CATCH, report.getInt("crashType"));
        assertEquals("x is undefined", report.getString("errorMessage"));
    }

    /**
     * The crashed flag lives in shared preferences: the first start reads and clears it, the crash
     * sets it, and the second start reads it as true.
     */
    @Test
    public void lastSessionCrashIsTrueOnlyAfterACrash() throws Exception {
        start("{}");
        assertFalse(service.isLastSessionCrash());
        crash();
        start("{}");
        assertTrue(service.isLastSessionCrash());
    }
}
