/*
 * Selects which wallpaper set the preloaded wallpapers screen shows.
 */
package com.prinevex.launcher.ui.settings;

public enum WallpaperType {
    STANDARD, PREMIUM
}
