/*
 * Covers the secured-apps screens. It checks that the PIN screen enforces a minimum length before
 * it stores anything, and that ticking an app in the secured-apps list stores its package name and
 * shows it ticked again in a new screen. Both tests read results straight from the shared
 * preferences file named by SecuredAppsActivity.PREFS.
 */
package com.prinevex.launcher.securedapps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prinevex.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecuredAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewPinIsSavedOnlyWhenLongEnough() {
        // Uses the same action that the settings screen sends for setting a password. A two-digit
        // PIN shows a toast, keeps the screen open and stores nothing.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, new Intent("action.new.pin")).setup().get();
        ((EditText) pin.findViewById(R.id.pin_input)).setText("12");
        pin.findViewById(R.id.pin_save).performClick();
        assertEquals("The PIN needs at least 4 digits", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        assertNull(app.getSharedPreferences(SecuredAppsActivity.PREFS, 0).getString(PinActivity.KEY_PIN, null));

        ((EditText) pin.findViewById(R.id.pin_input)).setText("4711");
        // Four digits pass, so the minimum is 4. The PIN is stored as typed and the screen
        // finishes.
        pin.findViewById(R.id.pin_save).performClick();
        assertEquals("4711", app.getSharedPreferences(SecuredAppsActivity.PREFS, 0).getString(PinActivity.KEY_PIN, null));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void markedAppsAreSavedAndShownMarkedAgain() {
        // Registers an activity with a MAIN/LAUNCHER filter so that the secured-apps list includes
        // it.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);

        SecuredAppsActivity screen = Robolectric.buildActivity(SecuredAppsActivity.class).setup().get();
        ListView list = findList(screen);
        int position = -1;
        // List items are activity class names, so the search matches on the class. If the name
        // appeared twice, the last match would win.
        for (int i = 0; i < list.getCount(); i++) {
            if ("org.example.mail.Main".equals(list.getItemAtPosition(i))) position = i;
        }
        assertTrue(position >= 0);
        // The click stores the package name, not the class name, so the set holds
        // "org.example.mail".
        list.performItemClick(null, position, position);
        assertEquals(Collections.singleton("org.example.mail"),
                app.getSharedPreferences(SecuredAppsActivity.PREFS, 0).getStringSet(SecuredAppsActivity.KEY_PROTECTED, null));

        // A new screen reads the stored set again. The check reuses the old position, so it relies
        // on both screens listing the apps in the same order.
        assertTrue(findList(Robolectric.buildActivity(SecuredAppsActivity.class).setup().get()).isItemChecked(position));
    }

    /**
     * The list has no id, so it is taken as the only child of the activity's content frame.
     */
    private static ListView findList(SecuredAppsActivity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
