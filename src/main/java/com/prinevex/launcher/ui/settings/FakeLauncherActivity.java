/*
 * Finishes as soon as it is created, so whenever it is started as home it shows nothing and goes
 * away at once.
 */
package com.prinevex.launcher.ui.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * A HOME activity that SettingsActivity enables only while the home chooser opens, so that the
 * system asks which launcher to use.
 */
public class FakeLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
