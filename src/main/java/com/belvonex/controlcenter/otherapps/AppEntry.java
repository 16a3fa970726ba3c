/*
 * Holds a label and package name that never change, plus the selection and header flags that the
 * picker sets on the entry.
 */
package com.belvonex.controlcenter.otherapps;

/**
 * One row of the app picker: an app, or the INCLUDE / EXCLUDE header. Entries are equal when their
 * package names are.
 */
public class AppEntry {
    private final String label;
    private final String packageName;
    private boolean selected;
    private boolean header;
    private boolean headerTopVisible;

    public AppEntry(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * Makes this entry a section header: the INCLUDE one (true) above the chosen apps, or the
     * EXCLUDE one (false) above the rest; its label names it.
     */
    public void setIncludeHeader(boolean include) {
        header = true;
    }

    public boolean isHeaderTopVisible() {
        return headerTopVisible;
    }

    public void setHeaderTopVisible(boolean visible) {
        headerTopVisible = visible;
    }

    @Override
    public boolean equals(Object o) {
        // Label, selection and header flags are ignored, so looking up a new entry for the same
        // package finds the stored one.
        return o instanceof AppEntry && packageName.equals(((AppEntry) o).packageName);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, so entries behave the same as keys in hash sets and maps.
        return packageName.hashCode();
    }
}
