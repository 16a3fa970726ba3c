package android.app.wallpaper;

/**
 * Test shim: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which the SDK 35
 * host lacks; without it WallpaperManager cannot load under test. Nothing uses it.
 */
public final class WallpaperDescription {
}
