/*
 * Minimal activity: onCreate only calls super and sets no layout, and this file neither reads nor
 * changes the bitmap and list fields.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    Bitmap bmp;
    List<WallpaperData> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
