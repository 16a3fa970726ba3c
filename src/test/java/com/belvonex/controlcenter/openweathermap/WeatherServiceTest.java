/*
 * Runs WeatherService against a local HTTP server and checks that it fetches current weather and
 * the forecast for the last known location, restores both from storage in a new instance, and
 * keeps failure deadlines. setUp routes both endpoints, binds the key service into the application
 * so requests can carry a key, and grants location permissions. Tests move time with the main
 * looper's clock, which the service's deadlines follow, and wait for callbacks or request counts
 * with awaitMain. A Listener keeps the latest current weather and forecast it was given.
 */
package com.belvonex.controlcenter.openweathermap;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHttp.awaitMain;
import static testsupport.TestHttp.json;
import static testsupport.TestHttp.settle;

// Instrumented, so that the service's deadlines follow Robolectric's clock.
@Config(instrumentedPackages = "com.belvonex.controlcenter.openweathermap.WeatherService")
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHttp http = new TestHttp();

    @Before
    public void setUp() throws Exception {
        // Routes match by path prefix, so any query string after the '?' gets these replies.
        http.routes.put("/data/2.5/weather?", json(WeatherJson.CURRENT));
        http.routes.put("/data/2.5/forecast?", json(WeatherJson.FORECAST));
        // The system's part: the key service that WeatherService binds.
        WeatherApiKeyUpdateService keys = Robolectric.buildService(WeatherApiKeyUpdateService.class).create().get();
        // Registers the key service's binder so that binding to its component from the app returns
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherApiKeyUpdateService.class), keys.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void setLocation() {
        // The passive provider's last fix is what the requests carry, as lat=52.5&lon=13.4.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    /**
     * Sets the location before creating the service, since the fetch starts on creation, then
     * waits until both the current weather and the forecast have reached the listener.
     */
    private WeatherService loadedService(Listener listener) {
        setLocation();
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        service.addListener(listener);
        // Straight after creation nothing is cached, so both getters return null until the fetch
        // completes.
        assertNull(service.getCurrentWeather());
        assertNull(service.getForecastList());
        awaitMain(() -> listener.current != null && listener.forecast != null);
        return service;
    }

    @Test
    public void fetchesWeatherForTheLastLocationAndANewInstanceRestoresIt() throws Exception {
        Listener listener = new Listener();
        loadedService(listener);

        assertEquals("Berlin", listener.current.getCity().getName());
        assertEquals("DE", listener.current.getCity().getCountry());
        assertEquals(TemperatureUnit.Celsius, listener.current.getTemperatureUnits());
        // The debug string tells fetched data apart from restored data.
        assertEquals("From API service.", listener.current.getDebugString());
        assertEquals(TemperatureUnit.Celsius, listener.forecast.getList().get(1).getTemperatureUnits());
        // The two requests may arrive in either order, so their paths are joined and searched
        // together.
        String path = http.server.takeRequest().getPath() + http.server.takeRequest().getPath();
        assertTrue(path, path.contains("lat=52.5&lon=13.4"));
        // The default unit goes out as units=metric, and the key is the one the bound key service
        // supplies.
        assertTrue(path, path.contains("units=metric") && path.contains("APPID=YOUR_OPENWEATHERMAP_API_KEY"));

        // A new instance reads the saved weather back from storage instead of fetching it again.
        WeatherService restarted = Robolectric.buildService(WeatherService.class).create().get();
        CurrentWeather restored = restarted.getCurrentWeather();
        assertEquals("From restore data", restored.getDebugString());
        // The restored 21.5 °C reads 294.65 K (21.5 + 273.15).
        assertEquals(294.65f, restored.getMain().getTemp(TemperatureUnit.Kelvin), 0.01f);
        assertEquals(2, restarted.getForecastList().getList().size());
        // Running pending main-thread work sends nothing, because the restored deadlines have not
        // passed; the two earlier requests are the only ones.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("restored data within its deadline is not fetched again", 2, http.server.getRequestCount());
    }

    @Test
    public void withoutALocationNoRequestGoesOut() {
        // No last known location was set, so the service makes no request and has no data.
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        assertNull(service.getCurrentWeather());
        assertNull(service.getForecastList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, http.server.getRequestCount());
    }

    @Test
    public void aFailureRetriesAfterTwoMinutesAndAnUnauthorizedReplyAfterTen() {
        // The initial load has already made two requests.
        WeatherService service = loadedService(new Listener());

        // An unparsable body counts as a failure, and passing true forces the third request.
        http.routes.put("/data/2.5/weather?", json("not json"));
        service.getCurrentWeather(true);
        awaitMain(() -> http.server.getRequestCount() == 3);
        settle();
        // The retry receives 401. 110 s is short of the two-minute wait, so the count stays at 3;
        // 15 s more makes 125 s, which is past it, and the fourth request goes out.
        http.routes.put("/data/2.5/weather?", new MockResponse().setResponseCode(401));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertEquals(3, http.server.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitMain(() -> http.server.getRequestCount() == 4);
        settle();

        // Five minutes after the 401 it is still inside the ten-minute wait, so a plain get sends
        // nothing; six minutes more reaches 11 and the fifth request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        service.getCurrentWeather();
        settle();
        assertEquals("an unauthorized reply waits its slot's full timeout", 4, http.server.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        service.getCurrentWeather();
        awaitMain(() -> http.server.getRequestCount() == 5);
    }

    /**
     * Keeps the latest current weather and forecast it was given, and ignores list updates.
     */
    private static class Listener implements WeatherService.WeatherUpdateListener {
        CurrentWeather current;
        ForecastList forecast;

        @Override
        public void onCurrentWeatherUpdated(CurrentWeather weather) {
            current = weather;
        }

        @Override
        public void onCurrentWeatherListUpdated(CurrentWeatherList weatherList) {
        }

        @Override
        public void onForecastListUpdated(ForecastList forecastList) {
            forecast = forecastList;
        }
    }
}
