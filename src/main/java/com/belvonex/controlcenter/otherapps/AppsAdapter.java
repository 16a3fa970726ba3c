/*
 * Backs a two-section list: the INCLUDE header followed by the chosen apps, then the EXCLUDE
 * header followed by every other installed app that has a launch intent. Adapter positions run
 * through selectedApps first and then continue into otherApps; getItem, getItemCount and the move
 * arithmetic all rely on that order. Tapping a row's action button moves its entry between the two
 * lists and notifies the change and the move. It then broadcasts to SlideOutService and stores the
 * chosen apps, without the header.
 */
package com.belvonex.controlcenter.otherapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.util.AppSelectionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int selectedCount = 0;
    private final List<AppEntry> otherApps = new ArrayList<>();
    /**
     * Index 0 always holds includeItem, so the chosen apps start at position 1 and the size check
     * in selectApp counts the header.
     */
    private List<AppEntry> selectedApps = new ArrayList<>();

    private final AppEntry excludeItem;
    private final AppEntry includeItem;

    private Context context;

    public AppsAdapter(Context context) {
        this.context = context;

        this.includeItem = new AppEntry("INCLUDE", "");
        includeItem.setIncludeHeader(true);
        this.excludeItem = new AppEntry("EXCLUDE", "");
        excludeItem.setIncludeHeader(false);
        includeItem.setHeaderTopVisible(true);
        excludeItem.setHeaderTopVisible(true);

        selectedApps.add(includeItem);
        // An installed app that equals one of these loaded entries is kept out of otherApps, so it
        // is not listed twice.
        selectedApps.addAll(AppSelectionStore.loadSelectedApps(context));
        otherApps.add(excludeItem);

        PackageManager packageManager = context.getPackageManager();

        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : apps) {
            if (hasLaunchIntent(packageManager, info.packageName)) {
                AppEntry next = new AppEntry(packageManager.getApplicationLabel(info).toString(), info.packageName);
                if (selectedApps.contains(next)) {
                    next.setSelected(true);
                } else {
                    otherApps.add(next);
                }
            }
        }
        // Sorted once here, then again after every move, so the unselected section always follows
        // the comparator's order.
        Collections.sort(otherApps, new AppComparator());
    }

    private static boolean hasLaunchIntent(PackageManager packageManager, String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types match getItemViewType: 0 is a header row and 1 is an app row.
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header_apps, parent, false);
                return new HeaderViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_other_apps, parent, false);
                return new AppViewHolder(view);
            }
        }
        throw new RuntimeException("No view holder for view type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            ((AppViewHolder) holder).bind(getItem(position));
        } else {
            ((HeaderViewHolder) holder).bind(getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        AppEntry item = getItem(position);
        return item.isHeader() ? 0 : 1;
    }

    private void toggleItem(int position) {
        AppEntry appEntry = getItem(position);

        if (appEntry.isSelected()) {
            deselectApp(appEntry, position);
        } else {
            selectApp(appEntry, position);
        }
    }

    private void deselectApp(AppEntry appEntry, int position) {
        // Because the selected section comes first, the entry's index in selectedApps is also its
        // adapter position.
        int oldPosition = selectedApps.indexOf(appEntry);
        appEntry.setSelected(false);
        // The row is notified as changed first, so it rebinds with the add icon as it moves.
        notifyItemChanged(position);

        selectedApps.remove(appEntry);
        otherApps.add(appEntry);
        Collections.sort(otherApps, new AppComparator());
        // The entry was just removed, so indexOf gives -1 and the new position is taken from
        // otherApps. For example, deselecting B from [INCLUDE, A, B] leaves a size of 2; if B
        // sorts to index 3 in otherApps, it moves to position 5.
        int newPosition = selectedApps.indexOf(appEntry);
        if (newPosition == -1) {
            newPosition = otherApps.indexOf(appEntry) + selectedApps.size();
        }
        notifyItemMoved(oldPosition, newPosition);
        saveSelection();
    }

    private void saveSelection() {
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(new Intent(SlideOutService.BROADCAST_ACTION_PREMIUM_APPS));

        List<AppEntry> out = new ArrayList<>();
        out.addAll(selectedApps);
        // Only the header is dropped, so the stored list holds just the chosen apps in their
        // current order.
        out.remove(includeItem);
        AppSelectionStore.saveSelectedApps(context, out);
    }

    private void selectApp(AppEntry appEntry, int position) {
        // The list also holds the INCLUDE header, so this allows four apps
        if (selectedApps.size() < 5) {
            appEntry.setSelected(true);
            notifyItemChanged(position);
            // Taken before removal, while selectedApps still has its old size. With selectedApps
            // [INCLUDE, A] and Y at index 2 of otherApps, oldPosition is 2 + 2 = 4.
            int oldPosition = otherApps.indexOf(appEntry) + selectedApps.size();

            otherApps.remove(appEntry);
            selectedApps.add(appEntry);
            Collections.sort(otherApps, new AppComparator());

            // The entry was appended, so it is found at the old size; in the example above it
            // moves from 4 to 2. The -1 fallback only applies if it is not found.
            int newPosition = selectedApps.indexOf(appEntry);
            if (newPosition == -1) {
                newPosition = otherApps.indexOf(appEntry) + selectedApps.size();
            }
            notifyItemMoved(oldPosition, newPosition);
            saveSelection();
        } else {
            Toast.makeText(context, "Only 4 apps allowed", Toast.LENGTH_LONG).show();
        }
    }

    private AppEntry getItem(int position) {
        // Positions below selectedApps.size() fall in the selected section; the rest are offset
        // into otherApps.
        if (position < selectedApps.size()) {
            return selectedApps.get(position);
        } else {
            return otherApps.get(position - selectedApps.size());
        }
    }

    @Override
    public int getItemCount() {
        return otherApps.size() + selectedApps.size();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;
        private final View headerTop;

        public HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.header_text);
            headerTop = view.findViewById(R.id.header_top);
        }

        public void bind(AppEntry appEntry) {
            // Uses GONE rather than INVISIBLE, so a hidden top part takes no space.
            if (appEntry.isHeaderTopVisible()) {
                headerTop.setVisibility(View.VISIBLE);
            } else {
                headerTop.setVisibility(View.GONE);
            }
            headerText.setText(appEntry.getLabel());
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PackageManager packageManager;
        private ImageView appIcon;
        private ImageView actionButton;
        private TextView appName;

        public AppViewHolder(View view) {
            super(view);
            appIcon = view.findViewById(R.id.otherAppsImage);
            actionButton = view.findViewById(R.id.otherApps_actionButton);
            appName = view.findViewById(R.id.appName_text);
            // The PackageManager is fetched once per holder and reused for every bind.
            packageManager = appName.getContext().getPackageManager();
            actionButton.setOnClickListener(this);
        }

        public void bind(AppEntry appEntry) {
            appName.setText(appEntry.getLabel());
            try {
                // If the package is no longer installed, the row shows the default activity icon
                // instead of failing.
                appIcon.setImageDrawable(packageManager.getApplicationIcon(appEntry.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
            }
            if (appEntry.isSelected()) {
                actionButton.setImageResource(R.drawable.ic_remove_circle);
            } else {
                actionButton.setImageResource(R.drawable.ic_add_circle);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current position, which follows earlier moves, not the position it
            // was bound at; a holder with no position (its data is changing) ignores the tap.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) AppsAdapter.this.toggleItem(position);
        }
    }
}
