/*
 * Checks the weather model without the network: temperature conversions and how the unit is read
 * from a query map, folding forecast entries into one day, icon codes and temperature tints, and
 * the pre-parsers that reshape the JSON tree before Gson binds it. The last test writes to the
 * default shared preferences to check that invalidating the cache clears both the stored weather
 * and its per-call deadlines.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.DailyForecast;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.JsonPreParser;
import com.belvonex.controlcenter.openweathermap.model.LongForecast;
import com.belvonex.controlcenter.openweathermap.model.WeatherIcon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WeatherModelTest {

    @Test
    public void temperatureUnitsConvertAndComeFromTheQueryMap() {
        // 100 × 9/5 + 32 = 212.
        assertEquals(212f, TemperatureUnit.Celsius.convertTo(100f, TemperatureUnit.Fahrenheit), 0.001f);
        assertEquals(0f, TemperatureUnit.Fahrenheit.convertTo(32f, TemperatureUnit.Celsius), 0.001f);
        // 0 K is -273.15 °C, and -273.15 × 9/5 + 32 = -459.67 °F.
        assertEquals(-459.67f, TemperatureUnit.Kelvin.convertTo(0f, TemperatureUnit.Fahrenheit), 0.001f);
        assertEquals(0f, TemperatureUnit.Kelvin.convertTo(273.15f, TemperatureUnit.Celsius), 0.001f);
        assertEquals(273.15f, TemperatureUnit.Fahrenheit.convertTo(32f, TemperatureUnit.Kelvin), 0.01f);
        // 26.85 + 273.15 = 300.
        assertEquals(300f, TemperatureUnit.Celsius.convertTo(26.85f, TemperatureUnit.Kelvin), 0.001f);
        assertEquals(5f, TemperatureUnit.Kelvin.convertTo(5f, TemperatureUnit.Kelvin), 0f);

        assertEquals("Metric (°C)", TemperatureUnit.Celsius.printForPicking());
        assertEquals("kelvin", TemperatureUnit.Kelvin.printForPicking());
        // toString and the picker label differ: toString is null for Kelvin and "imperial" for
        // Fahrenheit, while the label is the text shown in the picker.
        assertNull(TemperatureUnit.Kelvin.toString());
        assertEquals("imperial", TemperatureUnit.Fahrenheit.toString());

        // With no units entry the unit falls back to Kelvin.
        assertEquals(TemperatureUnit.Kelvin, TemperatureUnit.fromMap(Collections.<String, Object>emptyMap()));
        Map<String, Object> query = new HashMap<>();
        query.put("units", TemperatureUnit.Fahrenheit);
        assertEquals(TemperatureUnit.Fahrenheit, TemperatureUnit.fromMap(query));
        // Only TemperatureUnit values are accepted under units; the plain string "metric" throws
        // IllegalArgumentException.
        query.put("units", "metric");
        try {
            TemperatureUnit.fromMap(query);
            fail("a units value that is not a TemperatureUnit is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aDailyForecastFoldsItsEntries() {
        // The single quotes are replaced first, and the adapter's own GSON parses the result so
        // the same type adapters as in production apply.
        ForecastList forecast = OpenWeatherMapRestAdapter.GSON.fromJson(WeatherJson.FORECAST.replace('\'', '"'), ForecastList.class);
        // Marks the parsed values as Celsius, so 14 reads back unchanged as 14 °C.
        forecast.setTemperatureUnits(TemperatureUnit.Celsius);
        DailyForecast day = new DailyForecast();
        day.addForecast(forecast.getList().get(0));
        // "Rain" comes from main and "light" from the description "light rain".
        assertEquals("Rain - light", day.getDescription());
        day.addForecast(forecast.getList().get(1));
        assertEquals(14f, day.getTempMin(TemperatureUnit.Celsius), 0f);
        // 293.15 K is 20 °C, the first entry's temp and not its temp_max of 21, so the day's
        // maximum follows temp.
        assertEquals(293.15f, day.getTempMax(TemperatureUnit.Kelvin), 0.01f);
        assertEquals(1.5f, day.getRainMax(), 0f);
        assertEquals(3f, day.getSnowMax(), 0f);
        // Adding the snow entry leaves the rain description in place.
        assertEquals("rain hides snow", "Rain - light", day.getDescription());
        // dt is in seconds, so 1500000000 × 1000 gives the milliseconds.
        assertEquals(1500000000000L, day.getDtMs());

        DailyForecast snowy = new DailyForecast();
        snowy.addForecast(forecast.getList().get(1));
        // On a day with only snow the description is "Snow" with no qualifier, because that
        // entry's description is just "snow".
        assertEquals("Snow", snowy.getDescription());
    }

    @Test
    public void weatherIconsMapCodesToDrawablesAndTintsFollowTemperature() {
        // Icon codes are read from JSON strings, and "10n" maps to nightRain.
        assertEquals(WeatherIcon.nightRain, OpenWeatherMapRestAdapter.GSON.fromJson("\"10n\"", WeatherIcon.class));
        assertEquals(Color.rgb(127, 127, 0), WeatherIcon.getTestTint(22.5f, 5f));
        assertEquals(Color.rgb(255, 255, 0), WeatherIcon.getTestTint(31f, 10f));
        assertEquals(Color.rgb(0, 0, 255), WeatherIcon.getTestTint(-3f, 0f));
        // With the second argument 0, the asserts place black at 15, blue 153 at 6 (9/15 of 255)
        // and full blue at -3.
        assertEquals(Color.rgb(0, 0, 0), WeatherIcon.getTestTint(15f, 0f));
        assertEquals(Color.rgb(0, 0, 153), WeatherIcon.getTestTint(6f, 0f));
    }

    @Test
    public void preParsersReshapeTheTreeBeforeGsonReadsIt() {
        // The factory runs each registered pre-parser on the JSON tree of its class before Gson
        // binds it to fields.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new JsonPreParser()
                .addPreParser(CurrentWeather.class, new CurrentWeather.PreParser())
                .addPreParser(LongForecast.CityExt.class, new LongForecast.CityExt.PreParser())).create();

        CurrentWeather weather = gson.fromJson(WeatherJson.CURRENT.replace('\'', '"'), CurrentWeather.class);
        assertEquals("Berlin", weather.getCity().getName());
        // In the reply the country is under sys, so finding it on getCity shows the tree was
        // reshaped first.
        assertEquals("DE", weather.getCity().getCountry());
        assertEquals(13.4f, weather.getCity().getCoord().getLon(), 0f);

        // geoname_id, lat and lon sit flat in the JSON but come back as id and coord.
        LongForecast.CityExt city = gson.fromJson(
                "{\"geoname_id\":7,\"name\":\"X\",\"lat\":1.5,\"lon\":2.5,\"population\":9}", LongForecast.CityExt.class);
        assertEquals(7L, city.getId());
        assertEquals(1.5f, city.getCoord().getLat(), 0f);
        assertEquals(9L, city.getPopulation());
    }

    @Test
    public void invalidateCacheDropsStoredWeatherAndItsDeadlines() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty object "{}" is enough for restore to return a value, and key suffix 1 stands in
        // for one call's deadline entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(WeatherUtils.PREF_WEATHER_SERIALIZED, "{}")
                .putLong(WeatherUtils.PREF_WEATHER_CALL_TIMESTAMPS + 1, 5L).apply();
        assertTrue(WeatherUtils.restoreCurrentWeather(app) != null);
        // Removes the serialized weather and the deadline key together.
        WeatherUtils.invalidateCache(app);
        assertNull(WeatherUtils.restoreCurrentWeather(app));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(WeatherUtils.PREF_WEATHER_CALL_TIMESTAMPS + 1));
    }
}
