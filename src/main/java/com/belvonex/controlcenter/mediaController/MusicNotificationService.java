package com.belvonex.controlcenter.mediaController;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener of the app: the settings check that the user has granted it access,
 * which badges and the notifications panel need.
 */
public class MusicNotificationService extends NotificationListenerService {
}
