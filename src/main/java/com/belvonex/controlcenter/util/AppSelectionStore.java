/*
 * Reads and writes the control center's settings in one private preferences file, which
 * SlideOutService listens to for changes. The chosen apps are kept as one JSON array string of
 * label and package pairs; every other setting is a boolean that is false until it is set.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvonex.controlcenter.otherapps.AppEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The control center's settings, kept in SharedPreferences.
 */
public abstract class AppSelectionStore {
    private static final String PREFS = "control_center";
    private static final String KEY_SELECTED_APPS = "selected_apps";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_NOTIFICATION_BAR = "notification_bar_enabled";
    private static final String KEY_VIBRATION = "vibration_enabled";
    private static final String KEY_SLIDE_OUT = "slide_out_enabled";

    private AppSelectionStore() {
    }

    public static SharedPreferences prefs(Context context) {
        // Every call opens the file by the same name, and the framework returns one shared
        // instance per name, so listeners registered on it see writes made through any other call.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // The saved apps, in saved order, each marked selected.
    public static List<AppEntry> loadSelectedApps(Context context) {
        List<AppEntry> apps = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_SELECTED_APPS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each element must be an object with both "label" and "package", or the loop
                // throws.
                AppEntry entry = new AppEntry(item.getString("label"), item.getString("package"));
                // The selected flag is not stored, so every loaded entry comes back selected.
                entry.setSelected(true);
                apps.add(entry);
            }
        } catch (JSONException e) {
            // One malformed element empties the whole result instead of keeping the entries read
            // before it.
            apps.clear();
        }
        return apps;
    }

    public static void saveSelectedApps(Context context, List<AppEntry> apps) {
        JSONArray array = new JSONArray();
        try {
            for (AppEntry app : apps) {
                // Only the label and the package name are written; selection and header state are
                // dropped.
                array.put(new JSONObject().put("label", app.getLabel()).put("package", app.getPackageName()));
            }
        } catch (JSONException e) {
            // Any failure to build the JSON becomes an unchecked exception, so callers need no
            // handling.
            throw new IllegalStateException(e);
        }
        // apply writes to disk in the background but changes the in-memory value at once, and
        // registered change listeners such as SlideOutService's are notified.
        prefs(context).edit().putString(KEY_SELECTED_APPS, array.toString()).apply();
    }

    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(Context context, boolean premium) {
        prefs(context).edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public static boolean isNotificationBarEnabled(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFICATION_BAR, false);
    }

    public static void setNotificationBarEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_BAR, enabled).apply();
    }

    public static boolean isVibrationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_VIBRATION, false);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_VIBRATION, enabled).apply();
    }

    public static void setControlCenterEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SLIDE_OUT, enabled).apply();
    }

    public static boolean isControlCenterEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SLIDE_OUT, false);
    }

    // SlideOutService is needed while the control center or the notifications panel is on.
    public static boolean isSlideOutEnabled(Context context) {
        // Either flag on its own makes this true.
        return isControlCenterEnabled(context) || isNotificationBarEnabled(context);
    }
}
