package com.belvonex.controlcenter.openweathermap.apiKeyService;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Downloads a JSON file containing the most recent weather API keys,
 * so the keys can be updated without a new app release.
 * <p>
 * The file consists of an array of keys, inside an envelope with an update timestamp.
 */
public interface ApiKeyUpdaterService {
    @GET("uc?export=download&confirm=no_antivirus")
    Call<ApiKeysUpdate> getUpdatedKeyList(@Query("id") String driveId);

    /**
     * Each element of the keys array is a single string, wrapped directly into a WeatherApiKey.
     */
    class Deserializer implements JsonDeserializer<WeatherApiKey> {
        @Override
        public WeatherApiKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ignored) throws JsonParseException {
            return new WeatherApiKey(json.getAsString());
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
