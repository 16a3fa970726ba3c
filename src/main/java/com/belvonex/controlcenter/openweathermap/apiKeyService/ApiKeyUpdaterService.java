package com.belvonex.controlcenter.openweathermap.apiKeyService;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;

import f.b.f_2;
import f.b.t;
import f.b_2;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Downloads a JSON file containing the most recent weather API keys,
 * so the keys can be updated without a new app release.
 * <p>
 * The file consists of an array of keys, inside an envelope with an update timestamp.
 */
public interface ApiKeyUpdaterService {
    @f_2(a = "uc?export=download&confirm=no_antivirus")
    b_2<ApiKeysUpdate> getUpdatedKeyList(@t(a = "id") String driveId);

    /**
     * Each element of the keys array is a single string, wrapped directly into a WeatherApiKey.
     */
    class Deserializer implements k<WeatherApiKey> {
        @Override
        public WeatherApiKey deserialize(l json, Type typeOfT, j ignored) throws p {
            return new WeatherApiKey(json.b());
        }
    }


    /**
     * keys is null when the file lacks it. storeWeatherApiKeys then rejects the update rather than
     * clearing the stored keys.
     */
    class ApiKeysUpdate {
        List<WeatherApiKey> keys;
        long timestamp;

        public long getTimestamp() {
            return timestamp;
        }

        public List<WeatherApiKey> getKeys() {
            return keys;
        }
    }
}
