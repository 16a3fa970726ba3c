/*
 * Static helpers over default SharedPreferences. They hold the preference keys shared with
 * WeatherService, restore cached weather objects from Gson JSON, clear that cache, and keep
 * API-key bookkeeping: an incrementing request counter plus server and local update timestamps.
 */
package com.belvonex.controlcenter.openweathermap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.IDebugStringHost;

import static com.belvonex.controlcenter.openweathermap.OpenWeatherMapRestAdapter.GSON;

public abstract class WeatherUtils {
    /**
     * Timestamps are stored under PREF_WEATHER_CALL_TIMESTAMPS with the type index appended, for
     * example PREF_WEATHER_CALL_TIMESTAMPS0 for the current weather.
     */
    public static final String PREF_WEATHER_SERIALIZED = "PREF_WEATHER_SERIALIZED",
            PREF_FORECAST_SERIALIZED = "PREF_FORECAST_SERIALIZED",
            PREF_WEATHER_ARRAY_SERIALIZED = "PREF_WEATHER_ARRAY_SERIALIZED",
            PREF_WEATHER_CALL_TIMESTAMPS = "PREF_WEATHER_CALL_TIMESTAMPS";
    private static final String PREF_WEATHER_REQUEST_KEY_INDEX = "PREF_WEATHER_REQUEST_KEY_INDEX",
            PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP = "PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP",
            PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP = "PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP";

    /**
     * The private constructor together with abstract prevents instances.
     */
    private WeatherUtils() {
    }

    /**
     * These readers work without binding to WeatherService; each returns null if nothing was
     * stored.
     */
    public static CurrentWeather restoreCurrentWeather(Context context) {
        return restore(PreferenceManager.getDefaultSharedPreferences(context), PREF_WEATHER_SERIALIZED, CurrentWeather.class);
    }

    public static CurrentWeatherList restoreCurrentWeatherList(Context context) {
        return restore(PreferenceManager.getDefaultSharedPreferences(context), PREF_WEATHER_ARRAY_SERIALIZED, CurrentWeatherList.class);
    }

    public static ForecastList restoreForecast(Context context) {
        return restore(PreferenceManager.getDefaultSharedPreferences(context), PREF_FORECAST_SERIALIZED, ForecastList.class);
    }

    /**
     * Restores Weather object of provided class and sets it's status text to "From restore data".
     */
    public static <T> T restore(SharedPreferences preferences, String preferenceKey, Class<T> classOfT) {
        // A missing key gives null. A stored JSON null deserializes to null and is returned
        // without a debug string. A non-null result must implement IDebugStringHost, or the cast
        // throws.
        String serialized = preferences.getString(preferenceKey, null);
        if (serialized != null) {
            T instance = GSON.fromJson(serialized, classOfT);
            if (instance != null) ((IDebugStringHost)instance).setDebugString("From restore data");
            return instance;
        } else return null;
    }

    @SuppressWarnings("WrongConstant")
	public static void invalidateCache(Context context) {
        // Removes the cached objects and timestamps 0 to 2; a service created afterwards reads the
        // missing timestamps as 0, so every type reloads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_WEATHER_SERIALIZED)
                .remove(PREF_WEATHER_ARRAY_SERIALIZED)
                .remove(PREF_FORECAST_SERIALIZED)
                .remove(PREF_WEATHER_CALL_TIMESTAMPS + 0)
                .remove(PREF_WEATHER_CALL_TIMESTAMPS + 1)
                .remove(PREF_WEATHER_CALL_TIMESTAMPS + 2)
                .apply();
    }

    @SuppressWarnings("WrongConstant")
	static int getWeatherApiKeyId(Context context) {
        // Returns the stored counter and stores it plus one, so successive calls yield 0, 1, 2 and
        // so on across restarts; no upper bound is applied here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int id = sp.getInt(PREF_WEATHER_REQUEST_KEY_INDEX, 0);
        sp.edit().putInt(PREF_WEATHER_REQUEST_KEY_INDEX, id +1).apply();
        return id;
    }

    @SuppressWarnings("WrongConstant")
	public static boolean updateApiKeysTimestamp(Context context, long timestamp) {
        // Stores the timestamp and returns true only when it differs from the stored one; passing
        // the same value again returns false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getLong(PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP, 0L) != timestamp) {
            sp.edit().putLong(PREF_WEATHER_API_KEY_SERVER_UPDATE_TIMESTAMP, timestamp).apply();
            return true;
        }
        return false;
    }

    @SuppressWarnings("WrongConstant")
	public static void saveNextApiKeyUpdateTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP, time).apply();
    }

    public static long getNextApiKeyUpdateTime(Context context) {
        // Returns 0 when no time was ever saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_WEATHER_API_KEY_LOCAL_UPDATE_TIMESTAMP, 0L);
    }
}
