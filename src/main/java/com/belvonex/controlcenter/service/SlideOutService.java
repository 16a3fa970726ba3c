/*
 * A service that cannot be bound and holds up to two system overlay windows, each built or removed
 * to match the AppSelectionStore settings. onCreate registers local broadcast receivers and a
 * preference listener, binds WeatherService and then builds whichever overlays are enabled;
 * onDestroy undoes each of these steps. A preference change redraws the control panel. The
 * notifications overlay is redrawn on its toggle broadcast or whenever MusicNotificationService
 * reports a change, by reading that service's current list. Weather arrives through the
 * WeatherUpdateListener callbacks once the binding connects, and the static running flag tells
 * other code whether the service exists.
 */
package com.belvonex.controlcenter.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.openweathermap.WeatherService;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.otherapps.AppEntry;
import com.belvonex.controlcenter.otherapps.SelectAppsActivity;
import com.belvonex.controlcenter.record.ScreenRecorder;
import com.belvonex.controlcenter.util.AppSelectionStore;

/**
 * The control center's panel: while the control center is enabled it shows one overlay with the
 * current weather, the apps chosen in SelectAppsActivity, a button to that picker and one to record
 * the screen. While the notifications panel is enabled it shows a second overlay at the top of the
 * screen with the notifications that MusicNotificationService holds. The settings start and stop it.
 */
public class SlideOutService extends Service implements WeatherService.WeatherUpdateListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * On this action the receiver rebuilds the panel's app row from the saved selection.
     */
    public static final String BROADCAST_ACTION_PREMIUM_APPS = "SlideOutService.BROADCAST_ACTION_PREMIUM_APPS";
    /**
     * The receiver hides the panel on TIMED and shows it on END, and also on any other action
     * except the apps one.
     */
    public static final String BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED = "SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED";
    public static final String BROADCAST_ACTION_REQUESTING_PERMISSION_END = "SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_END";
    /**
     * Carries no data: on it the notifications overlay is created, removed or refreshed to match
     * the current setting.
     */
    public static final String BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR = "SlideOutService.BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR";

    /**
     * Static and volatile, set in onCreate and cleared in onDestroy, so any thread can read it
     * without a reference to the service.
     */
    private static volatile boolean running;

    private WindowManager windowManager;
    private View panel;
    private ViewGroup notificationsPanel;
    private WeatherService weatherService;

    public static boolean isRunning(Context context) {
        // The context is not read; the answer comes only from the running flag.
        return running;
    }

    /**
     * Connecting registers this service as a weather listener and fills the panel with what the
     * weather service already holds.
     */
    private final ServiceConnection weatherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            weatherService = ((WeatherService.DirectBinder) binder).getService();
            weatherService.addListener(SlideOutService.this);
            showCachedWeather();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            weatherService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that come while the control center is disabled find no panel and are
            // ignored; the panel is filled fresh when updatePanel next builds it.
            if (panel == null) return;
            if (BROADCAST_ACTION_PREMIUM_APPS.equals(intent.getAction())) {
                showApps();
            } else {
                // Hidden while PermissionRequestActivity asks for permissions.
                panel.setVisibility(BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED.equals(intent.getAction())
                        ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * The toggle broadcast and the change broadcast both lead here, and the rebuild reads the
     * whole state again, so the action is not checked.
     */
    private final BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationsPanel();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so isRunning is true before any overlay appears.
        running = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PREMIUM_APPS);
        filter.addAction(BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED);
        filter.addAction(BROADCAST_ACTION_REQUESTING_PERMISSION_END);
        // The receivers are registered before the overlays are built, so no broadcast sent after
        // this point is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        IntentFilter notificationsFilter = new IntentFilter(BROADCAST_ACTION_TOGGLE_NOTIFICATION_BAR);
        notificationsFilter.addAction(MusicNotificationService.BROADCAST_ACTION_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationsReceiver, notificationsFilter);
        // A change to any key of the control center's preference file calls updatePanel, which
        // acts only when the enabled state and the panel's presence differ.
        AppSelectionStore.prefs(this).registerOnSharedPreferenceChangeListener(this);
        // BIND_AUTO_CREATE creates WeatherService if needed; the connection callback comes later,
        // on the main thread.
        bindService(new Intent(this, WeatherService.class), weatherConnection, BIND_AUTO_CREATE);
        // Both overlays are built last, from the settings as they are now.
        updatePanel();
        updateNotificationsPanel();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        updatePanel();
    }

    // Shows the panel while the control center is enabled, and removes it once it is not.
    private void updatePanel() {
        boolean enabled = AppSelectionStore.isControlCenterEnabled(this);
        // The null check keeps repeated preference changes from adding a second window; once
        // built, the panel is reused until it is disabled.
        if (enabled && panel == null) {
            panel = LayoutInflater.from(this).inflate(R.layout.slide_out_panel, null);
            panel.findViewById(R.id.slide_out_select_apps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    startActivity(new Intent(SlideOutService.this, SelectAppsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
            panel.findViewById(R.id.slide_out_record).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    if (ScreenRecorder.getInstance().isRecording()) {
                        ScreenRecorder.getInstance().stop();
                    } else {
                        ScreenRecorder.getInstance().start(SlideOutService.this);
                    }
                }
            });
            // Filled before it is added to the window; showCachedWeather leaves the weather views
            // alone until the weather service is bound.
            showApps();
            showCachedWeather();
            addOverlay(panel, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        } else if (!enabled && panel != null) {
            // Clearing the field lets a later enable build a new panel.
            windowManager.removeView(panel);
            panel = null;
        }
    }

    // Shows the notifications panel while it is enabled, with the notifications the listener holds now.
    private void updateNotificationsPanel() {
        boolean enabled = AppSelectionStore.isNotificationBarEnabled(this);
        if (enabled && notificationsPanel == null) {
            notificationsPanel = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.notifications_panel, null);
            addOverlay(notificationsPanel, WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP);
        } else if (!enabled && notificationsPanel != null) {
            windowManager.removeView(notificationsPanel);
            notificationsPanel = null;
        }
        // Reached when the overlay stays or was just added; when it is disabled there is nothing
        // to refresh.
        if (notificationsPanel == null) return;
        // Rebuilt from scratch on every change: after two posts and one removal, exactly one row
        // is left, with no matching against old rows.
        notificationsPanel.removeAllViews();
        // getNotifications returns a copy, in the order in which the listener first saw each key.
        for (StatusBarNotification posted : MusicNotificationService.getNotifications()) {
            Notification notification = posted.getNotification();
            // Kept in a final local, so each row's click sends the intent of its own notification.
            final PendingIntent contentIntent = notification.contentIntent;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // A missing title or text extra reads as null, which shows as an empty line.
            row.addView(label(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            row.addView(label(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (contentIntent != null) contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The app that posted it has taken the intent back: nothing to open.
                    }
                }
            });
            notificationsPanel.addView(row);
        }
    }

    private void addOverlay(View view, int width, int gravity) {
        // Height always wraps the content; the width is the caller's, WRAP_CONTENT for the side
        // panel and MATCH_PARENT for the top bar.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        windowManager.addView(view, params);
    }

    private TextView label(CharSequence text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        // Padding is in raw pixels: 16 above and 16 below each line.
        label.setPadding(0, 16, 0, 16);
        return label;
    }

    private void showApps() {
        // Callers reach this only with the panel set: updatePanel builds the panel first, and the
        // receiver returns while it is null.
        ViewGroup apps = panel.findViewById(R.id.slide_out_apps);
        // Cleared first, so each call replaces the list instead of adding to it.
        apps.removeAllViews();
        for (final AppEntry app : AppSelectionStore.loadSelectedApps(this)) {
            TextView label = label(app.getLabel());
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    // getLaunchIntentForPackage gives null for a package with no launcher activity
                    // or one that is no longer installed, and the tap then does nothing.
                    Intent launch = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
            apps.addView(label);
        }
    }

    // The weather the service holds now (asking for it starts a load when it is due).
    private void showCachedWeather() {
        // The weather service is null before the binding connects and after it drops; the panel
        // then keeps what it showed.
        CurrentWeather weather = weatherService == null ? null : weatherService.getCurrentWeather();
        if (weather != null) onCurrentWeatherUpdated(weather);
    }

    private void vibrate() {
        // Gives a 20 ms pulse, and only when the vibration setting is on.
        if (AppSelectionStore.isVibrationEnabled(this)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20);
        }
    }

    @Override
    public void onCurrentWeatherUpdated(CurrentWeather weather) {
        // Weather that arrives while the control center is disabled is dropped; showCachedWeather
        // fills the panel when it is next built.
        if (panel == null) return;
        ((TextView) panel.findViewById(R.id.slide_out_weather_city)).setText(weather.getCity().getName());
        ((TextView) panel.findViewById(R.id.slide_out_weather_temperature))
                .setText(Math.round(weather.getMain().getTemp()) + "°");
        ((TextView) panel.findViewById(R.id.slide_out_weather_description))
                .setText(weather.getWeather()[0].getDescription());
        ((ImageView) panel.findViewById(R.id.slide_out_weather_icon))
                .setImageResource(weather.getWeather()[0].getIcon().getDrawable());
    }

    /**
     * The panel shows only current weather, so list updates and forecast updates are ignored.
     */
    @Override
    public void onCurrentWeatherListUpdated(CurrentWeatherList weatherList) {
    }

    @Override
    public void onForecastListUpdated(ForecastList forecastList) {
    }

    @Override
    public void onDestroy() {
        running = false;
        // Each overlay is removed only if it exists, because removeView on a view that was never
        // added throws.
        if (panel != null) windowManager.removeView(panel);
        panel = null;
        if (notificationsPanel != null) windowManager.removeView(notificationsPanel);
        notificationsPanel = null;
        // The listener is removed before unbinding, so the weather service no longer holds this
        // service once it is gone.
        if (weatherService != null) weatherService.removeListener(this);
        // Always unbinds, matching the bindService call in onCreate.
        unbindService(weatherConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsReceiver);
        AppSelectionStore.prefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }
}
