/*
 * Reads the screen-recording audio setting from the default shared preferences, which are a
 * separate file from AppSelectionStore's.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class RecordingSupport {
    public static final String PREF_RECORD_AUDIO = "PREF_RECORD_AUDIO";

    private RecordingSupport() {
    }

    // Whether screen recordings take the microphone too; on unless turned off.
    public static boolean isRecordAudioEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_RECORD_AUDIO, true);
    }
}
