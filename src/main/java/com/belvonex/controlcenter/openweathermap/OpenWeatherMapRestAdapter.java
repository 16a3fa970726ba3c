package com.belvonex.controlcenter.openweathermap;

import android.content.Context;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvonex.controlcenter.openweathermap.apiKeyService.WeatherApiKey;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.LongForecast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.List;
import java.util.Map;

// Openweathermap API client instantiator class.
public abstract class OpenWeatherMapRestAdapter {
    // Gson to Weather POJOs deserializer.
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(CurrentWeather.class, new CurrentWeather.Deserializer())
            .registerTypeAdapter(LongForecast.class, new LongForecast.Deserializer())
            .registerTypeAdapter(LongForecast.CityExt.class, new LongForecast.CityExt.Deserializer())
            .create();
    // Openweathermap API key used for debugging purposes.
    public static final String DEBUG_API_KEY = "DEBUG_API_KEY_PLACEHOLDER";
    /**
     * Both base URLs end in "/" so that relative endpoint paths such as "weather" resolve under
     * "data/2.5/" and do not replace the "2.5" segment.
     */
    private static final String BASE_URL = System.getProperty("weather.base.url", "https://api.openweathermap.org/data/2.5/");
    private static final String BASE_DEBUG_URL = System.getProperty("weather.debug.url", "http://samples.openweathermap.org/data/2.5/");
    // Singleton OpenweathermapService instance cached for later usage.
    private static OpenWeatherMapService instance;
    // Debug OpenweathermapService instance cached for later usage.
    private static OpenWeatherMapService debugInstance;

    // OpenweathermapService instance generator to prevent code duplication.
    private static OpenWeatherMapService createInstance(String url) {
        // GSON carries the registered weather deserializers, so responses from either base URL are
        // parsed the same way.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build();

        // Instantiate openweathermap service from built Retrofit instance.
        return retrofit.create(OpenWeatherMapService.class);
    }

    /**
     * Obtain the openweathermap service.<br/>
     * The implementation is lazy.
     *
     * @return a thread safe instance of the service.
     */
    public static synchronized OpenWeatherMapService getService() {
        // The check runs under the class lock, so concurrent first calls still create a single
        // instance. The debug service is cached separately and never shares this one.
        if (instance == null) {
            instance = createInstance(BASE_URL);
        }

        return instance;
    }


    /**
     * Obtain a debug openweathermap service.<br/>
     * The implementation is lazy and targets the samples endpoint.
     *
     * @return a thread safe instance of a lazy debuggable service.
     * @see #getDebugQueryMap(Context)
     */
    public static synchronized OpenWeatherMapService getDebugService() {
        if (debugInstance == null) {
            debugInstance = createInstance(BASE_DEBUG_URL);
        }

        return debugInstance;
    }

    /**
     * Generate a query map with standard query data (metric units and API key).
     *
     * @param context used to obtain an API key
     * @return a map specific for Openweathermap web service containing query data.
     */
    public static Map<String, Object> getQueryMap(Context context) {
        // ArrayMap keeps the small query map compact. A fresh map is built per call, so callers
        // may add their own entries.
        Map<String, Object> queryMap = new ArrayMap<>();
        List<WeatherApiKey> keys = WeatherApiKey.getWeatherApiKeys(context);
        final TemperatureUnit defaultMetric = TemperatureUnit.Celsius;
        // Kelvin's toString() is null, so for Kelvin no "units" entry is added and fromMap reads
        // the absence back as Kelvin.
        if (defaultMetric.toString() != null) {
            // The enum object itself is stored, not its string, because TemperatureUnit.fromMap
            // rejects any non-TemperatureUnit value under "units".
            queryMap.put("units", defaultMetric);
        }
        // Pick one of the stored keys by the current key id
        queryMap.put("APPID", keys.get(WeatherUtils.getWeatherApiKeyId(context) % keys.size()));

        return queryMap;

    }

    /**
     * Generate a debug query map containing only the debug API key.
     *
     * @param context unused
     * @return a map specific for Openweathermap web service containing query data.
     */
    public static Map<String, Object> getDebugQueryMap(Context context) {
        // There is no "units" entry, so fromMap treats debug data as Kelvin.
        Map<String, Object> queryMap = new ArrayMap<>();
        queryMap.put("APPID", DEBUG_API_KEY);

        return queryMap;

    }

}
