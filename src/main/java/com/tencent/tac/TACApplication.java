/*
 * Keeps one static options object, replaced by each configure call; options() returns null until
 * configure has run, so configure must come before any service reads it.
 */
package com.tencent.tac;

import android.content.Context;

import com.tencent.tac.option.TACApplicationOptions;

import org.json.JSONObject;

/**
 * Holds the application's options; the app calls configure once before starting a service.
 */
public final class TACApplication {

    private static TACApplicationOptions options;

    public static void configure(Context context, JSONObject config) {
        options = new TACApplicationOptions(context, config);
    }

    public static TACApplicationOptions options() {
        return options;
    }
}
