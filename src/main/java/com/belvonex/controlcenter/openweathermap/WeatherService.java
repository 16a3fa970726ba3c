/*
 * Keeps cached current weather and forecast for the device's last known location. It reloads them
 * from the OpenWeatherMap REST service when their expiry times pass and pushes fresh results to
 * registered listeners. Clients bind to get the service instance and read cached data through the
 * getters, which also start a load when data is missing or expired; new data arrives through
 * WeatherUpdateListener callbacks. Data, in-flight calls, requested temperature units and expiry
 * times live in parallel arrays indexed by type, and they are persisted to default
 * SharedPreferences in onCreate, onDestroy and after each successful response. A Handler wakes at
 * the earliest expiry to reload, and the service tries to stop itself when unbound or when no
 * listener remains.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.c.a.DebugLog;
import com.belvonex.controlcenter.util.Timestamps;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.IDebugStringHost;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.UnknownHostException;
import java.util.Map;

import static com.belvonex.controlcenter.openweathermap.OpenWeatherMapRestAdapter.GSON;
import static com.belvonex.controlcenter.openweathermap.WeatherUtils.PREF_FORECAST_SERIALIZED;
import static com.belvonex.controlcenter.openweathermap.WeatherUtils.PREF_WEATHER_ARRAY_SERIALIZED;
import static com.belvonex.controlcenter.openweathermap.WeatherUtils.PREF_WEATHER_CALL_TIMESTAMPS;
import static com.belvonex.controlcenter.openweathermap.WeatherUtils.PREF_WEATHER_SERIALIZED;
import static com.belvonex.controlcenter.openweathermap.WeatherUtils.restore;

public class WeatherService extends Service implements WeatherApiKeyUpdateService.ApiKeysUpdateListener,
        Callback<Object> {
    /**
     * Indexes shared by weathers, calls, callTempsUnits, callTimestamps, STORE_PREF_KEYS, TIMEOUT
     * and DATA_TYPES.
     */
    private static final int CURRENT = 0,
            FORECAST = 1,
            CURRENT_ARRAY = 2,
            AUTOMATIC_LOCATION = -1;
    /**
     * Number of types restored, persisted, reloaded by updateAll and matched in getCallIndex, and
     * the length of every per-type instance array.
     */
    private static final int WEATHER_SIZE = 2;

    private static final String TAG = "WeatherService";

    /**
     * Preference keys for each type's serialized JSON, in index order, so STORE_PREF_KEYS[i] pairs
     * with DATA_TYPES[i].
     */
    private static final String[] STORE_PREF_KEYS = {
            PREF_WEATHER_SERIALIZED,
            PREF_FORECAST_SERIALIZED,
            PREF_WEATHER_ARRAY_SERIALIZED};

    // 10 minutes, 3 hours, 10 minutes
    private static final long[] TIMEOUT = {60000L * 10, 1000L * 60 * 60 * 3, 60000L * 10};

    /**
     * Classes Gson uses in onCreate to deserialize each type's stored JSON.
     */
    private static final Class[] DATA_TYPES = {CurrentWeather.class, ForecastList.class, CurrentWeatherList.class};

    private OpenWeatherMapService weatherService;
    private WeatherApiKeyUpdateService weatherApiKeyUpdateService;
    private LocationManager locationManager;
    // One listener for every single-update request, so that a new request replaces the last one.
    private LocationListener locationListener;
    /**
     * True only while the binding to the key update service is held; it guards unbindService so
     * that it runs at most once.
     */
    private boolean apiKeyServiceIsBound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        weatherService = OpenWeatherMapRestAdapter.getService();

        // BIND_AUTO_CREATE creates the key service if needed; mApiServiceConnection later
        // registers this service as its listener.
        apiKeyServiceIsBound = bindService(new Intent(this, WeatherApiKeyUpdateService.class), mApiServiceConnection, BIND_AUTO_CREATE);

        if (!apiKeyServiceIsBound) {
            Log.e(TAG, "onCreate: failed to bind to ApiUpdateService");
        }

        // this needs to be called after weatherService initialisation, as it is asynchronous and may call our handler,
        // which will crash without weatherService instance
        WeatherApiKeyUpdateService.update(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // restore values
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing timestamp reads as 0, which is in the past, so that type counts as expired on
        // its first read; restore gives null when no JSON is stored.
        for (int i = 0; i < WEATHER_SIZE; i++) {
            callTimestamps[i] = sp.getLong(PREF_WEATHER_CALL_TIMESTAMPS + i, 0L);
            if (callTimestamps[i] == 0L) Log.w(TAG, "onCreate: timestamp " + i + " is 0, failed to restore value or first time");
            weathers[i] = restore(sp, STORE_PREF_KEYS[i], DATA_TYPES[i]);
        }

        // Passing true only schedules the next wake-up; if something has already expired it logs
        // instead of loading, and the first getter call starts the load.
        restartHandler(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the key listener and the binding before the service goes away.
        unbindApiKeyUpdateService();

        // Emptying the set means later fan-out reaches no client.
        listeners.clear();

        // save values
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Cancels in-flight calls and writes every expiry time and cached object so a recreated
        // service resumes from them; a null object is written as Gson's JSON null, which restore
        // turns back into null.
        for (int i = 0; i < WEATHER_SIZE; i++){
            if (calls[i] != null) calls[i].cancel();
            spe.putLong(PREF_WEATHER_CALL_TIMESTAMPS + i, callTimestamps[i])
                    .putString(STORE_PREF_KEYS[i], GSON.toJson(weathers[i]));
        }

        // apply writes asynchronously, so onDestroy does not block on disk.
        spe.apply();

        // Stops pending wake-ups and the location request so neither fires after destruction.
        updateHandler.removeCallbacks(updateAllRunnable);
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * Returns the cached value at once, possibly stale or null. Passing true zeroes the expiry so
     * a load starts unless one is already running, and the new data arrives later through
     * onCurrentWeatherUpdated.
     */
    public CurrentWeather getCurrentWeather(boolean... forceReload) {
        if (forceReload.length > 0 && forceReload[0]) {
            callTimestamps[CURRENT] = 0L;
        }
        return getDataAndStartLoading(CURRENT);
    }

    /**
     * Same contract as getCurrentWeather, with the result delivered through onForecastListUpdated.
     */
    public ForecastList getForecastList(boolean... forceReload) {
        if (forceReload.length > 0 && forceReload[0]) {
            callTimestamps[FORECAST] = 0L;
        }
        return getDataAndStartLoading(FORECAST);
    }

    /**
     * Always returns null without starting any load.
     */
    public CurrentWeatherList getCurrentWeatherList(boolean... forceReload) {
        Log.e(TAG, "getCurrentWeatherList: this method is disabled");
        return null;
    }

    ////////////////////////////

    // this handler is to await the earliest of all the updates and update all data!

    private Handler updateHandler = new Handler();

    /**
     * Runs at the earliest expiry: it reloads the expired types, then schedules the next wake-up
     * from the updated timestamps.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
            restartHandler();
        }
    };

    /**
     * getDataAndStartLoading only starts a request for a type that is missing or expired and not
     * already loading, so fresh types are left alone.
     */
    private void updateAll() {
        for (int i = 0; i < WEATHER_SIZE; i++) {
            getDataAndStartLoading(i);
        }
    }

    /**
     * timeToNext is the value Timestamps.min gives for callTimestamps, minus now. For example, a
     * value 300000 ms ahead posts updateAllRunnable after 300100 ms, and the extra 100 ms ensures
     * the expiry has passed when it runs. A value already in the past loads immediately unless
     * skipLoading[0] is true. Returns true only when a wake-up was posted.
     */
    private boolean restartHandler(boolean... skipLoading) {
        // Removing any earlier post keeps at most one wake-up pending.
        updateHandler.removeCallbacks(updateAllRunnable);

        long timeToNext = Timestamps.min(callTimestamps) - System.currentTimeMillis();

        if (timeToNext > 0L) {
            updateHandler.postDelayed(updateAllRunnable, timeToNext + 100);
            return true;
        } else {
            if (skipLoading.length >= 1 && skipLoading[0]) {
                Log.w(TAG, "restartHandler: handler skipped loading but there's timed out data: " + timeToNext);
            } else updateAll();
        }

        return false;
    }

    ////////////////////////////

    private final DirectBinder mBinder = new DirectBinder();

    /**
     * Local binder: clients in the same process cast the IBinder to this class and call getService
     * to use the public methods directly.
     */
    public class DirectBinder extends Binder {
        public WeatherService getService() {
            return WeatherService.this;
        }
    }

    /**
     * weathers holds the latest object per type. calls holds the in-flight request and is null
     * when idle. callTempsUnits keeps the requested unit so it can be stamped onto the response.
     * callTimestamps holds each type's expiry in epoch milliseconds.
     */
    private final Object[] weathers = new Object[WEATHER_SIZE];
    private final Call[] calls = new Call[WEATHER_SIZE];
    private final TemperatureUnit[] callTempsUnits = new TemperatureUnit[WEATHER_SIZE];
    private final long[] callTimestamps = new long[WEATHER_SIZE];
    /**
     * Composite listener that fans each update out to every registered client.
     */
    private final WeatherUpdateListenersArraySet listeners = new WeatherUpdateListenersArraySet();

    /**
     * Unchecked cast: the caller's expected type must match DATA_TYPES[type].
     */
    private <T> T getDataAndStartLoading (int type) {
        // reload? if we don't have data, or it expired
        Object data = weathers[type];
        // A timestamp of 0, from the first run or a forced reload, is always in the past. If a
        // call for this type is already in flight, the current data is returned without a second
        // request.
        if (data == null || callTimestamps[type] < System.currentTimeMillis()) {
            // should we do anything...
            if (calls[type] != null) return (T) data; // already loading - don't start loading

            switch (type) {
                case CURRENT:
                    loadCurrent();
                    break;
                case FORECAST:
                    loadForecastList();
                    break;
                case CURRENT_ARRAY:
                    loadCurrentArray();
                    break;
            }

            if (type != CURRENT_ARRAY) Log.d(TAG, "getDataAndStartLoading: reloading " + type);
        }
        // The value returned is what was cached before any load started; loaded results are
        // delivered only through listeners.
        return (T) data;
    }

    /**
     * Without a location it returns before creating a call, so calls[CURRENT] stays null and the
     * next getter call or wake-up tries again.
     */
    private void loadCurrent(){
        Map<String, Object> requestQueryMap = OpenWeatherMapRestAdapter.getQueryMap(this);

        double[] loc = getLoc();
        if (loc == null) {
            DebugLog.log("Location null");
            return;
        }

        // The call is stored before enqueue so that getCallIndex can match it when the callback
        // arrives.
        calls[CURRENT] = weatherService.getWeatherForLocation(loc[0] , loc[1], requestQueryMap);

        calls[CURRENT].enqueue(this);
        // Units are read from the same query map, so the response is labelled with the units it
        // was requested in.
        callTempsUnits[CURRENT] = TemperatureUnit.fromMap(requestQueryMap);
    }

    private void loadCurrentArray() {
        //region debug
        Map<String, Object> queryMap = OpenWeatherMapRestAdapter.getDebugQueryMap(this);
        queryMap.put("units", "metric");
        calls[CURRENT_ARRAY] = weatherService.getWeatherForArray("524901,703448,2643743", queryMap);
        calls[CURRENT_ARRAY].enqueue(this);
        callTempsUnits[CURRENT_ARRAY] = TemperatureUnit.Celsius;
        //endregion
    }

    /**
     * Same flow as loadCurrent for the forecast; it also returns quietly when no location is
     * known.
     */
    private void loadForecastList() {
        Map<String, Object> requestQueryMap = OpenWeatherMapRestAdapter.getQueryMap(this);

        double[] loc = getLoc();
        if (loc == null) return;

        calls[FORECAST] = weatherService.getForecastForLocation(loc[0], loc[1], requestQueryMap);

        calls[FORECAST].enqueue(this);
        callTempsUnits[FORECAST] = TemperatureUnit.fromMap(requestQueryMap);
    }

    /**
     * Returns {latitude, longitude} from the passive provider's last known fix, or null if there
     * is none or location permission is missing (SecurityException). It also asks the network
     * provider for one update, reusing the single listener, which may leave a fresher fix for the
     * next call; that listener only logs.
     */
    private double[] getLoc() {
        try {
            // try to get last known location, but also ensure we'll have it on next run (fire immediate location query)
            if (locationListener == null) locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "onLocationChanged: " + location);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
            // A null Looper delivers the update on the calling thread's looper.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);

            Location lastLoc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (lastLoc != null)
                return new double[]{lastLoc.getLatitude(), lastLoc.getLongitude()};
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The set holds each listener once, so a duplicate registration is ignored with a warning.
     */
    public void addListener(WeatherUpdateListener listener) {
        if (!listeners.add(listener))
            Log.w(TAG, "addListener: this listener was already registered: " + listener);
    }

    public void removeListener(WeatherUpdateListener listener) {
        if (!listeners.remove(listener))
            Log.w(TAG, "removeListener: this listener was already removed" + listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returning false means onRebind is not called for later binds. The service stops now only if
     * no request is in flight.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        tryStopSelf();
        return false;
    }

    /**
     * Any non-null entry in calls counts as loading.
     */
    private void tryStopSelf() {
        // if not updating, kill self...
        boolean stillLoading = false;
        for (Call call : calls) {
            if (call != null) {
                stillLoading = true;
                break;
            }
        }

        if (!stillLoading) stopSelf();
    }

    /////////////////////

    @Override
    public void onResponse(Call call, Response response) {
        // Matches the call by identity; a call not stored in calls gives -1 and is ignored.
        int index = getCallIndex(call);
        if (index == -1) {
            Log.e(TAG, "onResponse: unknown call " + index);
            return;
        }

        // Cleared first so the type can be loaded again and tryStopSelf sees it as idle.
        calls[index] = null;

        // Successful and unsuccessful responses both wait the full TIMEOUT; for example, a
        // forecast answered now is due again in 10800000 ms.
        long nextCallTime = TIMEOUT[index];

        DebugLog.log(response.isSuccessful());

        // The body is cast to the unit and debug-string interfaces, so each model in DATA_TYPES
        // must implement both.
        if (response.isSuccessful()) {
            // call OK, update data
            weathers[index] = response.body();
            ((TemperatureUnit.UnitsHolderAndSetter) response.body()).setTemperatureUnits(callTempsUnits[index]);
            ((IDebugStringHost) response.body()).setDebugString("From API service.");

            // Sends the new object to the listener callback matching its type.
            switch (index) {
                case CURRENT:
                    DebugLog.log("onCurrentWeatherUpdate");
                    listeners.onCurrentWeatherUpdated((CurrentWeather) response.body());
                    break;

                case FORECAST:
                    listeners.onForecastListUpdated((ForecastList) response.body());
                    break;

                case CURRENT_ARRAY:
                    CurrentWeatherList currentWeatherList = (CurrentWeatherList) response.body();
                    nextCallTime *= currentWeatherList.getCnt(); // multiply by count as we call that many cities!
                    listeners.onCurrentWeatherListUpdated(currentWeatherList);
                    break;
            }

            Log.d(TAG, "onResponse: updated " + index);

            // Persists the new data and its expiry right away, so a process death before onDestroy
            // still keeps them.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong(PREF_WEATHER_CALL_TIMESTAMPS + index, System.currentTimeMillis() + nextCallTime)
                    .putString(STORE_PREF_KEYS[index], GSON.toJson(weathers[index]))
                    .apply();
        } else {
            Log.e(TAG, "onResponse: unsuccessful response: " + index + " msg:" + response.message());

            // A 401 is only logged here; further down it also prevents rescheduling.
            if (response.code() == 401) {
                Log.e(TAG, "onResponse: unauthorized - api key might be blocked? Log and delete.");
            }
        }

        // Expiry of this type; after a successful forecast, for example, it is now plus 3 hours.
        callTimestamps[index] = System.currentTimeMillis() + nextCallTime;
        callTempsUnits[index] = null;

        // With no listener left the service tries to stop; otherwise a wake-up is scheduled,
        // except after a 401, when no timer is set here.
        if (listeners.isEmpty()) tryStopSelf();
        else if (response.code() != 401) restartHandler();
    }

    /**
     * ArraySet keeps each listener at most once; add and remove return false for a duplicate or
     * absent listener.
     */
    private static class WeatherUpdateListenersArraySet implements WeatherUpdateListener {
        private ArraySet<WeatherUpdateListener> mSet = new ArraySet<>();

        private boolean add(WeatherUpdateListener listener) {
            return mSet.add(listener);
        }

        private boolean remove(WeatherUpdateListener listener) {
            return mSet.remove(listener);
        }

        private void clear() {
            mSet.clear();
        }

        private boolean isEmpty() {
            return mSet.isEmpty();
        }

        @Override
        public void onCurrentWeatherUpdated(CurrentWeather weather) {
            for (WeatherUpdateListener listener:mSet) {
                listener.onCurrentWeatherUpdated(weather);
            }
        }

        @Override
        public void onCurrentWeatherListUpdated(CurrentWeatherList weatherList) {
            for (WeatherUpdateListener listener:mSet) {
                listener.onCurrentWeatherListUpdated(weatherList);
            }
        }

        @Override
        public void onForecastListUpdated(ForecastList forecastList) {
            for (WeatherUpdateListener listener:mSet) {
                listener.onForecastListUpdated(forecastList);
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {

        // Clears the call and unit like onResponse but keeps the old data and retries sooner:
        // after 10 s when the host cannot be resolved, after 2 minutes otherwise.
        int index = getCallIndex(call);

        if (index == -1) {
            Log.e(TAG, "onResponse: unknown call " + index);
        } else {
            calls[index] = null;
            callTempsUnits[index] = null;
            Log.e(TAG, "onFailure: failed to receive response: " + index + " due to " + t);

            if (t instanceof UnknownHostException) {
                // no internet - try again in 10 seconds
                callTimestamps[index] = System.currentTimeMillis() + 10000L;
            } else {
                callTimestamps[index] = System.currentTimeMillis() + 2 * 60000L;
            }
        }
        // Same stop-or-reschedule rule as onResponse; for example, after an unknown-host failure
        // restartHandler posts about 10100 ms ahead if that is the earliest expiry.
        if (listeners.isEmpty()) tryStopSelf();
        else restartHandler();
    }

    ///////////////////// any stuff below ensures access to api keys

    @Override
    public void onWeatherApiKeysUpdated(boolean keysObtained) {
        // The binding is released as soon as the key service reports.
        unbindApiKeyUpdateService();
        // Obtained keys trigger an immediate reload of every type that is expired or missing.
        if (!keysObtained) {
            Log.w(TAG, "onWeatherApiKeysUpdated: no api keys obtained - they might be up to date!");
        } else updateAll();
    }

    /**
     * Identity comparison against the stored calls; returns -1 when the call is none of them.
     */
    private int getCallIndex(Call call) {
        for (int i = 0; i < WEATHER_SIZE; i++) {
            if (call == calls[i]) return i;
        }
        return -1;
    }

    /**
     * Registers this service for key updates once bound; the reference is dropped if the key
     * service disconnects.
     */
    private final ServiceConnection mApiServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            weatherApiKeyUpdateService = ((WeatherApiKeyUpdateService.DirectBinder) iBinder).getService();
            weatherApiKeyUpdateService.addListener(WeatherService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            weatherApiKeyUpdateService = null;
        }
    };

    /**
     * Can be called repeatedly, because each step runs only while its state is still held;
     * unbindService on a connection that is not bound throws IllegalArgumentException.
     */
    private void unbindApiKeyUpdateService() {
        if (weatherApiKeyUpdateService != null) {
            weatherApiKeyUpdateService.removeListener(WeatherService.this);
            weatherApiKeyUpdateService = null;
        }

        // on every update we check.. not exactly best practice, but safe since we don't rely on any data left
        if (apiKeyServiceIsBound) {
            unbindService(mApiServiceConnection);
            apiKeyServiceIsBound = false;
        }
    }

    ///////////////////// /any stuff above ensures access to api keys

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service does nothing else; START_NOT_STICKY means it is not recreated after
        // being killed while started.
        return START_NOT_STICKY;
    }

    /**
     * Callbacks for freshly loaded data, sent from onResponse.
     */
    public interface WeatherUpdateListener {
        void onCurrentWeatherUpdated(CurrentWeather weather);
        void onCurrentWeatherListUpdated(CurrentWeatherList weatherList);
        void onForecastListUpdated(ForecastList forecastList);
    }
}
