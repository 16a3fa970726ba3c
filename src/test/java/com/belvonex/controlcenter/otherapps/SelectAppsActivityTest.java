/*
 * Drives SelectAppsActivity's list of launchable apps, shown under INCLUDE and EXCLUDE headers.
 * Apps are registered as launcher activities in the package manager, a choice is saved beforehand
 * through AppSelectionStore, and rows are toggled by clicking their action button. Each check
 * reads back both the rows shown and the saved selection. A local broadcast receiver counts the
 * change notices the activity sends.
 */
package com.belvonex.controlcenter.otherapps;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.AppSelectionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecyclerView list;

    /**
     * Adds a MAIN activity with a LAUNCHER filter so the package appears as a launchable app; its
     * row then shows the package name.
     */
    private void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    // The rows' texts, top to bottom.
    private List<String> rows() {
        // Lays the list out large enough for every row to be bound, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.appName_text);
            // App rows have an app-name text and header rows only a header text, so the header
            // text is read when the app name is missing.
            rows.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.header_text)).getText().toString());
        }
        return rows;
    }

    private void toggle(String label) {
        // Layout is redone on every call so the index found matches the rows as they are now.
        list.findViewHolderForAdapterPosition(rows().indexOf(label)).itemView.findViewById(R.id.otherApps_actionButton).performClick();
    }

    private List<String> saved() {
        List<String> saved = new ArrayList<>();
        for (AppEntry entry : AppSelectionStore.loadSelectedApps(app)) saved.add(entry.getPackageName());
        return saved;
    }

    @Test
    public void appsMoveBetweenIncludeAndExcludeUpToFourAndTheChoiceIsSaved() {
        // Installed out of order to show that the exclude list is sorted regardless.
        for (String name : new String[]{"org.example.e", "org.example.a", "org.example.d", "org.example.c", "org.example.b"}) {
            install(name);
        }
        // d starts out selected, so it opens under INCLUDE.
        AppSelectionStore.saveSelectedApps(app, Collections.singletonList(new AppEntry("org.example.d", "org.example.d")));
        List<String> broadcasts = new ArrayList<>();
        // Records each broadcast's action so the test can count how many changes were announced.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("SlideOutService.BROADCAST_ACTION_PREMIUM_APPS"));

        list = Robolectric.buildActivity(SelectAppsActivity.class).setup().get().findViewById(R.id.apps_recyclerView);
        // The exclude list has a Launcher Settings entry and then the other apps sorted by name.
        assertEquals("[INCLUDE, org.example.d, EXCLUDE, Launcher Settings, org.example.a, org.example.b, org.example.c, org.example.e]",
                rows().toString());

        // A newly included app is appended after the ones already included, and the choice is
        // saved at once.
        toggle("org.example.b");
        assertEquals("[INCLUDE, org.example.d, org.example.b, EXCLUDE, Launcher Settings, org.example.a, org.example.c, org.example.e]",
                rows().toString());
        assertEquals("[org.example.d, org.example.b]", saved().toString());
        // e and a bring the selection to four, so the tap on c is refused with a toast and nothing
        // is saved.
        toggle("org.example.e");
        toggle("org.example.a");
        toggle("org.example.c");
        assertEquals("Only 4 apps allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("[org.example.d, org.example.b, org.example.e, org.example.a]", saved().toString());

        // An app taken out of the selection goes back into the sorted exclude list, after c.
        toggle("org.example.d");
        assertEquals("[org.example.b, org.example.e, org.example.a]", saved().toString());
        assertEquals("[INCLUDE, org.example.b, org.example.e, org.example.a, EXCLUDE, Launcher Settings, org.example.c, org.example.d]",
                rows().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Four changes were accepted (b, e, a and d); the refused c sent no broadcast.
        assertEquals(4, broadcasts.size());

        // The button is taken before the data change, so after it the holder has no adapter
        // position.
        View button = list.findViewHolderForAdapterPosition(rows().indexOf("org.example.b")).itemView.findViewById(R.id.otherApps_actionButton);
        list.getAdapter().notifyDataSetChanged();
        button.performClick();
        assertEquals("a row without a position ignores the tap", "[org.example.b, org.example.e, org.example.a]", saved().toString());
    }
}
