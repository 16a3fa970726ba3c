/*
 * Saves the chosen wallpaper's uri by handing it to FeedbackStorage, which keeps it with the
 * launcher's other settings.
 */
package com.prinevex.launcher.util;

import android.content.Context;

/**
 * Where the launcher finds the wallpaper image the user chose.
 */
public abstract class WallpaperStore {
    private WallpaperStore() {
    }

    public static void saveWallpaperUri(Context context, String uri) {
        FeedbackStorage.setWallpaperUri(context, uri);
    }
}
