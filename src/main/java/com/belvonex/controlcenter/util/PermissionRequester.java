/*
 * Checks whether each permission or special access is granted, through ContextCompat or Settings;
 * before Android M the special accesses count as granted. isSetupComplete combines three of these
 * checks. PermissionDialogs creates alert dialogs without showing them, and their single button
 * opens the matching settings screen with startActivityForResult. The calling activity therefore
 * learns of the user's return in onActivityResult, under the same request code.
 */
package com.belvonex.controlcenter.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks of the permissions and special accesses the control center needs, and the dialogs that
 * send the user to grant them.
 */
public abstract class PermissionRequester {
    private PermissionRequester() {
    }

    // The permissions of the given ones that are not granted yet.
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        // Keeps the given order; an empty input gives an empty array, and so does a list that is
        // fully granted.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    // What screen recording cannot go without: storage for the video file.
    public static boolean hasRequiredPermissions(Context context) {
        return getMissingPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).length == 0;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M, overlays and writing system settings are granted at install, so both
        // checks are true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    public static boolean hasCameraPermission(Context context) {
        return getMissingPermissions(context, new String[]{Manifest.permission.CAMERA}).length == 0;
    }

    // Whether the user has given the listener service notification access.
    public static boolean isNotificationServiceEnabled(Context context, Class<?> listenerService) {
        // The value lists flattened component names joined by ':', e.g.
        // "pkg/.Listener:other/.Service"; split yields one name per entry.
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // Null or empty means that no app has notification access.
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName wanted = new ComponentName(context, listenerService);
        for (String name : enabled.split(":")) {
            // Comparing ComponentName objects instead of strings lets the short form "pkg/.Cls"
            // match the full class name, and a name that cannot be parsed gives null, which never
            // matches.
            if (wanted.equals(ComponentName.unflattenFromString(name))) return true;
        }
        return false;
    }

    // Whether all that the control center's tutorial sets up is granted.
    public static boolean isSetupComplete(Context context) {
        return canWriteSettings(context)
                && isNotificationServiceEnabled(context, MusicNotificationService.class)
                && hasCameraPermission(context);
    }

    public static Intent writeSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri(context));
    }

    private static Uri packageUri(Context context) {
        // Gives "package:" followed by this app's package name, which the settings screens use to
        // open this app's page.
        return Uri.parse("package:" + context.getPackageName());
    }

    public abstract static class PermissionDialogs {
        private PermissionDialogs() {
        }

        // Asks the user to grant a permission in the app's details settings.
        public static AlertDialog createAppSettingsDialog(Activity activity, int requestCode) {
            return settingsDialog(activity, "A permission was denied. Please allow it in the app settings.",
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)), requestCode);
        }

        // Asks the user to let the app draw over other apps; for the notification listener's request
        // codes (401 badges, 446 notifications panel) to give it notification access.
        public static AlertDialog showOverlayDialog(Activity activity, int requestCode) {
            if (requestCode == 401 || requestCode == 446) {
                return settingsDialog(activity, "Please give the app notification access.",
                        new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
            }
            return settingsDialog(activity, "Please allow the app to draw over other apps.",
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(activity)), requestCode);
        }

        public static AlertDialog showUnsupportedDialog(Activity activity) {
            // Has only an OK button that closes it, and involves no request code.
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage("This feature is not supported on this device.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        /**
         * The only button leads to settings, so dismissing the dialog is the only other way out of
         * it.
         */
        private static AlertDialog settingsDialog(final Activity activity, String message,
                                                  final Intent settings, final int requestCode) {
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The return from the settings screen arrives in onActivityResult
                            // under requestCode, where the caller can run the check again.
                            activity.startActivityForResult(settings, requestCode);
                        }
                    })
                    .create();
        }
    }
}
