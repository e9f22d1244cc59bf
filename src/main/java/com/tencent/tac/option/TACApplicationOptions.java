/*
 * Builds per-service options from a JSON configuration and keeps them by service name, beside an
 * application-wide logging switch. Only a "crash" object is recognised; callers fetch it with sub
 * and cast it.
 */
package com.tencent.tac.option;

import android.content.Context;

import com.tencent.tac.crash.TACCrashOptions;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Options of the application and, by service name, of each configured service; setters return
 * this so calls can be chained.
 */
public final class TACApplicationOptions {

    private final Map<String, Object> services = new HashMap<>();
    private boolean enableLogging = false;

    /**
     * Registers crash options as "crash" when the configuration holds a "crash" object.
     */
    public TACApplicationOptions(Context context, JSONObject config) {
        JSONObject crash = config.optJSONObject("crash");
        if (crash != null) {
            try {
                // Reflection with setAccessible reaches this constructor whatever its access
                // modifier; any reflective failure, including an exception thrown inside the
                // constructor, surfaces as IllegalStateException wrapping the cause.
                Constructor<TACCrashOptions> constructor = TACCrashOptions.class.getDeclaredConstructor(Context.class, JSONObject.class);
                constructor.setAccessible(true);
                services.put("crash", constructor.newInstance(context, crash));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns null for an unregistered name, e.g. "crash" when the configuration had no crash
     * object.
     */
    public Object sub(String name) {
        return services.get(name);
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public TACApplicationOptions enableLogging(boolean enable) {
        this.enableLogging = enable;
        return this;
    }
}
