// Stand-in for Capacitor's CapConfig: the app's capacitor.config.json, read from the assets.
package com.getcapacitor;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CapConfig {

    private final JSONObject json;

    public CapConfig(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Cannot read capacitor.config.json", e);
        }
    }

    public String getString(String key, String defaultValue) {
        // Flat keys only, unlike Capacitor, which follows dotted paths into nested objects.
        return json.optString(key, defaultValue);
    }
}
