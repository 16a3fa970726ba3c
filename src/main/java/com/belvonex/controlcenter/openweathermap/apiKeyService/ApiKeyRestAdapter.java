package com.belvonex.controlcenter.openweathermap.apiKeyService;

import com.google.a.f_2;
import com.google.a.g;

import f.a.a.a_2;
import f.m;

public abstract class ApiKeyRestAdapter {

    private static final String BASE_APIKEYUPDATE_URL = "https://drive.google.com/";
    private static ApiKeyUpdaterService apikeyUpdateInstance = null;
    private static final f_2 GSON = new g()
            .a(WeatherApiKey.class, new ApiKeyUpdaterService.Deserializer())
            .a();

    private ApiKeyRestAdapter() {
    }

    /**
     * Built lazily on first call and then reused. Synchronized so concurrent first callers share
     * one instance instead of each building their own.
     */
    public static synchronized ApiKeyUpdaterService getApiKeyUpdateService() {
        if (apikeyUpdateInstance == null) {
            m retrofit = new m.a_2()
                    .a(a_2.a(GSON))
                    .a(BASE_APIKEYUPDATE_URL)
                    .a();
            apikeyUpdateInstance = retrofit.a(ApiKeyUpdaterService.class);
        }
        return apikeyUpdateInstance;
    }
}
