/*
 * Mirrors the system's current notifications into a static map that the listener callbacks fill
 * and any other component reads through getNotifications. A connection reloads the map from
 * scratch, and each post or removal changes one entry. Every change ends with a local broadcast
 * that carries no data, so receivers read the whole list again.
 */
package com.belvonex.controlcenter.mediaController;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The notification listener of the app: the settings check that the user has granted it access,
 * which badges and the notifications panel need. It keeps the current notifications, which
 * SlideOutService's notifications panel shows, and tells the panel after each change.
 */
public class MusicNotificationService extends NotificationListenerService {
    public static final String BROADCAST_ACTION_NOTIFICATIONS = "MusicNotificationService.BROADCAST_ACTION_NOTIFICATIONS";

    // The current notifications by key, in the order they came; the system calls back on the main thread.
    private static final Map<String, StatusBarNotification> notifications = new LinkedHashMap<>();

    public static List<StatusBarNotification> getNotifications() {
        // Returns a copy, so callers can iterate it while later posts change the map.
        return new ArrayList<>(notifications.values());
    }

    @Override
    public void onListenerConnected() {
        // Cleared first so that entries left from an earlier connection are not kept.
        notifications.clear();
        for (StatusBarNotification notification : getActiveNotifications()) {
            notifications.put(notification.getKey(), notification);
        }
        notifyChanged();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        notifications.put(notification.getKey(), notification);
        notifyChanged();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        notifications.remove(notification.getKey());
        notifyChanged();
    }

    private void notifyChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_NOTIFICATIONS));
    }
}
