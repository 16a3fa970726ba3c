/*
 * Orders app entries so that selected apps sort ahead of unselected ones, then alphabetically by
 * label. An entry compared against a header as the second argument always sorts after that header.
 */
package com.belvonex.controlcenter.otherapps;

import java.util.Comparator;

public class AppComparator implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry o1, AppEntry o2) {
        return compareEntries(o1, o2);
    }

    public int compareEntries(AppEntry o1, AppEntry o2) {
        if (o2.isHeader()) {
            return 1;
        }

        int selectedCompare = Boolean.compare(o2.isSelected(), o1.isSelected());
        if (selectedCompare != 0) {
            return selectedCompare;
        }

        return o1.getLabel().compareTo(o2.getLabel());
    }
}
