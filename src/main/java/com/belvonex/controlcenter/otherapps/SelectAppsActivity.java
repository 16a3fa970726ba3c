/*
 * Shows every launchable app in a vertical list, through AppsAdapter, so the user can pick up to
 * four of them.
 */
package com.belvonex.controlcenter.otherapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belvonex.controlcenter.R;

public class SelectAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_apps);

        RecyclerView recyclerView = findViewById(
                R.id.apps_recyclerView);
        // The adapter reads the installed packages inside its constructor, so the list is built
        // here, before the screen first draws.
        recyclerView.setAdapter(new AppsAdapter(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
}
