/*
 * Runs the slide-out overlay service the way the settings screen starts it. Each test flips a
 * settings row, takes the service start intent that the flip recorded, builds the service from
 * that intent, and then inspects the overlay windows the service added to the window manager. The
 * first test binds real weather and key services, supplies a last known location and a saved app
 * list, and follows the control center panel through weather loading, a list refresh by local
 * broadcast, button clicks and shutdown. The second test posts and removes notifications on the
 * listener service and checks that the notifications panel rows follow them.
 */
package com.belvonex.controlcenter.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.openweathermap.WeatherApiKeyUpdateService;
import com.belvonex.controlcenter.openweathermap.WeatherJson;
import com.belvonex.controlcenter.openweathermap.WeatherService;
import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.otherapps.SelectAppsActivity;
import com.belvonex.controlcenter.record.PermissionRequestActivity;
import com.belvonex.controlcenter.util.AppSelectionStore;
import com.prinevex.launcher.ui.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;

import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHttp.awaitMain;
import static testsupport.TestHttp.json;

@RunWith(RobolectricTestRunner.class)
public class SlideOutServiceTest {
    /**
     * Shared application of the test runtime; started activities, started services, bind answers
     * and granted permissions are all recorded on its shadow, and every helper below reads them
     * from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHttp http = new TestHttp();

    /**
     * Each settings row holds its switch as child 1. Clicking it and then draining the main looper
     * lets posted work such as dialogs and service starts finish before the test asserts.
     */
    private static void flip(SettingsActivity settings, int row) {
        ((ViewGroup) settings.findViewById(row)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The overlay window that holds the view with that id, or null.
    private View panel(int id) {
        // Walks every root view that the shadow window manager holds, one per window added through
        // it. A panel whose window was removed is no longer found and gives null, which is how the
        // final assertions detect a closed panel.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(id) != null) return window;
        }
        return null;
    }

    private String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    /**
     * Fails with a NullPointerException if nothing was started. The flag check matters because an
     * activity started from the service or application context needs FLAG_ACTIVITY_NEW_TASK.
     */
    private String nextStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started.getComponent().getClassName();
    }

    @Test
    public void controlCenterShowsTheWeatherTheSavedAppsAndOpensThePickerAndTheRecorder() {
        // Answers the weather request that the weather service makes, so the panel can fill its
        // weather fields.
        http.routes.put("/data/2.5/weather?", json(WeatherJson.CURRENT));
        // The system's part: the services that are bound.
        WeatherApiKeyUpdateService keys = Robolectric.buildService(WeatherApiKeyUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherApiKeyUpdateService.class), keys.onBind(null));
        WeatherService weather = Robolectric.buildService(WeatherService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherService.class), weather.onBind(null));
        // Location permissions plus a passive-provider last known location give the weather lookup
        // coordinates without waiting for any location update.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        // Exactly one app is saved before the service starts, so the first render must show one
        // entry, "Maps" at index 0.
        AppSelectionStore.saveSelectedApps(app, Collections.singletonList(new AppEntry("Maps", "com.example.maps")));
        // With the overlay permission already granted, flipping the row starts the service
        // directly instead of first showing the permission dialog.
        ShadowSettings.setCanDrawOverlays(true);

        // Drops services started earlier, so getNextStartedService returns the one caused by the
        // row flip.
        shadowOf(app).clearStartedServices();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        flip(settings, com.prinevex.launcher.R.id.pref_control_center);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SlideOutService.class.getName(), start.getComponent().getClassName());
        // create() is what adds the overlay windows, so panel() can only find the apps view after
        // this line.
        ServiceController<SlideOutService> service = Robolectric.buildService(SlideOutService.class, start).create();
        final View panel = panel(R.id.slide_out_apps);
        // Weather is fetched over HTTP off the main thread, so the test waits until the city text
        // is filled before it compares any weather field.
        awaitMain(() -> !text(panel, R.id.slide_out_weather_city).isEmpty());
        assertEquals("Berlin", text(panel, R.id.slide_out_weather_city));
        assertEquals("22°", text(panel, R.id.slide_out_weather_temperature));
        assertEquals("clear sky", text(panel, R.id.slide_out_weather_description));
        ViewGroup apps = panel.findViewById(R.id.slide_out_apps);
        assertEquals("Maps", ((TextView) apps.getChildAt(0)).getText().toString());
        // Saving a new list alone leaves the panel unchanged. The local broadcast makes the
        // service read the store again, so the rows go from 1 to 2.
        AppSelectionStore.saveSelectedApps(app, Arrays.asList(new AppEntry("Maps", "a"), new AppEntry("Mail", "b")));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SlideOutService.BROADCAST_ACTION_PREMIUM_APPS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the list is read again", 2, apps.getChildCount());

        Vibrator vibrator = app.getSystemService(Vibrator.class);
        panel.findViewById(R.id.slide_out_select_apps).performClick();
        assertEquals(SelectAppsActivity.class.getName(), nextStarted());
        // Vibration is off by default, so the select-apps click must not vibrate; after enabling
        // it, the record click below must vibrate for some milliseconds.
        assertEquals("vibrations are off", 0, shadowOf(vibrator).getMilliseconds());
        AppSelectionStore.setVibrationEnabled(app, true);
        panel.findViewById(R.id.slide_out_record).performClick();
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), record.getComponent().getClassName());
        // Running the permission activity and draining the looper is what hides the panel, which
        // stays GONE while permissions are asked for.
        Robolectric.buildActivity(PermissionRequestActivity.class, record).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hidden while permissions are asked for", View.GONE, panel.getVisibility());

        // Notification access lets the notifications panel row turn on. With both rows on, turning
        // the control center off must keep the service running but remove its window.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
        flip(settings, com.prinevex.launcher.R.id.pref_notifications_panel);
        flip(settings, com.prinevex.launcher.R.id.pref_control_center);
        assertNull("the notifications panel still needs the service", shadowOf(app).getNextStoppedService());
        assertNull("no control center, no panel", panel(R.id.slide_out_apps));
        service.destroy();
    }

    @Test
    public void notificationsPanelShowsTheNotificationsTheListenerHolds() {
        // Overlay permission and listener access are both in place, so flipping the notifications
        // row starts the service without any dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MusicNotificationService.class).flattenToString());
        // Binding to the weather service is refused here, because this test only needs the
        // notifications panel and no weather route is set.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WeatherService.class));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        flip(settings, com.prinevex.launcher.R.id.pref_notifications_panel);
        ServiceController<SlideOutService> service =
                Robolectric.buildService(SlideOutService.class, shadowOf(app).getNextStartedService()).create();
        MusicNotificationService listener = Robolectric.buildService(MusicNotificationService.class).create().get();
        StatusBarNotification mail = notification(1, "Mail", "2 new messages");
        listener.onNotificationPosted(mail);
        listener.onNotificationPosted(notification(2, "Music", "Playing"));
        shadowOf(Looper.getMainLooper()).idle();
        // The window found by this id is itself the row container. In each row, child 0 holds the
        // title and child 1 holds the text.
        ViewGroup rows = (ViewGroup) panel(R.id.notifications_panel);
        assertEquals(2, rows.getChildCount());
        assertEquals("2 new messages", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText().toString());
        // Clicking the second row sends its content intent, which opens SelectAppsActivity with
        // FLAG_ACTIVITY_NEW_TASK, so nextStarted accepts it.
        rows.getChildAt(1).performClick();
        assertEquals("the content intent is sent", SelectAppsActivity.class.getName(), nextStarted());

        // Removing the first notification shifts "Music" to index 0 and leaves one row.
        listener.onNotificationRemoved(mail);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Music", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(1, rows.getChildCount());
        flip(settings, com.prinevex.launcher.R.id.pref_notifications_panel);
        assertNull("the row off removes the panel", panel(R.id.notifications_panel));
        service.destroy();
    }

    /**
     * Uses the notification id as the PendingIntent request code, so the two otherwise equal
     * intents stay separate pending intents and each row sends its own.
     */
    private StatusBarNotification notification(int id, String title, String text) {
        Intent open = new Intent(app, SelectAppsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new StatusBarNotification(app.getPackageName(), null, id, null, 0, 0,
                new Notification.Builder(app, "messages").setContentTitle(title).setContentText(text)
                        .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE)).build(),
                Process.myUserHandle(), null, 0);
    }
}
