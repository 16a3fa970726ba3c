/*
 * Runs the OpenWeatherMap service from OpenWeatherMapRestAdapter against the server held by
 * TestHttp, which answers each registered path with a canned JSON body. Each test makes real
 * Retrofit calls, checks the path the server received, and then checks fields of the parsed model.
 * fetch pairs every call with exactly one takeRequest, which keeps calls and recorded requests in
 * step.
 */
package com.belvonex.controlcenter.openweathermap;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.LongForecast;
import com.belvonex.controlcenter.openweathermap.model.LongForecastList;
import com.belvonex.controlcenter.openweathermap.model.WeatherIcon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import retrofit2.Call;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static testsupport.TestHttp.json;

// Each public call of the client, parsed into its model by the registered deserializers.
@RunWith(RobolectricTestRunner.class)
public class OpenWeatherMapClientTest {
    /**
     * The query map comes from the Robolectric application and is passed into every call.
     */
    private final OpenWeatherMapService api = OpenWeatherMapRestAdapter.getService();
    private final Map<String, Object> query = OpenWeatherMapRestAdapter.getQueryMap(RuntimeEnvironment.getApplication());
    @Rule
    public final TestHttp http = new TestHttp();

    @Before
    public void setUp() throws Exception {
        // One FIND fixture answers the find, group and box/city routes alike.
        http.routes.put("/data/2.5/weather?", json(WeatherJson.CURRENT));
        http.routes.put("/data/2.5/find?", json(WeatherJson.FIND));
        http.routes.put("/data/2.5/group?", json(WeatherJson.FIND));
        http.routes.put("/data/2.5/box/city?", json(WeatherJson.FIND));
        http.routes.put("/data/2.5/forecast?", json(WeatherJson.FORECAST));
        http.routes.put("/data/2.5/forecast/daily?", json(WeatherJson.DAILY));
    }

    /**
     * Runs the call synchronously, takes the one request it produced, and compares the path up to
     * "&APPID=" with the expected query. A path without "&APPID=" makes indexOf return -1, so
     * substring throws and the test fails.
     */
    private <T> T fetch(Call<T> call, String expectedQuery) throws Exception {
        T body = call.execute().body();
        String path = http.server.takeRequest().getPath();
        // The full path is the assertion message, so a mismatch also shows the parameters that
        // follow.
        assertEquals(path, expectedQuery, path.substring(0, path.indexOf("&APPID=")));
        return body;
    }

    @Test
    public void currentWeatherCallsGiveTheCityTheReplyNames() throws Exception {
        // Only the path of this first call is checked; the body checks use the second call.
        fetch(api.getWeatherForCity(2950159L, query), "/data/2.5/weather?id=2950159");
        CurrentWeather weather = fetch(api.getWeatherForLocation(52.5, 13.4, query), "/data/2.5/weather?lat=52.5&lon=13.4");
        assertEquals(2950159L, weather.getCity().getId());
        assertEquals("country moves out of sys into city", "DE", weather.getCity().getCountry());
        assertEquals(52.5f, weather.getCity().getCoord().getLat(), 0f);
    }

    @Test
    public void listCallsGiveEveryCity() throws Exception {
        fetch(api.getWeatherForName("Berlin", query), "/data/2.5/find?q=Berlin");
        fetch(api.getWeatherForCircle(52.5, 13.4, 2, query), "/data/2.5/find?lat=52.5&lon=13.4&cnt=2");
        // The commas in the bbox and id lists go out encoded as %2C, as the expected paths show.
        fetch(api.getWeatherForRectangleZone("12,32,15,37,10", query), "/data/2.5/box/city?bbox=12%2C32%2C15%2C37%2C10");
        CurrentWeatherList list = fetch(api.getWeatherForArray("2950159,2852458", query),
                "/data/2.5/group?id=2950159%2C2852458");
        // Index 1 reads the second city, which shows that entries past the first are parsed too.
        assertEquals("Potsdam", list.getList().get(1).getCity().getName());
    }

    @Test
    public void forecastCallsGiveTheirEntries() throws Exception {
        ForecastList forecast = fetch(api.getForecastForLocation(52.5, 13.4, query), "/data/2.5/forecast?lat=52.5&lon=13.4");
        assertEquals(1.5f, forecast.getList().get(0).getRain().getLast3hVolume(), 0f);
        assertEquals(WeatherIcon.nightSnow, forecast.getList().get(1).getWeather()[0].getIcon());

        LongForecastList daily = fetch(api.getLongForecastForLocation(52.5, 13.4, query), "/data/2.5/forecast/daily?lat=52.5&lon=13.4");
        LongForecast.CityExt city = daily.getCity();
        assertEquals("geoname_id stands in for id", 2950159L, city.getId());
        assertEquals("lat and lon become coord", 13.4f, city.getCoord().getLon(), 0f);
        // Only the first day is checked; its temperatures, pressure, wind, clouds and rain must
        // all come from the daily reply.
        LongForecast day = daily.getList().get(0);
        assertEquals(15f, day.getMain().getTemp_min(), 0f);
        assertEquals(24f, day.getMain().getTemp_max(), 0f);
        assertEquals(1010f, day.getMain().getPressure(), 0f);
        assertEquals(4.2f, day.getWind().getSpeed(), 0f);
        assertEquals(75f, day.getClouds().getAll(), 0f);
        assertEquals(3.5f, day.getRain().getLast3hVolume(), 0f);
    }

    @Test
    public void theDebugServiceSendsTheDebugKeyWithoutUnits() throws Exception {
        // getDebugQueryMap is given null instead of a context, and the call still completes.
        OpenWeatherMapRestAdapter.getDebugService()
                .getWeatherForCity(2950159L, OpenWeatherMapRestAdapter.getDebugQueryMap(null)).execute();
        // Here the whole path is compared, APPID included, with no units parameter anywhere in it.
        assertEquals("/debug/weather?id=2950159&APPID=DEBUG_API_KEY_PLACEHOLDER", http.server.takeRequest().getPath());
    }
}
