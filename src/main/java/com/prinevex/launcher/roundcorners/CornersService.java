/*
 * Keeps a running flag and one overlay window that live exactly as long as the service: onCreate
 * sets the flag and adds the view, and onDestroy clears the flag and removes that same view. The
 * view paints black everywhere outside a screen-sized rounded rectangle of 16 dp radius, which
 * leaves only the corners painted. The window flags let it be laid out over the whole screen, past
 * the usual limits. Touches and focus go to the windows below it.
 */
package com.prinevex.launcher.roundcorners;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.prinevex.launcher.util.DisplayUtils;

/**
 * The rounded screen corners overlay service, used below Android 8; from 8 on the launcher draws
 * the corners itself. While it runs, one overlay that takes no touches covers the four corners.
 */
public class CornersService extends Service {
    /**
     * Volatile, so a reader on another thread sees the latest value written by onCreate or
     * onDestroy.
     */
    private static volatile boolean running;

    private View cornersView;

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        cornersView = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                // Everything outside a rounded rectangle of the screen's size: the four corners.
                float radius = DisplayUtils.dpToPx(16);
                path.reset();
                path.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
                // The inverse fill type paints outside the path rather than inside. Only the
                // slivers between each screen corner and its arc get drawn.
                path.setFillType(Path.FillType.INVERSE_WINDING);
                paint.setColor(Color.BLACK);
                canvas.drawPath(path, paint);
            }
        };
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(cornersView, params);
    }

    @Override
    public void onDestroy() {
        running = false;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(cornersView);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can be started but not bound; returning null refuses binding.
        return null;
    }
}
