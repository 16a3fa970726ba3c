/*
 * Builds one shared Retrofit client for the key-update download the first time it is asked for,
 * and returns that same instance afterwards. Its Gson uses the interface's deserializer, which
 * turns each key entry into a WeatherApiKey.
 */
package com.belvonex.controlcenter.openweathermap.apiKeyService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiKeyRestAdapter {

    /**
     * The weather.apikey.url system property can override this address, and Retrofit requires it
     * to end with a slash.
     */
    private static final String BASE_APIKEYUPDATE_URL = System.getProperty("weather.apikey.url", "https://drive.google.com/");
    private static ApiKeyUpdaterService apikeyUpdateInstance = null;
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(WeatherApiKey.class, new ApiKeyUpdaterService.Deserializer())
            .create();

    private ApiKeyRestAdapter() {
    }

    /**
     * Synchronized so that two threads arriving together cannot both see null and build two
     * clients.
     */
    public static synchronized ApiKeyUpdaterService getApiKeyUpdateService() {
        if (apikeyUpdateInstance == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    .baseUrl(BASE_APIKEYUPDATE_URL)
                    .build();
            apikeyUpdateInstance = retrofit.create(ApiKeyUpdaterService.class);
        }
        return apikeyUpdateInstance;
    }
}
