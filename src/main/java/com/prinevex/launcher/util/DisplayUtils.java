/*
 * Reads the screen size from Display.getSize and converts dp to pixels by multiplying by the
 * system density and rounding. For example, 16 dp at density 2.75 gives 44 px.
 */
package com.prinevex.launcher.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

public abstract class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getScreenWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
