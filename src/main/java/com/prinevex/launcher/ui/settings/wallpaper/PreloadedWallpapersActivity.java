/*
 * Grid screen of standard wallpapers: GetWallpaperData loads the list, WallpapersAdapter shows it,
 * and a tap opens WallpaperFullActivity with the whole list and the tapped position. When loading
 * starts, an indeterminate dialog appears. A loaded list swaps it for a progress dialog that
 * onImageLoaded advances, and a failure shows a snackbar with a retry action. The isRunning flag
 * is set in onCreate and onResume and cleared in onPause; while it is false, the data callbacks
 * skip their dialog and refresh work. onActivityResult reports in a dialog whether the full-screen
 * view saved the wallpaper or failed.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevex.launcher.R;
import com.prinevex.launcher.ads.AdManager;
import com.prinevex.launcher.util.DisplayUtils;
import com.prinevex.launcher.ui.settings.WallpaperType;
import com.prinevex.launcher.ui.settings.wallpaper.adapters.WallpapersAdapter;
import com.prinevex.launcher.ui.settings.wallpaper.network.GetWallpaperData;

import java.util.ArrayList;
import java.util.List;

public class PreloadedWallpapersActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, WallpapersAdapter.WallpapersAdapterListener, GetWallpaperData.WallpaperDataLoadedListener {

    /**
     * onActivityResult matches this code to pick out results from WallpaperFullActivity.
     */
    public static final int WALLPAPER_REQUEST_CODE = 1986;
    private AdManager interstitialAdsHelper;
    private WallpapersAdapter wallpapersAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView wallpapersGridView;
    private List<WallpaperData> list = new ArrayList<>();
    /**
     * Grid gaps in dp; DisplayUtils.dpToPx converts them to pixels before they are set on the grid
     * view.
     */
    public static final int HORIZONTAL_SPACING = 4; // dp
    public static final int VERTICAL_SPACING = 4;   // dp
    /**
     * Maximum of the image progress dialog, set to 5 in onCreate; onImageLoaded also caps
     * increments at this count.
     */
    private int visibleItems = 0;
    private Display defaultDisplay;
    private WallpaperType wallpaperResource;
    private GetWallpaperData getWallpaperData;
    private MaterialDialog materialDialog;
    private MaterialDialog materialDialogLoadData;
    /**
     * The data callbacks check this flag before touching dialogs or the refresh indicator.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_wallpapers);
        defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // The type is fixed to STANDARD; it selects the data source and the branch taken in
        // onWallpaperItemClick.
        wallpaperResource = WallpaperType.STANDARD;

        swipeRefreshLayout = findViewById(R.id.preloaded_wallpapers_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        wallpapersAdapter = new WallpapersAdapter(calculateImageWidth(displayMetrics), list);
        wallpapersAdapter.setWallpapersAdapterListener(this);

        getWallpaperData = new GetWallpaperData(wallpaperResource);
        getWallpaperData.setWallpaperDataLoadedListener(this);
        // Loading starts before the grid has its adapter, and isRunning is still false here, so a
        // start callback arriving synchronously would show no dialog.
        getWallpaperData.getData();


        wallpapersGridView = findViewById(R.id.preloaded_wallpapers_grid_view);
        wallpapersGridView.setVerticalScrollBarEnabled(false);
        wallpapersGridView.setAdapter(wallpapersAdapter);
        wallpapersGridView.setHorizontalSpacing(DisplayUtils.dpToPx(HORIZONTAL_SPACING));
        wallpapersGridView.setVerticalSpacing(DisplayUtils.dpToPx(VERTICAL_SPACING));

        visibleItems = 5;

        wallpapersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onWallpaperItemClick(position);
            }
        });

        ViewCompat.setNestedScrollingEnabled(wallpapersGridView, true);

        // Set directly because onResume has not run yet; onResume sets it again.
        setActivityIsRunning();

        interstitialAdsHelper = new AdManager(this, "FACEBOOK_PLACEMENT_ID", "ADMOB_AD_UNIT_ID");
    }

    @Override
    protected void onDestroy() {
        if (interstitialAdsHelper != null) {
            interstitialAdsHelper.destroy();
        }
        if (materialDialogLoadData != null) materialDialogLoadData.dismiss();
        if (materialDialog != null) materialDialog.dismiss();
        // The ad helper and the dialogs are released before super.onDestroy.
        super.onDestroy();
    }

    public void onWallpaperItemClick(int position) {
        Intent intent = new Intent(this, WallpaperFullActivity.class);
        // PREMIUM and STANDARD both send the list in a Parcelable wrapper along with the tapped
        // index; any other type ignores the tap.
        switch (wallpaperResource) {
            case PREMIUM:
                intent.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                intent.putExtra("ios.current.item", position);
                startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
                break;
            case STANDARD:
                intent.putExtra("ios.wallpaper.list", new WallpaperDataWrapper(list));
                intent.putExtra("ios.current.item", position);
                startActivityForResult(intent, WALLPAPER_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    public void setActivityIsRunning() {
        isRunning = true;
    }

    public void setActivityIsNotRunning() {
        isRunning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        setActivityIsNotRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActivityIsRunning();
    }

    public int calculateImageWidth(DisplayMetrics displayMetrics) {
        int screenWidth = DisplayUtils.getScreenWidth(defaultDisplay);
        // Half the screen width minus 8 dp. For example, if dpToPx(8) returns 24, a screen 1080 px
        // wide gives 540 - 24 = 516 px.
        return (screenWidth / 2) - DisplayUtils.dpToPx(8);
    }

    @Override
    public void onWallpaperDataStartLoading() {
        if (isRunning) {
            materialDialogLoadData = new MaterialDialog.Builder(PreloadedWallpapersActivity.this)
                    .title("Loading data")
                    .progress(true, 100, false)
                    .show();

            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onWallpaperDataLoaded(List<WallpaperData> wallpaperDataList) {
        if (isRunning) {
            if (materialDialogLoadData != null) {
                materialDialogLoadData.dismiss();
            }
            materialDialog = new MaterialDialog.Builder(PreloadedWallpapersActivity.this)
                    .title("Loading images")
                    .content("Downloading images")
                    .progress(false, visibleItems, false)
                    .show();

            // The field is replaced by the loaded list, which onWallpaperItemClick later sends. A
            // null result is stored but not passed to the adapter.
            list = wallpaperDataList;
            if (list != null) {
                wallpapersAdapter.setList(wallpaperDataList);
            }

            swipeRefreshLayout.setRefreshing(false);
            // An interstitial ad is shown after each load that arrives while the screen is
            // running, refreshes included.
            interstitialAdsHelper.show();
        }
    }

    public void showErrorSnackBar() {

        Snackbar.make(findViewById(R.id.activity_settings_wallpaper_coordinate_layout),
                "CONNECTION ERROR", Snackbar.LENGTH_LONG)
                .setAction("REFRESH", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The retry action turns on the refresh indicator itself, because no swipe
                        // triggered it, and then reloads.
                        swipeRefreshLayout.setRefreshing(true);
                        getWallpaperData.getData();
                    }
                })
                .show();
    }

    @Override
    public void onWallpaperLoadFailure(Throwable t) {
        // The failure is logged even while paused; the UI cleanup below runs only while the screen
        // is running.
        Log.e("Wallpaper", "onWallpaperLoadFailure: " + t.getMessage());
        if (isRunning) {
            if (materialDialogLoadData != null) {
                materialDialogLoadData.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
            dismissMaterialDialog();
            showErrorSnackBar();
        }
    }

    @Override
    public void onRefresh() {
        getWallpaperData.getData();
    }

    @Override
    public void onImageLoaded() {
        if (materialDialog != null) {
            // Each loaded image advances the dialog by one; once it is full, it is dismissed.
            if (materialDialog.getCurrentProgress() != materialDialog.getMaxProgress() && materialDialog.getCurrentProgress() <= visibleItems) {
                materialDialog.incrementProgress(1);
            }
            if (materialDialog.getCurrentProgress() == materialDialog.getMaxProgress()) {
                dismissMaterialDialog();
            }
        }
    }

    public void dismissMaterialDialog() {
        // Skipped while the activity is finishing; an IllegalArgumentException thrown by dismiss
        // is ignored.
        if (materialDialog != null
                && !isFinishing()) {
            try {
                materialDialog.dismiss();
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }
    }

    @Override
    public void onImageLoadingError() {
        Log.e("Wallpaper", "onImageLoadingError: ");
        dismissMaterialDialog();
        showErrorSnackBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read without a null check, so a RESULT_OK reply must carry an Intent. The two
        // extras are checked separately; if both are true, two dialogs are shown.
        if (resultCode == Activity.RESULT_OK && requestCode == WALLPAPER_REQUEST_CODE) {
            if (data.getBooleanExtra(WallpaperFullActivity.EXTRA_SAVE, false)) {
                new MaterialDialog.Builder(PreloadedWallpapersActivity.this)
                        .content("Wallpaper saved successfully")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            if (data.getBooleanExtra(WallpaperFullActivity.EXTRA_ERROR, false)) {
                new MaterialDialog.Builder(PreloadedWallpapersActivity.this)
                        .title("Error")
                        .content("Error when saving wallpaper")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }
}
