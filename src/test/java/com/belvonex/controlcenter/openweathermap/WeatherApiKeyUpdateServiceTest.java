/*
 * Tests the service that downloads the weather API key list, using a local HTTP server whose
 * replies are chosen per path prefix through http.routes. Each update builds a fresh service,
 * registers a listener that appends its true or false result to the shared results list, starts
 * the service and waits for that result. The stored keys and the next-update time persist in app
 * storage across service instances, so later starts see what earlier ones saved.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Application;
import android.content.Intent;

import com.belvonex.controlcenter.openweathermap.apiKeyService.WeatherApiKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestHttp.awaitMain;
import static testsupport.TestHttp.json;

@RunWith(RobolectricTestRunner.class)
public class WeatherApiKeyUpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> results = new ArrayList<>();
    @Rule
    public final TestHttp http = new TestHttp();

    /**
     * Routes the key-file request to the given reply, then builds and starts a new service. The
     * size is taken before starting so the wait ends on this call's own result and not on one left
     * by an earlier call.
     */
    private void update(MockResponse keyFile) {
        http.routes.put("/uc?", keyFile);
        WeatherApiKeyUpdateService service = Robolectric.buildService(WeatherApiKeyUpdateService.class).create().get();
        service.addListener(results::add);
        int before = results.size();
        service.onStartCommand(new Intent(), 0, 1);
        awaitMain(() -> results.size() > before);
    }

    @Test
    public void storesTheFetchedKeysAndWaitsTwelveHoursBeforeTheNextFetch() throws Exception {
        // Before any fetch the store holds exactly one built-in key.
        assertEquals("[YOUR_OPENWEATHERMAP_API_KEY]", WeatherApiKey.getWeatherApiKeys(app).toString());

        // A new timestamp with two keys makes the service report true and replace the stored list.
        update(json("{'keys':['k1','k2'],'timestamp':5}"));
        assertTrue(results.get(0));
        assertEquals("/uc?export=download&confirm=no_antivirus&id=WEATHER_APIKEYS_FILE_ID", http.server.takeRequest().getPath());
        assertEquals("[k1, k2]", WeatherApiKey.getWeatherApiKeys(app).toString());
        // each query takes the next stored key
        assertEquals("k1", OpenWeatherMapRestAdapter.getQueryMap(app).get("APPID").toString());
        // After the last stored key the rotation wraps back to the first.
        assertEquals("k2", OpenWeatherMapRestAdapter.getQueryMap(app).get("APPID").toString());
        assertEquals("k1", OpenWeatherMapRestAdapter.getQueryMap(app).get("APPID").toString());

        // A second instance started inside the twelve-hour wait sends nothing. settle lets any
        // pending work finish before the count is read, so the count stays at the one earlier
        // request.
        WeatherApiKeyUpdateService again = Robolectric.buildService(WeatherApiKeyUpdateService.class).create().get();
        again.onStartCommand(new Intent(), 0, 2);
        TestHttp.settle();
        assertEquals(1, http.server.getRequestCount());
    }

    @Test
    public void anUnchangedTimestampOrAFailureKeepsTheStoredKeys() {
        update(json("{'keys':['k1'],'timestamp':7}"));
        // Clearing the next-update time to 0 makes the following start fetch at once instead of
        // waiting twelve hours.
        WeatherUtils.saveNextApiKeyUpdateTime(app, 0L);
        // Same timestamp 7 as the stored list, so the reply's keys are ignored and the result is
        // false.
        update(json("{'keys':['other'],'timestamp':7}"));
        assertFalse(results.get(1));

        WeatherUtils.saveNextApiKeyUpdateTime(app, 0L);
        // A 500 reply also reports false, and the list saved from timestamp 7 stays in place.
        update(new MockResponse().setResponseCode(500));
        assertFalse(results.get(2));
        assertEquals("[k1]", WeatherApiKey.getWeatherApiKeys(app).toString());
    }
}
