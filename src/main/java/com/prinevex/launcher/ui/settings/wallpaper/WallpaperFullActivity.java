/*
 * Shows one wallpaper, chosen by index from the list in the intent, and loads its full image with
 * Picasso while a loader layout shows progress or an error. The save button downloads the image
 * with OkHttp on a background thread into the app's files directory. The download then passes the
 * file's uri, or null on any failure, to finishWith. finishWith switches to the UI thread and sets
 * the system wallpaper. It records the uri in WallpaperStore only when that worked, then finishes
 * with an extra that names the outcome.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.prinevex.launcher.R;
import com.prinevex.launcher.util.WallpaperStore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One wallpaper of the list ("ios.wallpaper.list", at "ios.current.item") in full; its save button
 * downloads it and sets it as the wallpaper, then returns the outcome to the list.
 */
public class WallpaperFullActivity extends AppCompatActivity {
    public static final String EXTRA_SAVE = "wallpaper.result.extra.save";
    public static final String EXTRA_ERROR = "wallpaper.result.extra.error";

    private LoaderLayout loaderLayout;
    private WallpaperData wallpaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_full);
        WallpaperDataWrapper wrapper = getIntent().getParcelableExtra("ios.wallpaper.list");
        // When the index extra is missing, it falls back to 0, the first wallpaper.
        wallpaper = wrapper.getList().get(getIntent().getIntExtra("ios.current.item", 0));

        loaderLayout = findViewById(R.id.wallpaper_full_loader);
        loaderLayout.showLoadingMessage();
        Picasso.with(this).load(wallpaper.getUrl()).into((ImageView) findViewById(R.id.wallpaper_full_image),
                new Callback() {
                    @Override
                    public void onSuccess() {
                        loaderLayout.hideLoadingMessage();
                    }

                    @Override
                    public void onError() {
                        loaderLayout.showErrorMessage();
                    }
                });

        findViewById(R.id.wallpaper_full_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWallpaper();
            }
        });
    }

    private void saveWallpaper() {
        // The file is named after the wallpaper, so saving the same wallpaper again overwrites its
        // earlier file.
        final File file = new File(getFilesDir(), "wallpaper_" + wallpaper.getName());
        new OkHttpClient().newCall(new Request.Builder().url(wallpaper.getUrl()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWith(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply becomes an IOException, so it takes the same failure path as
                    // a read error.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        // Copies in 8 KB chunks until read reports the end of the stream.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    finishWith(null);
                    return;
                } finally {
                    // This runs before finishWith in both branches, so the response is closed by
                    // the time the outcome is handled.
                    response.close();
                }
                finishWith(Uri.fromFile(file));
            }
        });
    }

    private void finishWith(final Uri saved) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null uri from a failed download short-circuits, so setSystemWallpaper is only
                // tried on a file that was fully written.
                boolean ok = saved != null && WallpaperUtils.setSystemWallpaper(saved, WallpaperFullActivity.this);
                if (ok) WallpaperStore.saveWallpaperUri(WallpaperFullActivity.this, saved.toString());
                // The outcome is carried by which extra key is set, EXTRA_SAVE or EXTRA_ERROR; the
                // result code is RESULT_OK in both cases.
                setResult(RESULT_OK, new Intent().putExtra(ok ? EXTRA_SAVE : EXTRA_ERROR, true));
                finish();
            }
        });
    }
}
