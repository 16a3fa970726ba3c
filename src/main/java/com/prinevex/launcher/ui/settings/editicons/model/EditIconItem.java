/*
 * Immutable row model for an icon-editing list: a package name and drawable, plus a label, a
 * selected flag or a custom flag, depending on which constructor builds it.
 */
package com.prinevex.launcher.ui.settings.editicons.model;

import android.graphics.drawable.Drawable;

public class EditIconItem {
    public final String label;
    public final String packageName;
    public final Drawable icon;
    public final boolean selected;
    public final boolean custom;

    public EditIconItem(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        selected = false;
        custom = false;
    }

    /**
     * Selection-only variant: the label is left empty and custom stays false, so label-based
     * display shows nothing for these rows.
     */
    public EditIconItem(boolean isSelect, String packageName, Drawable icon) {
        selected = isSelect;
        label = "";
        this.packageName = packageName;
        this.icon = icon;
        custom = false;
    }


    public EditIconItem(String packageName, Drawable icon, boolean custom) {
        this.custom = custom;
        label = "";
        this.packageName = packageName;
        this.icon = icon;
        selected = false;
    }
}
