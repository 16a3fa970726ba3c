/*
 * Drives the settings screen row by row and checks what each row starts, stores or broadcasts.
 * Rows that need a permission or access first show a dialog; confirming it starts a system
 * settings screen for a result, and the test then returns RESULT_CANCELED after changing the
 * shadowed permission, so turning the row on depends on the permission check and not on the result
 * code. A local receiver records the two watched broadcast actions, and tearDown resets billing
 * and destroys any slide-out service a test built.
 */
package com.prinevex.launcher.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.openweathermap.WeatherService;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.AppSelectionStore;
import com.prinevex.launcher.PremiumActivity;
import com.prinevex.launcher.R;
import com.prinevex.launcher.securedapps.PinActivity;
import com.prinevex.launcher.securedapps.SecuredAppsActivity;
import com.prinevex.launcher.ui.view.CustomPreferenceView;
import com.prinevex.launcher.util.FeedbackStorage;
import com.prinevex.launcher.util.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received by the receiver that start() registers, in the order they arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Set only by the control-center test; tearDown destroys it so its windows do not reach later
     * tests.
     */
    private ServiceController<SlideOutService> slideOut;

    @After
    public void tearDown() {
        // Runs after every test, including the premium test, which completes a purchase through
        // BillingHelper.
        BillingHelper.resetForTest();
        if (slideOut != null) slideOut.destroy();
    }

    private SettingsActivity start() {
        // Each call adds another receiver to the shared LocalBroadcastManager, so a second start()
        // in one test would record each action twice. The tests that check broadcasts call it only
        // once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter("MainActivity.KILL", "SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR"));
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    private static CustomPreferenceView row(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void flip(Activity activity, int id) {
        ((ViewGroup) row(activity, id)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button and drains the looper, so the startActivityForResult that
     * follows is recorded before the test reads it.
     */
    private static void confirmLatestDialog() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package; the tutorial's write-settings row
     * follows this mode.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Lists the music listener component in the secure setting; this is how notification access
     * appears to be granted.
     */
    private void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
    }

    @Test
    public void setAsDefaultLauncherOpensTheHomeChooserOrSaysItAlreadyIs() {
        SettingsActivity activity = start();
        ComponentName fake = new ComponentName(app, FakeLauncherActivity.class);
        // With no preferred home app, the click starts a CATEGORY_HOME chooser and leaves the
        // enabled state of the FakeLauncherActivity component at its default.
        click(activity, R.id.pref_set_launcher);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(fake));

        IntentFilter home = filter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Once this app's activity is the preferred HOME handler, the same click only shows a
        // toast.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(app, SettingsActivity.class));
        click(activity, R.id.pref_set_launcher);
        assertEquals("IOS Launcher is default. Use home button.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheMarketAndTheBackKeyAsksToRateUntilRated() {
        SettingsActivity activity = start();
        // Before rating, the back key opens a rate dialog instead of finishing; its "later" button
        // finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        latestDialog().findViewById(R.id.rate_dialog_button_later).performClick();
        assertTrue("later closes the settings", activity.isFinishing());

        activity = start();
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // rate click finds no store and nothing is marked rated. With checking off, the store
        // intent starts, rating is stored, and back then finishes at once.
        shadowOf(app).checkActivities(true);
        click(activity, R.id.pref_rate);
        assertFalse("without an app store nothing is rated", FeedbackStorage.isRated(app));
        shadowOf(app).checkActivities(false);
        click(activity, R.id.pref_rate);
        assertEquals("market://details?id=com.prinevex.launcher", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(FeedbackStorage.isRated(app));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumRowsOpenTheOfferWhileUnpaidAndTheirScreensOnceBought() {
        SettingsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_premium).getVisibility());
        // While unpaid, every premium row opens the offer screen instead of its own screen.
        for (int id : new int[]{R.id.pref_premium, R.id.pref_style, R.id.pref_protected_apps, R.id.pref_set_password}) {
            click(activity, id);
            assertEquals(PremiumActivity.class.getName(), nextStarted());
        }

        PremiumActivity offer = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // The first buy has no prepared purchase and fails with a toast.
        // completeNextPurchaseForTest lets the next buy succeed, which sets premium and finishes
        // the offer.
        click(offer, R.id.premium_buy);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase not completed"));
        assertFalse(AppSelectionStore.isPremium(app));
        BillingHelper.completeNextPurchaseForTest("premium");
        click(offer, R.id.premium_buy);
        assertTrue(AppSelectionStore.isPremium(app));
        assertTrue(offer.isFinishing());

        // A new settings screen reads the premium state: the offer row is hidden, and the rows
        // open their own screens. The password row uses the new-PIN action that PinActivity
        // expects.
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.pref_premium).getVisibility());
        click(activity, R.id.pref_protected_apps);
        assertEquals(SecuredAppsActivity.class.getName(), nextStarted());
        click(activity, R.id.pref_set_password);
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("action.new.pin", pin.getAction());
        click(activity, R.id.pref_style);
        // Picking item 1 of the style dialog stores folder style 1.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1, FeedbackStorage.getFolderStyle(app));
    }

    @Test
    public void controlCenterToggleAsksForTheOverlayThenRunsTheServiceAndShowsTheConfigureRow() {
        SettingsActivity activity = start();
        // Without overlay permission the flip leaves the row off and shows a dialog; confirming it
        // asks for overlay permission with request code 441.
        flip(activity, R.id.pref_control_center);
        assertFalse(row(activity, R.id.pref_control_center).isChecked());
        confirmLatestDialog();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(441, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The service is built before the result arrives. Weather binding is refused because this
        // test sets no weather route.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WeatherService.class));
        slideOut = Robolectric.buildService(SlideOutService.class).create();
        // The result code is RESULT_CANCELED, yet the row turns on because overlay permission is
        // now granted. It starts the service, stores the flag, and shows the configure row, which
        // opens the tutorial while setup is incomplete.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(row(activity, R.id.pref_control_center).isChecked());
        assertEquals(SlideOutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppSelectionStore.isSlideOutEnabled(app));
        View configure = activity.findViewById(R.id.pref_configure_control_center);
        assertEquals("setup is not complete yet", View.VISIBLE, configure.getVisibility());
        configure.performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted());

        // Turning the row off stops the service and clears the stored flag.
        flip(activity, R.id.pref_control_center);
        assertEquals(SlideOutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSelectionStore.isSlideOutEnabled(app));
    }

    @Test
    public void theTutorialAsksForEachAccessAndShowsFinishOnceAllAreGranted() {
        // With write settings refused, each tutorial row opens its system screen, or in the camera
        // row's case asks for the permission with request code 125.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        flip(tutorial, R.id.tutorial_writeSettings);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(tutorial).getNextStartedActivityForResult().intent.getAction());
        flip(tutorial, R.id.tutorial_notifications);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(tutorial).getNextStartedActivityForResult().intent.getAction());
        flip(tutorial, R.id.tutorial_camera);
        assertEquals(125, shadowOf(tutorial).getLastRequestedPermission().requestCode);

        // Once all three accesses are granted and the camera result arrives, the camera row ticks
        // and the finish layout appears.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        grantNotificationAccess();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tutorial.onRequestPermissionsResult(125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(row(tutorial, R.id.tutorial_camera).isChecked());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_finish_layout).getVisibility());
    }

    @Test
    public void launcherTogglesStoreTheirStateAndTellTheLauncher() {
        SettingsActivity activity = start();
        // Each of the three toggles stores its own flag.
        flip(activity, R.id.pref_corners);
        assertTrue(FeedbackStorage.isCornersEnabled(app));
        flip(activity, R.id.pref_icons_size);
        assertTrue(FeedbackStorage.isIconsSizeEnabled(app));
        flip(activity, R.id.pref_vibrations);
        assertTrue(AppSelectionStore.isVibrationEnabled(app));
        // Across the three flips exactly one KILL action is recorded, and no notification-bar
        // action.
        assertEquals("[MainActivity.KILL]", broadcasts.toString());

        // Badges need notification access first: the dialog asks for it with request code 401, and
        // after access is granted the result turns badges on. Flipping again turns them off.
        flip(activity, R.id.pref_badges);
        assertFalse("badges need notification access first", row(activity, R.id.pref_badges).isChecked());
        confirmLatestDialog();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(401, asked.requestCode);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, asked.intent.getAction());
        grantNotificationAccess();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(row(activity, R.id.pref_badges).isChecked());
        assertTrue(FeedbackStorage.isBadgesEnabled(app));
        flip(activity, R.id.pref_badges);
        assertFalse(FeedbackStorage.isBadgesEnabled(app));
    }

    @Test
    public void notificationsPanelNeedsOverlayAndAccessThenRunsTheService() {
        // Overlay permission alone is not enough; without notification access the flip neither
        // turns the row on nor stores the flag.
        SettingsActivity activity = start();
        ShadowSettings.setCanDrawOverlays(true);
        flip(activity, R.id.pref_notifications_panel);
        assertFalse("no panel without notification access", row(activity, R.id.pref_notifications_panel).isChecked());
        assertFalse(AppSelectionStore.isNotificationBarEnabled(app));

        // With access but without overlay permission, the flip asks for the overlay with request
        // code 400.
        ShadowSettings.setCanDrawOverlays(false);
        grantNotificationAccess();
        flip(activity, R.id.pref_notifications_panel);
        assertFalse(row(activity, R.id.pref_notifications_panel).isChecked());
        confirmLatestDialog();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(400, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(activity, R.id.pref_notifications_panel).isChecked());
        assertTrue(AppSelectionStore.isNotificationBarEnabled(app));
        assertEquals(SlideOutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Turning the panel on records exactly one of the two watched actions.
        assertEquals(1, broadcasts.size());
    }
}
