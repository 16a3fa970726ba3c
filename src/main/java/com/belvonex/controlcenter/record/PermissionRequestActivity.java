/*
 * A transition-free activity that gathers the permissions needed to record the screen, then asks
 * for screen-capture consent and passes the outcome to ScreenRecorder. onCreate asks for any
 * missing storage permission, plus the microphone when audio recording is enabled, using request
 * code 2143. If nothing is missing, it goes straight to the MediaProjection consent screen. A
 * permission denied with "don't ask again" leads to an app-settings dialog; the result from
 * settings is checked again in onActivityResult. Every path through the consent result ends in
 * finish.
 */
package com.belvonex.controlcenter.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.PermissionRequester;
import com.belvonex.controlcenter.util.RecordingSupport;

public class PermissionRequestActivity extends AppCompatActivity {

    private static final int CODE_REQUEST_RECORDING = 1000;
    private static final int CODE_REQUEST_APP_SETTINGS = 444;
    private final int maxAttempts = 3;

    static void launch(Context context) {
        Intent i = new Intent(context, PermissionRequestActivity.class);
        // NEW_TASK lets a non-activity context such as a service start this, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        // Runs only on a fresh start, so a recreated activity does not repeat a request already in
        // progress.
        if (savedInstanceState == null) {
            if(checkAndRequestPermissions()){
                requestScreenCapture();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_REQUEST_RECORDING) {
            if (Activity.RESULT_OK == resultCode) {
                // ScreenRecorder receives a copy of the result intent rather than the one the
                // system delivered.
                Intent cloneData = (Intent) data.clone();
                ScreenRecorder.getInstance().onPermissionResult(this, cloneData);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.app_name)
                        + ": Recording denied.", Toast.LENGTH_SHORT).show();
                ScreenRecorder.getInstance().onPermissionResult(this, null);
            } else if (3 == resultCode) {
                Toast.makeText(this, getString(R.string.app_name)
                        + ": Can't obtain recording permission.", Toast.LENGTH_LONG).show();
                ScreenRecorder.getInstance().onPermissionResult(this, null);
            }
            // Finishes after any recording result, including result codes that match none of the
            // branches above.
            finish();
        } else if (requestCode == CODE_REQUEST_APP_SETTINGS) {
            // The user may or may not have granted the permissions in settings, so they are
            // checked again before moving on.
            if (PermissionRequester.hasRequiredPermissions(this)) {
                requestScreenCapture();
            } else {
                Toast.makeText(this, getString(R.string.app_name)
                        + ": Permission denied.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2143 is the request code used by checkAndRequestPermissions.
        if (2143 == requestCode) {
            // Pairs with the TIMED broadcast sent just before the request was made.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_END));
            boolean deniedWithoutDialog=false;
            boolean micNoPermission=false;
            for (int i = 0; i < permissions.length; i++) {
                if(permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Recording goes on without the microphone
                        micNoPermission=true;
                    }
                    continue;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // A rationale can still be shown, so the user refused this time only;
                    // recording is abandoned at once, with a null result.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Toast.makeText(this, getString(R.string.app_name)
                                + ": Permission denied.", Toast.LENGTH_SHORT).show();
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied " + permissions[i]);
                        ScreenRecorder.getInstance().onPermissionResult(this, null);
                        finish();
                        return;
                    } else {
                        // The system no longer shows the dialog, so the user has to go to the app settings
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied (no dialog) :" + permissions[i]);
                        deniedWithoutDialog=true;
                    }
                }
            }

            // At least one permission is refused permanently, so the request is routed through a
            // dialog built with CODE_REQUEST_APP_SETTINGS; cancelling the dialog finishes the
            // activity.
            if(deniedWithoutDialog){
                AlertDialog dialog = PermissionRequester.PermissionDialogs.createAppSettingsDialog(this, CODE_REQUEST_APP_SETTINGS);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.show();
            }else{
                if(micNoPermission){
                    Log.d("PermReqActivity", "onRequestPermissionsResult: microphone permission is denied.");
                }
                requestScreenCapture();
            }
        }
    }

    // Returns true when all permissions are already granted; otherwise requests the missing ones
    private boolean checkAndRequestPermissions() {
        String[] permissions;
        // The microphone is asked for only when audio recording is enabled, and storage is always
        // needed.
        if(RecordingSupport.isRecordAudioEnabled(this)) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }else{
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        String[] neededPermissions = PermissionRequester.getMissingPermissions(this, permissions);
        if (neededPermissions.length > 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED));
            // Returning false makes onCreate wait; the flow resumes in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, neededPermissions, 2143);
            return false;
        }
        return true;
    }

    private void requestScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), CODE_REQUEST_RECORDING);
            overridePendingTransition(0, 0);
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            // Reuses the normal result path, so the user sees the "can't obtain" toast,
            // ScreenRecorder gets null and the activity finishes. Null data is harmless here
            // because only RESULT_OK clones it.
            onActivityResult(CODE_REQUEST_RECORDING, 3, null);
        }
    }
}
