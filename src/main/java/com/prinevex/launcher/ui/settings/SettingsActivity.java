/*
 * Settings screen for the launcher. It binds a list of preference rows, restores each switch from
 * stored flags or running services, and turns taps and toggles into stored flags, service starts
 * and stops, local broadcasts or child activities. Several switches need overlay or
 * notification-listener access. When that access is missing, the switch is reset to off and a
 * permission dialog opens with a request code, which onActivityResult re-checks to turn the
 * feature on. Billing is set up once at creation, and its purchase query records premium state,
 * which onResume reads back to hide the premium row.
 */
package com.prinevex.launcher.ui.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.c.a.DebugLog;
import com.squareup.picasso.Picasso;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.AppSelectionStore;
import com.belvonex.controlcenter.util.PermissionRequester;
import com.prinevex.launcher.PremiumActivity;
import com.prinevex.launcher.R;
import com.prinevex.launcher.ads.AdManager;
import com.prinevex.launcher.roundcorners.CornersService;
import com.prinevex.launcher.securedapps.PinActivity;
import com.prinevex.launcher.securedapps.SecuredAppsActivity;
import com.prinevex.launcher.ui.settings.feedback.FeedbackActivity;
import com.prinevex.launcher.ui.settings.wallpaper.PreloadedWallpapersActivity;
import com.prinevex.launcher.ui.settings.wallpaper.WallpaperUtils;
import com.prinevex.launcher.ui.view.CustomPreferenceView;
import com.prinevex.launcher.util.DisplayUtils;
import com.prinevex.launcher.util.FeedbackStorage;
import com.prinevex.launcher.util.WallpaperStore;
import com.prinevex.launcher.util.billing.BillingHelper;
import com.prinevex.launcher.util.billing.BillingResult;
import com.prinevex.launcher.util.billing.Purchases;
import com.prinevex.launcher.util.permissions.PermissionManager;
import com.prinevex.launcher.util.permissions.PermissionType;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, permission and preference listener, so every row's event is routed by
 * view id into onClick or onPreferenceChanged.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
                                                                      PermissionManager.PermissionCallback,
                                                                      CustomPreferenceView.OnPreferenceListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Rows assigned in bindViews; the switch rows report changes through onPreferenceChanged, the
     * others through onClick.
     */
    private CustomPreferenceView rateView, premiumView, styleView, setPasswordView;
    private CustomPreferenceView wallpaperView, protectedAppsView, hiddenAppsView;
    private CustomPreferenceView vibrationsView;
    private CustomPreferenceView controlCenterView;

    private CustomPreferenceView cornersView, setLauncherView;

    private CustomPreferenceView badgesView;

    private CustomPreferenceView iconsSizeView;
    private CustomPreferenceView notificationsPanelView;
    private CustomPreferenceView feedbackView;

    /**
     * Plain view, not a preference row; updateControlCenterConfig decides whether it shows.
     */
    private View controlCenterConfigView;

    /**
     * Kept as a field so the dialog's own button listeners can dismiss it; each showRateDialog
     * call replaces it with a new dialog.
     */
    private AlertDialog rateDialog;
    private AdManager adManager;

    /**
     * Cached premium flag, written by the purchase query and by onResume from AppSelectionStore;
     * onClick asks the store directly instead of reading this field.
     */
    private boolean isPremium = false;
    private PermissionManager permissionManager;

    /**
     * Created in setupBilling and disposed as soon as the single inventory query returns.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppEventsLogger.activateApp(this);


        setContentView(R.layout.activity_main_settings);

        setupPermissions();

        // bindViews also loads each switch's saved state and computes the configure row's
        // visibility, so it must run after setContentView.
        bindViews();

        // Takes the debug row out of the layout entirely rather than hiding it.
        removeDebugView();

        //Init ads
        MobileAds.initialize(this, "");
        adManager = new AdManager(this, "", "");
        adManager.loadAds();

        // Runs last; its result arrives asynchronously and may hide premiumView, which bindViews
        // has already assigned.
        setupBilling();
    }

    /**
     * Starts the billing connection with the key from R.string.inapp. The purchase query runs even
     * when setup fails, so a failed setup ends in the query's failure path, which logs and
     * disposes the helper.
     */
    private void setupBilling() {
        billingHelper = new BillingHelper(this, getString(R.string.inapp));
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    DebugLog.log("Problem setting up In-app Billing: " + result);
                }
                queryPurchases();
            }
        });
    }

    /**
     * Checks asynchronously for the "premium" purchase and copies the answer into the field and
     * AppSelectionStore, so later onResume calls see it without another query.
     */
    private void queryPurchases() {
        BillingHelper.QueryInventoryFinishedListener mGotInventoryListener
                = new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Purchases inventory) {
                if (result.isFailure()) {
                    DebugLog.log(result.getMessage());
                } else {
                    // Only a successful query writes the flag, and it can also clear premium when
                    // the purchase is absent; a failed query leaves the stored flag as it was.
                    isPremium = inventory.hasPurchase("premium");
                    AppSelectionStore.setPremium(getApplicationContext(), isPremium);
                    if (isPremium) {
                        AppSelectionStore.setPremium(getApplicationContext(), true);
                        premiumView.setVisibility(View.GONE);
                    }
                }

                // The helper is disposed after this one query, whatever its outcome, so
                // billingHelper is not usable for further calls in this activity.
                if (billingHelper != null) {
                    billingHelper.dispose();
                }
            }
        };

        // Any exception from starting the query is printed and swallowed; premium state then stays
        // as previously stored.
        try {
            billingHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every return, for example from PremiumActivity or TutorialActivity. It hides the
     * premium row once premium is stored but never shows it again, and it re-evaluates the
     * configure row because permissions or the service may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isPremium = AppSelectionStore.isPremium(this);
        DebugLog.log(isPremium);
        if (isPremium) {
            premiumView.setVisibility(View.GONE);
        }

        updateControlCenterConfig();
    }

    private void setupPermissions() {
        permissionManager = new PermissionManager.Builder(this)
                                    .setCallback(this)
                                    .build();
    }

    /**
     * Finds every row and attaches this activity as listener: action rows get click callbacks,
     * switch rows get preference callbacks. Saved states are loaded only after the listeners are
     * attached.
     */
    private void bindViews() {
        setLauncherView = findViewById(R.id.pref_set_launcher);
        rateView = findViewById(R.id.pref_rate);
        premiumView = findViewById(R.id.pref_premium);
        styleView = findViewById(R.id.pref_style);
        wallpaperView = findViewById(R.id.pref_wallpaper);
        badgesView = findViewById(R.id.pref_badges);
        cornersView = findViewById(R.id.pref_corners);

        iconsSizeView = findViewById(R.id.pref_icons_size);

        protectedAppsView = findViewById(R.id.pref_protected_apps);
        hiddenAppsView = findViewById(R.id.pref_hidden_apps);
        setPasswordView = findViewById(R.id.pref_set_password);

        controlCenterView = findViewById(R.id.pref_control_center);
        vibrationsView = findViewById(R.id.pref_vibrations);
        notificationsPanelView = findViewById(R.id.pref_notifications_panel);

        controlCenterConfigView = findViewById(R.id.pref_configure_control_center);
        feedbackView = findViewById(R.id.pref_feedback);

        setLauncherView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        premiumView.setOnClickListener(this);
        styleView.setOnClickListener(this);
        wallpaperView.setOnClickListener(this);
        protectedAppsView.setOnClickListener(this);
        hiddenAppsView.setOnClickListener(this);
        setPasswordView.setOnClickListener(this);
        controlCenterConfigView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);

        controlCenterView.setOnPreferenceListener(this);
        vibrationsView.setOnPreferenceListener(this);
        notificationsPanelView.setOnPreferenceListener(this);

        badgesView.setOnPreferenceListener(this);

        cornersView.setOnPreferenceListener(this);

        iconsSizeView.setOnPreferenceListener(this);

        loadPreferenceStates();

        updateControlCenterConfig();
    }

    /**
     * Shows the configure row only when all three hold: the control-center switch is on,
     * PermissionRequester reports setup incomplete, and SlideOutService is running. For example,
     * with the switch on and setup incomplete but the service stopped, the row stays hidden.
     */
    private void updateControlCenterConfig() {
        if (controlCenterView.isChecked() && !PermissionRequester.isSetupComplete(this)) {
            if (SlideOutService.isRunning(this)) {
                controlCenterConfigView.setVisibility(View.VISIBLE);
            } else {
                controlCenterConfigView.setVisibility(View.GONE);
            }
        } else {
            controlCenterConfigView.setVisibility(View.GONE);
        }
    }

    /**
     * Requires pref_debug to be in the layout with a ViewGroup parent; getParent would otherwise
     * fail.
     */
    private void removeDebugView() {
        View debugView = findViewById(R.id.pref_debug);
        ((ViewGroup)debugView.getParent()).removeView(debugView);
    }

    /**
     * Each switch mirrors a different source. Notifications, vibrations, badges and icon size read
     * stored flags, and control center reads whether SlideOutService runs. Corners read a stored
     * flag on Android O and later but the running CornersService before that, matching how
     * onPreferenceChanged applies the corners switch on each version.
     */
    private void loadPreferenceStates() {
        notificationsPanelView.setChecked(AppSelectionStore.isNotificationBarEnabled(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cornersView.setChecked(FeedbackStorage.isCornersEnabled(this));
        } else {
            cornersView.setChecked(CornersService.isRunning(this));
        }

        controlCenterView.setChecked(SlideOutService.isRunning(this));

        vibrationsView.setChecked(AppSelectionStore.isVibrationEnabled(this));

        badgesView.setChecked(FeedbackStorage.isBadgesEnabled(this));

        iconsSizeView.setChecked(FeedbackStorage.isIconsSizeEnabled(this));
    }

    /**
     * Intercepts Back. Until the app is marked rated, Back shows the rate dialog in exit mode,
     * which finishes the activity on dismissal; otherwise it finishes directly. Other keys return
     * false, so they are treated as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!FeedbackStorage.isRated(getApplicationContext())) {
                showRateDialog(true);
            } else {
                finish();
            }
            return true;
        }

        return false;
    }

    /**
     * Opens a picker over external images with request code 113; onActivityResult passes a
     * successful pick to cropWallpaper.
     */
    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, 113);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Error starting gallery picker.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by view id. Style, protected apps and password are premium features; users
     * without premium are sent to PremiumActivity instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pref_style:
                if (AppSelectionStore.isPremium(this)) {
                    showFolderStyleDialog();
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }
                break;
            // When this package is not the preferred home app, launchHomeChooser brings up the
            // system home selection.
            case R.id.pref_set_launcher:
                if (isDefaultLauncher()) {
                    Toast.makeText(this, "IOS Launcher is default. Use home button.",
                                            Toast.LENGTH_LONG).show();
                } else {
                    launchHomeChooser(this);
                }
                break;
            // The rated flag is set as soon as the store page opens, which stops Back from showing
            // the rate dialog from then on.
            case R.id.pref_rate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                    FeedbackStorage.setRated(getApplicationContext(), true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Error starting app store.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.pref_premium:
                startActivity(new Intent(this, PremiumActivity.class));
                break;
            // requestPermission returning true means storage access is already granted; otherwise
            // the options appear later from onPermissionGranted.
            case R.id.pref_wallpaper:
                if (permissionManager.requestPermission(
                                Manifest.permission.READ_EXTERNAL_STORAGE, PermissionType.WALLPAPER)) {
                    showWallpaperOptions();
                }
                break;
            case R.id.pref_protected_apps:
                if (AppSelectionStore.isPremium(this)) {
                    startActivity(new Intent(this, SecuredAppsActivity.class));
                    break;
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                    break;
                }
            case R.id.pref_hidden_apps:
                break;
            case R.id.pref_set_password:
                if (AppSelectionStore.isPremium(this)) {
                    Intent intent = new Intent(this, PinActivity.class);
                    intent.setAction(PinActivity.ACTION_NEW_PIN);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, PremiumActivity.class));
                }
                break;
            // TutorialActivity collects the extra grants; when the user comes back, onResume
            // re-decides whether this row still shows.
            case R.id.pref_configure_control_center:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case R.id.pref_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * The stored folder style is the list position, 0 for Light and 1 for Dark, and the current
     * value preselects that item. A choice also marks a refresh as required so the new style is
     * picked up.
     */
    private void showFolderStyleDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogTheme);
        alert.setIcon(R.drawable.ic_layers);
        alert.setTitle("Choose folder and footer bar style");

        String[] styles = {
                "Light", "Dark"
        };
        int selected = FeedbackStorage.getFolderStyle(this);
        alert.setSingleChoiceItems(styles, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.log("folder style: " + which);
                FeedbackStorage.setFolderStyle(SettingsActivity.this, which);
                FeedbackStorage.setRefreshRequired(SettingsActivity.this, true);
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Sends an in-process broadcast, seen only by receivers registered with this app's
     * LocalBroadcastManager.
     */
    private void broadcastAction(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Temporarily enables FakeLauncherActivity so the set of home activities changes while the
     * HOME intent is started, prompting the system to offer a choice. The component is returned to
     * its manifest default right after startActivity. DONT_KILL_APP keeps this process alive
     * through both state changes.
     */
    private void launchHomeChooser(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName compName = new ComponentName(context, FakeLauncherActivity.class);
        pm.setComponentEnabledSetting(
                compName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);

        pm.setComponentEnabledSetting(compName,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Asks the package manager for preferred activities matching MAIN with the HOME category and
     * returns true if any belongs to this package. With no default home chosen the list is empty,
     * so the result is false.
     */
    private boolean isDefaultLauncher() {
        List<IntentFilter> intentFilters = new ArrayList<>();
        intentFilters.add(new IntentFilter(Intent.ACTION_MAIN));
        intentFilters.get(0).addCategory(Intent.CATEGORY_HOME);
        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        final PackageManager packageManager = getPackageManager();
        packageManager.getPreferredActivities(intentFilters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position 0 of R.array.change_wallpaper_array opens the bundled wallpapers and position 1 the
     * gallery. Any other position does nothing, so the array order has to match these cases.
     */
    private void showWallpaperOptions() {
        new MaterialDialog.Builder(this)
                .title(R.string.change_wallpaper)
                .iconRes(R.drawable.ic_roll)
                .cancelable(true)
                .items(R.array.change_wallpaper_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        switch (position) {
                            case 0:
                                openPreloadedWallpapers();
                                break;
                            case 1:
                                pickImageFromGallery();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for the standard set, passing WallpaperType.STANDARD under the "wallpaper.resource"
     * key, with request code 114.
     */
    private void openPreloadedWallpapers() {
        startActivityForResult(
                new Intent(this, PreloadedWallpapersActivity.class)
                        .putExtra("wallpaper.resource", WallpaperType.STANDARD),
                114);
    }

    /**
     * The first switch re-checks real access after the permission screens opened from
     * onPreferenceChanged, whatever the result code, so each switch follows the actual grant. The
     * second switch handles the gallery and crop results only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log(requestCode);
        switch (requestCode) {
            // Badges request: with listener access, badges are stored as on and the main activity
            // is told to restart.
            case 401:
                if (PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)) {
                    notifyMainActivityRestart(true);
                    badgesView.setChecked(true);
                } else {
                    badgesView.setChecked(false);
                    DebugLog.log();
                }
                break;
            // Corners overlay request, used only on the pre-O path.
            case 440:
                if (PermissionRequester.canDrawOverlays(this)) {
                    cornersView.setChecked(true);
                    startCorners();
                }
                break;
            // Both notifications-panel requests land here. The panel needs overlay and listener
            // access together, and turning it on also tells SlideOutService to toggle its bar
            // before starting the service.
            case 446:
            case 400:
                if (PermissionRequester.canDrawOverlays(this)
                        && PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)) {
                    AppSelectionStore.setNotificationBarEnabled(this, true);
                    broadcastAction(SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR);
                    startService(new Intent(this, SlideOutService.class));
                    notificationsPanelView.setChecked(true);
                } else {
                    notificationsPanelView.setChecked(false);
                }
                break;
            // Control-center overlay request; once overlay access is granted, the switch is
            // checked and the service started.
            case 441:
                if (PermissionRequester.canDrawOverlays(this)) {
                    controlCenterView.setChecked(true);
                    enableControlCenter();
                }
                break;
        }

        // A gallery pick (113) goes to the cropper; the crop result (1919) shows the rate dialog
        // without exit and applies the cropped image.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 113:
                    final Uri resultUri = data.getData();
                    cropWallpaper(resultUri);
                    break;
                case 1919:
                    showRateDialog(false);
                    applyCroppedWallpaper(data);
                    break;
            }
        }
    }

    /**
     * Writes the badges flag before broadcasting "MainActivity.KILL", so the new value is already
     * stored when any receiver of that broadcast runs.
     */
    private void notifyMainActivityRestart(boolean badgesEnabled) {
        FeedbackStorage.setBadgesEnabled(this, badgesEnabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.KILL"));
    }

    /**
     * Builds a custom rate dialog. With exit true, both "later" and any dismissal finish the
     * activity, so leaving the dialog also leaves settings. "Rate" opens the store page and marks
     * the app as rated.
     */
    public void showRateDialog(final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.new_rate_dialog, null);

        TextView rate = view.findViewById(R.id.rate_dialog_button_rate);
        TextView later = view.findViewById(R.id.rate_dialog_button_later);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                String appPackageName = getPackageName();

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                    FeedbackStorage.setRated(getApplicationContext(), true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SettingsActivity.this, "Error starting app store.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                if (exit) {
                    finish();
                }
            }
        });

        builder.setView(view);

        rateDialog = builder.create();
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (exit) {
                    finish();
                }
            }
        });
        // A transparent window background lets the inflated layout's own shape show in place of
        // the default dialog frame.
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.show();
    }

    /**
     * Releases the ad manager before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Crops into a file named "wallpaper" inside an "ioslock" folder on external storage, creating
     * the folder when missing. Aspect ratio and maximum size both equal the screen size; for
     * example, a 1080×1920 screen gives a 9:16 crop of at most 1080×1920 pixels. UCrop reports
     * back with request code 1919.
     */
    public void cropWallpaper(Uri resultUri) {
        String destinationFileName = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(Environment.getExternalStorageDirectory() + "/ioslock");

        if (!myDir.exists()) {
            myDir.mkdir();
        }

        Uri destination = Uri.fromFile(new File(destinationFileName + "/ioslock", "wallpaper"));

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.ucrop_toolbar));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = DisplayUtils.getScreenWidth(display);
        int screenHeight = DisplayUtils.getScreenHeight(display);

        UCrop.of(resultUri, destination)
                .withAspectRatio(screenWidth, screenHeight)
                .withMaxResultSize(screenWidth, screenHeight)
                .withOptions(options)
                .start(this, 1919);
    }

    /**
     * Records the URI in both stores, then invalidates Picasso's cache for it, because every crop
     * is written to the same file name and a cached copy would show the old image. Finally it sets
     * the image as the system wallpaper.
     */
    private void applyCroppedWallpaper(Intent data) {
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null) {
            WallpaperStore.saveWallpaperUri(this, resultUri.toString());
            FeedbackStorage.setWallpaperUri(this, resultUri.toString());
            Picasso.with(this).invalidate(resultUri);
            WallpaperUtils.setSystemWallpaper(resultUri, getApplicationContext());
        }
    }

    /**
     * Forwards runtime permission results to permissionManager, the object built with this
     * activity as callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the wallpaper request resumes its flow after a grant; other types are ignored.
     */
    @Override
    public void onPermissionGranted(String[] permission, PermissionType type) {
        switch (type) {
            case WALLPAPER:
                showWallpaperOptions();
                break;
            default:
                break;
        }
    }

    /**
     * A denial only logs, so the wallpaper options are not shown.
     */
    @Override
    public void onPermissionDenied(String[] permission, PermissionType type) {
        Log.e("permissions", "denied");
    }

    /**
     * Stores the enabled flag, starts SlideOutService, then refreshes the configure row to match.
     */
    private void enableControlCenter() {
        DebugLog.log();
        AppSelectionStore.setControlCenterEnabled(this, true);
        startService(new Intent(this, SlideOutService.class));
        updateControlCenterConfig();
    }

    /**
     * Stops SlideOutService entirely. Callers first check the slide-out flag, and from the
     * notifications panel also the bar flag, before calling this.
     */
    private void disableControlCenter() {
        stopService(new Intent(this, SlideOutService.class));
        updateControlCenterConfig();
    }

    private void stopCorners() {
        stopService(new Intent(this, CornersService.class));
    }

    private void startCorners() {
        startService(new Intent(this, CornersService.class));
    }

    /**
     * Each switch either applies directly or, when a required access is missing, forces itself off
     * and opens a dialog whose request code onActivityResult handles.
     */
    @Override
    public void onPreferenceChanged(CustomPreferenceView preference, boolean checked) {
        switch (preference.getId()) {
            // Turning this off clears only the stored flag; the service keeps running while
            // slide-out is still enabled.
            case R.id.pref_control_center:
                if (!PermissionRequester.canDrawOverlays(this)) {
                    preference.setChecked(false);
                    PermissionRequester.PermissionDialogs.showOverlayDialog(this, 441).show();
                } else {
                    if (checked) {
                        enableControlCenter();
                    } else {
                        AppSelectionStore.setControlCenterEnabled(this, false);
                        if (!AppSelectionStore.isSlideOutEnabled(this)) {
                            disableControlCenter();
                        }
                    }
                }
                break;
            // On Android O and later, corners are a stored flag applied on refresh. Earlier
            // versions run CornersService, which needs overlay access.
            case R.id.pref_corners:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    FeedbackStorage.setCornersEnabled(this, checked);
                    FeedbackStorage.setRefreshRequired(this, true);
                } else {
                    if (!PermissionRequester.canDrawOverlays(this)) {
                        preference.setChecked(false);
                        PermissionRequester.PermissionDialogs.showOverlayDialog(this, 440).show();
                    } else {
                        if (checked) {
                            startCorners();
                        } else {
                            stopCorners();
                        }
                    }
                }
                break;
            // Broadcasts MainActivity.KILL in both directions so the new icon size takes effect.
            case R.id.pref_icons_size:
                if (checked) {
                    FeedbackStorage.setIconsSizeEnabled(this, true);
                } else {
                    FeedbackStorage.setIconsSizeEnabled(this, false);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.KILL"));
                break;
            // Without listener access the dialog opens either way. Turning off still continues
            // below, so the bar can be disabled.
            case R.id.pref_notifications_panel:
                if (!PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)) {
                    PermissionRequester.PermissionDialogs.showOverlayDialog(this, 446).show();
                    // Turning the panel on waits for the access; its result (446) turns it on.
                    if (checked) {
                        preference.setChecked(false);
                        break;
                    }
                }
                // When overlay access is missing, even turning off is reset to unchecked and the
                // dialog is shown.
                if (!PermissionRequester.canDrawOverlays(this)) {
                    preference.setChecked(false);
                    PermissionRequester.PermissionDialogs.showOverlayDialog(this, 400).show();
                } else {
                    if (checked) {
                        AppSelectionStore.setNotificationBarEnabled(this, true);
                        startService(new Intent(this, SlideOutService.class));
                    } else {
                        AppSelectionStore.setNotificationBarEnabled(this, false);
                        if (!AppSelectionStore.isSlideOutEnabled(this)
                                && !AppSelectionStore.isNotificationBarEnabled(this)) {
                            disableControlCenter();
                        }
                    }
                    // Sent in both directions so a running SlideOutService can show or hide its
                    // bar.
                    broadcastAction(SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR);
                }
                break;

            // Badges need Lollipop or later plus listener access. Below Lollipop the switch is
            // forced off, the flag stored as off, and an unsupported dialog shown.
            case R.id.pref_badges:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (checked) {
                        if (!PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)) {
                            preference.setChecked(false);
                            PermissionRequester.PermissionDialogs.showOverlayDialog(this, 401).show();
                        } else {
                            notifyMainActivityRestart(true);
                        }
                    } else {
                        notifyMainActivityRestart(false);
                    }
                } else {
                    PermissionRequester.PermissionDialogs.showUnsupportedDialog(this).show();
                    notifyMainActivityRestart(false);
                    badgesView.setChecked(false);
                }
                break;

            // Vibration is only a stored flag; nothing else is notified here.
            case R.id.pref_vibrations:
                if (checked) {
                    AppSelectionStore.setVibrationEnabled(this, true);
                } else {
                    AppSelectionStore.setVibrationEnabled(this, false);
                }
                break;

        }
    }

}
