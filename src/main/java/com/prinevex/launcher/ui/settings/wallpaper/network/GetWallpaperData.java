/*
 * Fetches the wallpaper list for one WallpaperType from BASE_URL plus the type's lower-cased name
 * and ".json", and parses the body with Gson. getData first posts the start notice to the main
 * thread, then queues the request on the shared OkHttp client. The parsed list, or any failure, is
 * also posted to the main thread, so every listener method runs there. The listener must be set
 * before getData is called.
 */
package com.prinevex.launcher.ui.settings.wallpaper.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinevex.launcher.ui.settings.WallpaperType;
import com.prinevex.launcher.ui.settings.wallpaper.WallpaperData;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the wallpaper list of one type from the wallpaper server ("standard.json", "premium.json":
 * a JSON array of WallpaperData) off the main thread, and reports to its listener on the main
 * thread.
 */
public class GetWallpaperData {
    /**
     * Can be overridden with the launcher.wallpaper.url system property. The value must end in a
     * slash, because the file name is appended directly.
     */
    static final String BASE_URL = System.getProperty("launcher.wallpaper.url", "https://wallpapers.example.com/");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final WallpaperType type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WallpaperDataLoadedListener listener;

    public GetWallpaperData(WallpaperType type) {
        this.type = type;
    }

    public void setWallpaperDataLoadedListener(WallpaperDataLoadedListener listener) {
        this.listener = listener;
    }

    public void getData() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWallpaperDataStartLoading();
            }
        });
        Request request = new Request.Builder()
                .url(BASE_URL + type.name().toLowerCase(Locale.ROOT) + ".json")
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    final List<WallpaperData> list = new Gson().fromJson(response.body().charStream(),
                            new TypeToken<List<WallpaperData>>() { }.getType());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWallpaperDataLoaded(list);
                        }
                    });
                } catch (Exception e) {
                    // This also catches parse errors from Gson, not only I/O errors, because
                    // Exception is caught here.
                    failed(e);
                } finally {
                    // The post above only queues a callback that holds the already parsed list, so
                    // closing the response here does not affect it.
                    response.close();
                }
            }
        });
    }

    private void failed(final Throwable t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWallpaperLoadFailure(t);
            }
        });
    }

    public interface WallpaperDataLoadedListener {
        void onWallpaperDataStartLoading();

        void onWallpaperDataLoaded(List<WallpaperData> list);

        void onWallpaperLoadFailure(Throwable t);
    }
}
