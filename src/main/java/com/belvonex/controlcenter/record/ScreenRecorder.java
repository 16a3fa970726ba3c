/*
 * Keeps one shared recorder whose MediaRecorder, MediaProjection and VirtualDisplay belong
 * together: all three are set while recording and null otherwise, and isRecording tests only the
 * recorder. start hands the work to PermissionRequestActivity. onPermissionResult builds the chain
 * of recorder, projection and virtual display, which mirrors the screen into the recorder's input
 * surface. Ending through stop or through the projection, and any failure while starting, all take
 * the chain down through release.
 */
package com.belvonex.controlcenter.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.util.RecordingSupport;

import java.io.File;

/**
 * Records the screen to a video file: start asks for the permissions and the capture consent
 * through PermissionRequestActivity, whose answer comes back in onPermissionResult.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    /**
     * Created lazily under the class lock, so every caller shares one recording state.
     */
    private static ScreenRecorder instance;

    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private File outputFile;

    public static synchronized ScreenRecorder getInstance() {
        if (instance == null) instance = new ScreenRecorder();
        return instance;
    }

    // Asks for what recording needs; recording starts once the user has consented.
    public void start(Context context) {
        // Does nothing while a recording runs, so a second call opens no second request.
        if (!isRecording()) PermissionRequestActivity.launch(context);
    }

    /**
     * The screen-capture consent: null means there is nothing to record with; an Intent starts the
     * recording.
     */
    public void onPermissionResult(Context context, Intent data) {
        if (data == null) {
            Log.w(TAG, "onPermissionResult: no consent, not recording");
            return;
        }
        // A consent that arrives while a recording already runs is dropped, and the running chain
        // is kept.
        if (isRecording()) return;
        Context app = context.getApplicationContext();
        // Video size is the display size in pixels, e.g. a 1080×2340 screen records 1080×2340
        // frames.
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        outputFile = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "screen_" + System.currentTimeMillis() + ".mp4");
        // Sound is recorded only when the setting is on and RECORD_AUDIO is granted; otherwise the
        // file has video only.
        boolean audio = RecordingSupport.isRecordAudioEnabled(app) && ContextCompat.checkSelfPermission(app,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources set before setOutputFormat and its encoders after
            // it, so the order of these calls must stay.
            if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 6000000 bit/s, that is 6 Mbit/s.
            recorder.setVideoEncodingBitRate(6000000);
            recorder.setVideoFrameRate(30);
            if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // prepare must come before getSurface below, because the input surface of a SURFACE
            // source exists only after prepare.
            recorder.prepare();
            projection = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(Activity.RESULT_OK, data);
            // The system may end the projection (the user revokes it): the recording ends with it.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, null);
            // AUTO_MIRROR makes the virtual display copy the default display into the recorder's
            // surface, at the screen's size and density.
            virtualDisplay = projection.createVirtualDisplay(TAG, metrics.widthPixels, metrics.heightPixels,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
            // Started only after the display feeds the surface, so the file begins with screen
            // content.
            recorder.start();
        } catch (Exception e) {
            // Whatever part of the chain was built is cleared by release, so after a failure
            // isRecording is false again.
            Crashlytics.logException(e);
            release();
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    // Ends the recording and returns its file, or null when nothing was recording.
    public File stop() {
        // Returns null at once when nothing is recording, which also turns the projection's onStop
        // call after release into a no-op.
        if (!isRecording()) return null;
        File recorded = outputFile;
        try {
            // MediaRecorder.stop throws when no valid data was recorded, e.g. when it is stopped
            // right after it starts; no file is returned then.
            recorder.stop();
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            recorded = null;
        }
        release();
        return recorded;
    }

    private void release() {
        MediaRecorder oldRecorder = recorder;
        VirtualDisplay oldDisplay = virtualDisplay;
        MediaProjection oldProjection = projection;
        // The fields are cleared before anything is released: stopping the projection fires
        // onStop, which calls stop, and that call then sees isRecording false and returns without
        // releasing a second time.
        recorder = null;
        virtualDisplay = null;
        projection = null;
        // Released in this order: the recorder, then the display that writes into its surface,
        // then the projection.
        if (oldRecorder != null) oldRecorder.release();
        if (oldDisplay != null) oldDisplay.release();
        if (oldProjection != null) oldProjection.stop();
    }
}
