/*
 * Keeps the launcher's flags, the folder style, the wallpaper uri and one feedback draft in a
 * single private SharedPreferences file, each value under its own key. Every setter writes with
 * apply, so readers in this process see the change at once while the disk write happens later.
 * Booleans that were never written read as false, and the folder style reads as 0. The draft is
 * four keys: save writes them together, load reads them back and clear removes them together.
 */
package com.prinevex.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevex.launcher.ui.settings.feedback.FeedbackData;

/**
 * The launcher's settings and the feedback draft, kept in SharedPreferences.
 */
public abstract class FeedbackStorage {
    private static final String PREFS = "launcher_settings";
    private static final String KEY_RATED = "rated";
    private static final String KEY_FOLDER_STYLE = "folder_style";
    private static final String KEY_REFRESH_REQUIRED = "refresh_required";
    private static final String KEY_BADGES = "badges_enabled";
    private static final String KEY_CORNERS = "corners_enabled";
    private static final String KEY_ICONS_SIZE = "icons_size_enabled";
    private static final String KEY_WALLPAPER_URI = "wallpaper_uri";
    private static final String KEY_FEEDBACK_TYPE = "feedback_type";
    private static final String KEY_FEEDBACK_DESCRIPTION = "feedback_description";
    private static final String KEY_FEEDBACK_EMAIL = "feedback_email";
    private static final String KEY_FEEDBACK_SENT = "feedback_sent";

    private FeedbackStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shared by the boolean setters; each call opens its own editor and applies one key.
     */
    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean(KEY_RATED, false);
    }

    public static void setRated(Context context, boolean rated) {
        put(context, KEY_RATED, rated);
    }

    // 0 for the light folder and footer style, 1 for the dark one.
    public static int getFolderStyle(Context context) {
        // Any stored int is returned as it is; nothing here limits it to 0 or 1.
        return prefs(context).getInt(KEY_FOLDER_STYLE, 0);
    }

    public static void setFolderStyle(Context context, int style) {
        prefs(context).edit().putInt(KEY_FOLDER_STYLE, style).apply();
    }

    // Tells the launcher to redraw its home screen with the changed settings.
    public static void setRefreshRequired(Context context, boolean required) {
        put(context, KEY_REFRESH_REQUIRED, required);
    }

    public static boolean isBadgesEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BADGES, false);
    }

    public static void setBadgesEnabled(Context context, boolean enabled) {
        put(context, KEY_BADGES, enabled);
    }

    public static boolean isCornersEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CORNERS, false);
    }

    public static void setCornersEnabled(Context context, boolean enabled) {
        put(context, KEY_CORNERS, enabled);
    }

    public static boolean isIconsSizeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ICONS_SIZE, false);
    }

    public static void setIconsSizeEnabled(Context context, boolean enabled) {
        put(context, KEY_ICONS_SIZE, enabled);
    }

    /**
     * Written by WallpaperStore after a wallpaper has been set.
     */
    public static void setWallpaperUri(Context context, String uri) {
        prefs(context).edit().putString(KEY_WALLPAPER_URI, uri).apply();
    }

    /**
     * All four draft keys go into one editor and one apply, so no load sees only part of this
     * draft.
     */
    public static void save(Context context, FeedbackData feedback) {
        prefs(context).edit()
                .putString(KEY_FEEDBACK_TYPE, feedback.getType())
                .putString(KEY_FEEDBACK_DESCRIPTION, feedback.getDescription())
                .putString(KEY_FEEDBACK_EMAIL, feedback.getEmail())
                .putBoolean(KEY_FEEDBACK_SENT, feedback.isSent())
                .apply();
    }

    // The saved feedback draft, or null when there is none.
    public static FeedbackData load(Context context) {
        SharedPreferences prefs = prefs(context);
        // The type key alone decides whether a draft exists. When it is present, a missing
        // description or email comes back as an empty string, and a missing sent flag as false.
        if (!prefs.contains(KEY_FEEDBACK_TYPE)) return null;
        return new FeedbackData(prefs.getString(KEY_FEEDBACK_TYPE, null),
                prefs.getString(KEY_FEEDBACK_DESCRIPTION, ""),
                prefs.getString(KEY_FEEDBACK_EMAIL, ""),
                prefs.getBoolean(KEY_FEEDBACK_SENT, false));
    }

    /**
     * Removes only the draft keys; the settings in the same file stay.
     */
    public static void clear(Context context) {
        prefs(context).edit()
                .remove(KEY_FEEDBACK_TYPE)
                .remove(KEY_FEEDBACK_DESCRIPTION)
                .remove(KEY_FEEDBACK_EMAIL)
                .remove(KEY_FEEDBACK_SENT)
                .apply();
    }
}
