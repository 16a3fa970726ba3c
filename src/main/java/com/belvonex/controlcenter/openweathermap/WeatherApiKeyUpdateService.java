/*
 * Refreshes the stored weather API keys as an Android service that is both started and bound. Each
 * start compares the current time with a persisted next-update time and, when an update is due,
 * enqueues at most one Retrofit request for the key list. The response handler stores new keys
 * when WeatherUtils accepts their timestamp, schedules the next attempt twelve hours ahead,
 * reports the outcome to listeners registered through DirectBinder, and stops the service.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.apiKeyService.ApiKeyRestAdapter;
import com.belvonex.controlcenter.openweathermap.apiKeyService.ApiKeyUpdaterService;
import com.belvonex.controlcenter.openweathermap.apiKeyService.WeatherApiKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class WeatherApiKeyUpdateService extends Service implements
        Callback<ApiKeyUpdaterService.ApiKeysUpdate> {
    private static final String TAG = "WeatherApiKeyUpdateSvc";
    /**
     * 3,600,000 ms is one hour, so 3,600,000 × 12 = 43,200,000 ms, which is twelve hours between
     * updates.
     */
    private static final long APIKEY_UPDATE_PERIOD = 3600000L * 12;
    /**
     * Holds the pending request and is null when none is pending; onStartCommand enqueues only
     * while it is null.
     */
    private Call<ApiKeyUpdaterService.ApiKeysUpdate> call;
    private final DirectBinder mBinder = new DirectBinder();
    private final ArraySet<ApiKeysUpdateListener> listeners = new ArraySet<>();
    private long apiKeyUpdateTimestamp = 0;

    public static void update(Context context) {
        Intent update = new Intent(context, WeatherApiKeyUpdateService.class);
        context.startService(update);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Restoring the saved schedule keeps a newly created instance from fetching again before
        // the stored time.
        apiKeyUpdateTimestamp = WeatherUtils.getNextApiKeyUpdateTime(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(call != null) {
            call.cancel();
        }
        listeners.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the update is not yet due, the service stops at once; START_NOT_STICKY keeps the
        // system from restarting it after it is killed.
        if(apiKeyUpdateTimestamp > System.currentTimeMillis()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start that arrives while a request is still pending does not enqueue a second one.
        if(call == null) {
            call = ApiKeyRestAdapter.getApiKeyUpdateService().getUpdatedKeyList(
                    getResources().getString(R.string.weather_apikeys_id));
            call.enqueue(this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onResponse(Call<ApiKeyUpdaterService.ApiKeysUpdate> call,
                           Response<ApiKeyUpdaterService.ApiKeysUpdate> response) {
        List<WeatherApiKey> keys = null;
        if(response.isSuccessful()) {
            ApiKeyUpdaterService.ApiKeysUpdate updateData = response.body();
            // Received new API keys
            if(updateData != null) {
                // Keys are stored only when the timestamp update returns true; otherwise keys
                // stays null and listeners get false, although the schedule still moves forward.
                if(WeatherUtils.updateApiKeysTimestamp(this, updateData.getTimestamp())) {
                    keys = updateData.getKeys();
                    WeatherApiKey.storeWeatherApiKeys(this, keys);
                }

                // This line is reached only with a non-null body, so an unsuccessful HTTP response
                // leaves the schedule unchanged and the next start tries again.
                apiKeyUpdateTimestamp = System.currentTimeMillis() + APIKEY_UPDATE_PERIOD;
                WeatherUtils.saveNextApiKeyUpdateTime(this, apiKeyUpdateTimestamp);
            } else {
                Log.e(TAG, "onResponse: response body is null");
            }
        }

        for(ApiKeysUpdateListener listener: listeners) {
            listener.onWeatherApiKeysUpdated(keys != null);
        }
        // Clearing the reference lets a later start enqueue a new request.
        this.call = null;

        stopSelf();

    }

    @Override
    public void onFailure(Call<ApiKeyUpdaterService.ApiKeysUpdate> call, Throwable t) {
        Log.e(TAG, "onFailure: failed to update API keys: " + t.getMessage()
                + " listeners:" + listeners.size());


        // A failed request always reports false and leaves the next update time unchanged.
        for(ApiKeysUpdateListener listener: listeners) {
            listener.onWeatherApiKeysUpdated(false);
        }
        this.call = null;

        stopSelf();
    }

    public void addListener(ApiKeysUpdateListener listener) {
        // The listeners are held in a set, so a duplicate registration is ignored and only logged.
        if(!listeners.add(listener)) {
            Log.w(TAG, "addListener: this listener was already registered: " + listener);
        }
    }

    public void removeListener(ApiKeysUpdateListener listener) {
        if(!listeners.remove(listener)) {
            Log.w(TAG, "removeListener: this listener was already removed" + listener);
        }
    }

    interface ApiKeysUpdateListener {
        void onWeatherApiKeysUpdated(boolean succeeded);
    }



    /**
     * Hands bound clients the service object itself, which they use to add or remove listeners.
     */
    public class DirectBinder extends Binder {
        public WeatherApiKeyUpdateService getService() {
            return WeatherApiKeyUpdateService.this;
        }
    }
}
