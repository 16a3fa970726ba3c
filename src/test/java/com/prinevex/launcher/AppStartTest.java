/*
 * Resolves the launcher intent through the package manager, which is filled from the manifest, and
 * checks that it points at SettingsActivity. It then opens that activity with the same intent and
 * checks the starting visibility of two rows.
 */
package com.prinevex.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.prinevex.launcher.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

// The app's start: the manifest's launcher activity opens with its settings rows.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherActivityStartsAndShowsItsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SettingsActivity.class.getName(), launcher.activityInfo.name);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, main).setup().get();
        // With nothing bought, the premium offer row is shown, while the configure row stays
        // hidden until the control center is on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_premium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pref_configure_control_center).getVisibility());
    }
}
