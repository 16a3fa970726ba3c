/*
 * Lists every app that has a launcher activity, sorted by display name, as a multiple-choice list.
 * The checked rows are the protected package names saved under KEY_PROTECTED in PREFS. The
 * packages field and the list rows share one index, so row i always stands for packages.get(i).
 * Each tap rewrites the whole saved set from the current checks instead of toggling a single
 * entry.
 */
package com.prinevex.launcher.securedapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launchable apps, each of which the user can mark as protected; the marks are saved.
 */
public class SecuredAppsActivity extends AppCompatActivity {
    static final String PREFS = "secured_apps";
    static final String KEY_PROTECTED = "protected_apps";

    /**
     * Package names in row order. Each package appears only once, even when it has several
     * launcher activities.
     */
    private final List<String> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        List<String> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            // A package with two launcher activities keeps only the row of the one that sorts
            // first, which keeps labels and packages the same length.
            if (packages.contains(app.activityInfo.packageName)) continue;
            packages.add(app.activityInfo.packageName);
            labels.add(app.loadLabel(pm).toString());
        }

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // When nothing has been saved yet, the empty default set leaves every row unchecked.
        Set<String> saved = getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(KEY_PROTECTED, new HashSet<String>());
        for (int i = 0; i < packages.size(); i++) {
            list.setItemChecked(i, saved.contains(packages.get(i)));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh set is built on every tap, so unchecking a row drops its package from
                // what is stored.
                Set<String> marked = new HashSet<>();
                for (int i = 0; i < packages.size(); i++) {
                    if (list.isItemChecked(i)) marked.add(packages.get(i));
                }
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet(KEY_PROTECTED, marked).apply();
            }
        });
        setContentView(list);
    }
}
