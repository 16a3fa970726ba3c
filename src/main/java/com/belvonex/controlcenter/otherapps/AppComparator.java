package com.belvonex.controlcenter.otherapps;

import java.util.Comparator;

public class AppComparator<A> implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        AppEntry app1 = (AppEntry)o1;
        AppEntry app2 = (AppEntry)o2;

        return compareEntries(app1, app2);
    }

    /**
     * A header passed second always ranks first. Otherwise selected entries come before unselected
     * ones, then entries sort by label. Equal labels give 0.
     */
    public int compareEntries(AppEntry o1, AppEntry o2) {
        if (o2.isHeader()) {
            return 1;
        }

        int selectedCompare = Boolean.compare(o2.isSelected(), o1.isSelected());
        if (selectedCompare != 0) {
            return selectedCompare;
        }

        int compare = o1.getLabel().compareTo(o2.getLabel());
        if (compare != 0) {
            return compare;
        }

        return compare;
    }
}
