/*
 * Robolectric tests drive the wallpaper feature end to end. They cover the settings row that asks
 * for storage access and then offers a preloaded list or the gallery, the UCrop step that sets the
 * cropped image, the preloaded grid fed by a JSON list, and the full-screen view that saves or
 * reports a failed load. The TestHttp rule serves that list and its images from a MockWebServer.
 * Every wait on network or image work goes through awaitMain, which pumps the main looper until a
 * condition holds. Dialogs are read back through ShadowDialog, and started activities and their
 * results through ShadowActivity.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevex.launcher.R;
import com.prinevex.launcher.ui.settings.SettingsActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHttp.awaitMain;
import static testsupport.TestHttp.json;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {
    /**
     * Image bytes used twice: as the body of the served sea.png and as the contents of the file
     * that the gallery pick returns.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so routes start empty each time, and a test's own
     * put, as in the connection-error test, affects only that test.
     */
    @Rule
    public final TestHttp http = new TestHttp();

    @Before
    public void setUp() throws Exception {
        // Built from the server's actual port, which the rule takes from the test.port property,
        // so the list's URLs point back at the same MockWebServer.
        String base = "http://localhost:" + http.server.getPort() + "/wallpapers/";
        // Two entries, written with single quotes that json turns into double quotes. Only sea.png
        // has a route, so every request for gone.png, and for sea.png's big.png, falls through to
        // TestHttp's 404. That is why position 0 loads and position 1 fails in the tests below.
        http.routes.put("/wallpapers/standard.json", json("[{'name':'sea.png','url':'" + base + "sea.png','burl':'"
                + base + "big.png','turl':'" + base + "sea.png'},{'name':'gone.png','url':'" + base
                + "gone.png','burl':'" + base + "gone.png','turl':'" + base + "gone.png'}]"));
        // Prefixes are tried in insertion order, but neither key is a prefix of the other's path,
        // so the order of these two puts does not matter.
        http.routes.put("/wallpapers/sea.png", new MockResponse().setBody(new Buffer().write(PNG)));
    }

    /**
     * Casts the newest shown dialog; it gives null when none has been shown and throws
     * ClassCastException when the newest one is not a MaterialDialog.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theWallpaperRowAsksForStorageThenOffersPreloadedOrGalleryAndSetsTheCroppedImage() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.pref_wallpaper).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        // The click must request READ_EXTERNAL_STORAGE before any chooser appears; the same
        // request code is fed back with both answers below.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial must show no dialog at all, so the later latestDialog calls can only see the
        // chooser opened by the grant.
        assertNull("a denial offers nothing", ShadowDialog.getLatestDialog());
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item order matters: index 0 is the preloaded list and index 1 the gallery in the picks
        // below.
        assertEquals("[Preloaded wallpapers, Gallery]", latestDialog().getItems().toString());
        // The selection callback is called directly with a bare View rather than by clicking a
        // list row.
        latestDialog().onItemSelected(latestDialog(), new View(settings), 0, "Preloaded wallpapers", false);
        ShadowActivity.IntentForResult preloaded = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PreloadedWallpapersActivity.class.getName(), preloaded.intent.getComponent().getClassName());
        // The preloaded screen must be started with request code 114, the code its result comes
        // back under.
        assertEquals(114, preloaded.requestCode);

        // Granted on the application this time, so the second click finds the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.findViewById(R.id.pref_wallpaper).performClick();
        latestDialog().onItemSelected(latestDialog(), new View(settings), 1, "Gallery", false);
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        // The gallery pick must open the media store's external image collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());

        // A real file in the cache dir, so the gallery result's file URI points at readable image
        // bytes for the crop step.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(PNG);
        }
        // Returning OK with that URI must start the crop next, with request code 1919.
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1919, crop.requestCode);
        Point screen = new Point();
        settings.getWindowManager().getDefaultDisplay().getSize(screen);
        // The crop's aspect ratio must be the display size in pixels; with a delta of 0, the float
        // extras must equal screen.x and screen.y exactly.
        assertEquals(screen.x, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0f);
        assertEquals(screen.y, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0f);

        // The crop result carries its output in UCrop.EXTRA_OUTPUT_URI. Handling it must store
        // that URI's string under wallpaper_uri in the launcher_settings prefs and set a system
        // wallpaper bitmap.
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked).toString(),
                app.getSharedPreferences("launcher_settings", 0).getString("wallpaper_uri", null));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void thePreloadedListLoadsItsThumbnailsAndOpensTheTappedOne() {
        PreloadedWallpapersActivity activity = Robolectric.buildActivity(PreloadedWallpapersActivity.class).setup().get();
        // The first shown dialog is checked rather than the latest, since the images dialog may
        // already have replaced it as latest.
        assertEquals("Loading data", ((MaterialDialog) ShadowDialog.getShownDialogs().get(0)).getTitleView().getText().toString());
        GridView grid = activity.findViewById(R.id.preloaded_wallpapers_grid_view);
        // Waits until the list reply has been parsed into both entries; the images dialog is read
        // only after that.
        awaitMain(() -> grid.getAdapter().getCount() == 2);
        MaterialDialog images = latestDialog();
        assertEquals("Loading images", images.getTitleView().getText().toString());

        // Asking the adapter for row 0 starts loading sea.png's thumbnail; progress above 0 shows
        // that the finished load was counted in the images dialog.
        grid.getAdapter().getView(0, null, grid);
        awaitMain(() -> images.getCurrentProgress() > 0);

        // A click at position 1 (id 1, no view) picks gone.png; the full view must receive that
        // index together with the whole list.
        grid.performItemClick(null, 1, 1);
        Intent full = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, full.getIntExtra("ios.current.item", -1));
        WallpaperDataWrapper wrapper = full.getParcelableExtra("ios.wallpaper.list");
        assertEquals("gone.png", wrapper.getList().get(1).getName());
    }

    @Test
    public void aFailedLoadShowsTheConnectionErrorWhoseRefreshLoadsAgain() {
        // Replaces the list route in place, keeping its position, so both the first list request
        // and the retry get 500.
        http.routes.put("/wallpapers/standard.json", new MockResponse().setResponseCode(500));
        PreloadedWallpapersActivity activity = Robolectric.buildActivity(PreloadedWallpapersActivity.class).setup().get();
        // The snackbar is looked up by the design library's ids, because it is in the view tree
        // only once the error is shown.
        awaitMain(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("CONNECTION ERROR", message.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A count of 2 means that the refresh action sent exactly one more list request after the
        // failed one.
        awaitMain(() -> http.server.getRequestCount() == 2);
    }

    /**
     * Builds the extras that the preloaded grid sends: both entries wrapped under
     * ios.wallpaper.list, plus the chosen index. Only sea.png is routed, so index 0 gives an image
     * and index 1 gives a 404.
     */
    private Intent fullIntent(int position) {
        List<WallpaperData> list = new ArrayList<>();
        String base = "http://localhost:" + http.server.getPort() + "/wallpapers/";
        list.add(new WallpaperData("sea.png", base + "sea.png", base + "sea.png", base + "sea.png", null));
        list.add(new WallpaperData("gone.png", base + "gone.png", base + "gone.png", base + "gone.png", null));
        return new Intent(app, WallpaperFullActivity.class)
                .putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list)).putExtra("ios.current.item", position);
    }

    @Test
    public void theFullViewShowsTheWallpaperAndItsSaveSetsItAndReturnsTheOutcome() {
        // The loader must show while sea.png is fetched and hide once the image arrives.
        WallpaperFullActivity full = Robolectric.buildActivity(WallpaperFullActivity.class, fullIntent(0)).setup().get();
        View loader = full.findViewById(R.id.wallpaper_full_loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        awaitMain(() -> loader.getVisibility() == View.GONE);
        // Saving finishes the activity asynchronously, hence the wait on isFinishing before the
        // result is read.
        full.findViewById(R.id.wallpaper_full_save).performClick();
        awaitMain(full::isFinishing);
        Intent result = shadowOf(full).getResultIntent();
        assertTrue(result.getBooleanExtra("wallpaper.result.extra.save", false));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(app.getSharedPreferences("launcher_settings", 0).getString("wallpaper_uri", "").endsWith("sea.png"));

        // A fresh list screen is fed the full view's result, to check the message it shows after a
        // successful save.
        PreloadedWallpapersActivity list = Robolectric.buildActivity(PreloadedWallpapersActivity.class).setup().get();
        // Its list reply is awaited here, or it may reach the next test's main looper.
        awaitMain(() -> ((GridView) list.findViewById(R.id.preloaded_wallpapers_grid_view)).getAdapter().getCount() == 2);
        // The outcome is read only under WALLPAPER_REQUEST_CODE, so the result must be delivered
        // with that code.
        list.onActivityResult(PreloadedWallpapersActivity.WALLPAPER_REQUEST_CODE, Activity.RESULT_OK, result);
        assertEquals("Wallpaper saved successfully", latestDialog().getContentView().getText().toString());
    }

    @Test
    public void aMissingWallpaperShowsTheErrorAndItsSaveReturnsTheErrorExtra() {
        WallpaperFullActivity full = Robolectric.buildActivity(WallpaperFullActivity.class, fullIntent(1)).setup().get();
        TextView message = full.findViewById(R.id.loader_layout_content_text_view);
        // gone.png gets a 404, which must show both the error text and the error image.
        awaitMain(() -> "Error loading wallpaper".contentEquals(message.getText())
                && full.findViewById(R.id.loader_layout_content_error_image).getVisibility() == View.VISIBLE);
        full.findViewById(R.id.wallpaper_full_save).performClick();
        awaitMain(full::isFinishing);
        // After a failed load, save still finishes the activity, with wallpaper.result.extra.error
        // set to true.
        assertTrue(shadowOf(full).getResultIntent().getBooleanExtra("wallpaper.result.extra.error", false));
    }
}
