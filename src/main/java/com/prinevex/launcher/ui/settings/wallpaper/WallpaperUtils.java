/*
 * Static wallpaper helpers. The private constructor, together with abstract, keeps the class from
 * being instantiated.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class WallpaperUtils {
    private WallpaperUtils() {
    }

    // Sets the system wallpaper from the image at the uri; false when that fails.
    public static boolean setSystemWallpaper(Uri uri, Context context) {
        try {
            // The content resolver opens file uris, such as those WallpaperFullActivity passes, as
            // well as content uris.
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                WallpaperManager.getInstance(context).setStream(in);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("WallpaperUtils", "setSystemWallpaper: " + uri, e);
            return false;
        }
    }
}
