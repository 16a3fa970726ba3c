/*
 * Checks a runtime permission for its activity and, when it is missing, asks for it with request
 * code 700 plus the PermissionType's ordinal. The activity must forward its
 * onRequestPermissionsResult here, where the code is mapped back to the type. The callback hears
 * "granted" only if every result was granted. Build instances with Builder and set a callback,
 * because the result handler calls it without a null check.
 */
package com.prinevex.launcher.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of an activity and reports the answer to its callback.
 */
public class PermissionManager {
    // Request codes are this base plus the type's ordinal.
    private static final int REQUEST_CODE_BASE = 700;

    private final Activity activity;
    private final PermissionCallback callback;

    private PermissionManager(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    // True when the permission is already granted; otherwise asks for it and returns false.
    public boolean requestPermission(String permission, PermissionType type) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returning false only means the request was made; the answer arrives later in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_BASE + type.ordinal());
        return false;
    }

    // To be called from the activity's onRequestPermissionsResult.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes outside the range for the known types belong to other requests and are ignored.
        // With only WALLPAPER defined, 700 is the only code handled.
        int index = requestCode - REQUEST_CODE_BASE;
        if (index < 0 || index >= PermissionType.values().length) return;
        PermissionType type = PermissionType.values()[index];
        // An empty results array counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) {
            callback.onPermissionGranted(permissions, type);
        } else {
            callback.onPermissionDenied(permissions, type);
        }
    }

    public interface PermissionCallback {
        void onPermissionGranted(String[] permission, PermissionType type);

        void onPermissionDenied(String[] permission, PermissionType type);
    }

    public static class Builder {
        private final Activity activity;
        private PermissionCallback callback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public PermissionManager build() {
            return new PermissionManager(activity, callback);
        }
    }
}
