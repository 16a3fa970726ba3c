/*
 * Walks the user through three grants: write-settings, notification-listener access and camera.
 * Each is a switch that, when turned on without its grant, opens the matching system screen or
 * permission prompt. Switches start from the current grant state. Each result callback re-reads
 * the real state rather than trusting the switch, then reveals the finish layout once all three
 * are granted. The finish button simply closes this screen.
 */
package com.prinevex.launcher.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.util.PermissionRequester;
import com.prinevex.launcher.R;
import com.prinevex.launcher.ui.view.CustomPreferenceView;

public class TutorialActivity extends Activity implements CustomPreferenceView.OnPreferenceListener {

    private CustomPreferenceView writeSettingsView, notificationsView;
    private CustomPreferenceView cameraView;
    private View finishView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        writeSettingsView = findViewById(R.id.tutorial_writeSettings);
        notificationsView = findViewById(R.id.tutorial_notifications);
        cameraView = findViewById(R.id.tutorial_camera);
        finishView = findViewById(R.id.tutorial_finish);

        finishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        writeSettingsView.setOnPreferenceListener(this);
        notificationsView.setOnPreferenceListener(this);
        cameraView.setOnPreferenceListener(this);

        writeSettingsView.setChecked(PermissionRequester.canWriteSettings(this));
        notificationsView.setChecked(PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class));
        cameraView.setChecked(PermissionRequester.hasCameraPermission(this));
    }

    /**
     * 123 is write-settings and 124 listener access; each switch is re-synced from the actual
     * grant whatever result code the settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 124:
                notificationsView.setChecked(PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class));
                break;
            case 123:
                writeSettingsView.setChecked(PermissionRequester.canWriteSettings(this));
                break;
        }

        updateFinishVisibility();
    }

    /**
     * Only ever shows the finish layout and never hides it again. onCreate does not call it, so
     * the layout can appear only after a result callback.
     */
    private void updateFinishVisibility() {
        if (PermissionRequester.hasCameraPermission(this)
                && PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)
                && PermissionRequester.canWriteSettings(this)) {
            findViewById(R.id.tutorial_finish_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 125 is the camera request; the switch follows the actual permission, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 125:
                cameraView.setChecked(PermissionRequester.hasCameraPermission(this));
                break;
        }

        updateFinishVisibility();
    }

    /**
     * Only turning a switch on acts, and each request is skipped when the grant already exists.
     * Turning a switch off revokes nothing.
     */
    @Override
    public void onPreferenceChanged(CustomPreferenceView preference, boolean checked) {
        if (checked) {
            if (preference == writeSettingsView) {
                if (!PermissionRequester.canWriteSettings(this)) {
                    startActivityForResult(PermissionRequester.writeSettingsIntent(this),
                            123);
                }
            } else if (preference == notificationsView) {
                if (!PermissionRequester.isNotificationServiceEnabled(this, MusicNotificationService.class)) {
                    startActivityForResult(
                            new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                            124);
                }
            } else if (preference == cameraView) {
                if (!PermissionRequester.hasCameraPermission(this)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            125);
                }
            }
        }
    }
}
