/*
 * Tests screen recording from start to stop. Starting the shared ScreenRecorder launches
 * PermissionRequestActivity, which asks for runtime permissions, then for capture consent with
 * request code 1000, and starts recording when consent arrives. A denied permission either ends
 * the flow with a toast or, when no rationale is to be shown, offers a dialog that opens the app's
 * settings with request code 444 and resumes when they return. The consent result is a hand-made
 * intent carrying a proxy projection, and tearDown stops the recorder because the singleton
 * outlives each test.
 */
package com.belvonex.controlcenter.record;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.belvonex.controlcenter.util.RecordingSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for the whole process, so state carries from test to test unless tearDown stops
     * it.
     */
    private final ScreenRecorder recorder = ScreenRecorder.getInstance();

    @After
    public void tearDown() {
        recorder.stop();
    }

    // The capture consent the system hands back: it carries the projection the host grants.
    private static Intent consent() {
        // A dynamic proxy that answers every boolean method with true, every int method with 0 and
        // everything else with null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        Binder token = new Binder();
        // Attaching the proxy under this descriptor lets a local interface lookup on the binder
        // return it directly.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The projection binder travels in the result's extras under this key.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /**
     * The recorder starts the activity from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK, and the activity is then built from exactly that intent.
     */
    private PermissionRequestActivity launch() {
        recorder.start(app);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(PermissionRequestActivity.class, launched).setup().get();
    }

    @Test
    public void startAsksForPermissionsThenForConsentAndRecordsUntilStopped() {
        PermissionRequestActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // With the audio preference at its default, audio and storage are requested together in
        // that order.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, WRITE), Arrays.asList(asked.requestedPermissions));
        // The permissions are granted before the callback, so any later check by the activity
        // finds them held.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, capture.requestCode);
        // Handing back RESULT_OK with the consent starts recording and closes the activity.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, consent());
        assertTrue(recorder.isRecording());
        assertTrue(activity.isFinishing());

        // stop returns the recorded file, an .mp4.
        File video = recorder.stop();
        assertTrue(video.getName().endsWith(".mp4"));
        assertFalse(recorder.isRecording());
    }

    @Test
    public void deniedPermissionsEndTheFlowOrLeadToTheAppSettings() {
        // Turning audio recording off removes RECORD_AUDIO from the request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RecordingSupport.PREF_RECORD_AUDIO, false).apply();
        PermissionRequestActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("without audio only storage is asked for", Arrays.asList(WRITE), Arrays.asList(asked.requestedPermissions));
        // With a rationale to show, a denial ends the flow with only a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // 2143 is passed directly as the permission request code.
        activity.onRequestPermissionsResult(2143, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Launcher Settings: Permission denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Without a rationale the denial shows a dialog that offers the app settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        activity = launch();
        activity.onRequestPermissionsResult(2143, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Cancelling the dialog, as the back key does, finishes the activity.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back leaves the app-settings dialog and the flow", activity.isFinishing());

        activity = launch();
        // The dialog's positive button opens the app details settings, and the activity waits for
        // their result instead of finishing.
        activity.onRequestPermissionsResult(2143, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(444, settings.requestCode);
        assertFalse("waits for the settings' answer", activity.isFinishing());

        // Storage is granted while in settings. Even though settings return RESULT_CANCELED, the
        // activity goes on to ask for capture.
        shadowOf(app).grantPermissions(WRITE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, capture.requestCode);
        // Declining capture ends the flow with the "Recording denied." toast.
        activity.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals("Launcher Settings: Recording denied.", ShadowToast.getTextOfLatestToast());
    }
}
