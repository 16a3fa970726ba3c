/*
 * Models one day of the daily forecast, whose JSON is shaped differently from the other responses.
 * Temperatures come as a temp object with min, max, day, night, eve and morn, while wind, clouds,
 * rain and snow are flat values. The deserializer reshapes these into the shared WeatherResponse
 * fields, with Temperatures as main. CityExt reads a city that may use geoname_id and top-level
 * lat and lon. It offers a deserializer and a pre-parser that reshapes the tree the same way.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class LongForecast extends WeatherResponse {

    @Override
    public Temperatures getMain() {
        // The cast holds for objects built by the deserializer below, which always stores a
        // Temperatures in main.
        return (Temperatures) main;
    }

    @Override
    public long getDt() {
        return super.getDt();
    }

    public static class Temperatures extends WeatherResponse.Main {
        float day;
        float night;
        float eve;
        float morn;

        public float getDay() {
            return day;
        }

        public float getNight() {
            return night;
        }

        public float getEve() {
            return eve;
        }

        public float getMorn() {
            return morn;
        }
    }

    public static class Deserializer implements JsonDeserializer<LongForecast> {

        // the 'temp' object holds the temperatures; pressure and humidity are moved into it
        // so that it can be read as Temperatures
        @Override
        public LongForecast deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            LongForecast forecast = new LongForecast();

            JsonObject root = json.getAsJsonObject();
            // dt and temp are required here, unlike in CurrentWeather: if either is missing, a
            // NullPointerException is thrown.
            forecast.dt = root.get("dt").getAsLong();
            JsonObject temp = root.getAsJsonObject("temp");
            // rename min and max attributes so they are compatible with WeatherResponse.Main
            JsonUtil.renameChild(temp, "min", "temp_min");
            JsonUtil.renameChild(temp, "max", "temp_max");

            JsonUtil.moveChildren(root, temp, "pressure", "humidity");

            forecast.main = context.deserialize(temp, Temperatures.class);

            JsonObject wind = new JsonObject();
            // wind stays null unless speed or deg was present.
            if (JsonUtil.moveChildren(root, wind, "speed", "deg")) {
                forecast.wind = context.deserialize(wind, WeatherResponse.Wind.class);
            }

            // clouds is read only when it is a plain value.
            JsonPrimitive clouds = root.getAsJsonPrimitive("clouds");
            if (clouds != null) {
                // convert 'clouds : 90'
                // to 'clouds : {'all' : 90}'
                JsonObject cloudElement = new JsonObject();
                cloudElement.add("all", clouds);
                forecast.clouds = context.deserialize(cloudElement, Clouds.class);
            }

            forecast.weather = context.deserialize(root.get("weather"), Weather[].class);
            JsonElement rain = root.get("rain");
            if (rain != null) {
                // rain and snow are single numbers here, so each is wrapped directly in a Volume.
                forecast.rain = new Volume(rain.getAsFloat());
            }
            JsonElement snow = root.get("snow");
            if (snow != null) {
                forecast.snow = new Volume(snow.getAsFloat());
            }

            return forecast;
        }
    }

    /**
     * City plus the extra iso2, type and population fields, which are read only when present.
     */
    public static class CityExt extends City {
        String iso2;
        String type;
        long population;

        public String getIso2() {
            return iso2;
        }

        public String getType() {
            return type;
        }

        public long getPopulation() {
            return population;
        }

        public static class Deserializer implements JsonDeserializer<CityExt> {
            @Override
            public CityExt deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                CityExt city = new CityExt();
                JsonObject root = json.getAsJsonObject();
                city.id = JsonUtil.getLongOrZero(root, "id");
                // geoname_id is tried only when id is missing or 0. For example, {"geoname_id":
                // 42} gives id 42.
                if (city.id == 0) city.id = JsonUtil.getLongOrZero(root, "geoname_id");
                JsonObject coordElement = root.getAsJsonObject("coord");
                if (coordElement != null) {
                    city.coord = context.deserialize(coordElement, Coordinates.class);
                } else {
                    // no coordinates object: build one from the top-level lat and lon
                    coordElement = new JsonObject();
                    // With neither lat nor lon present, coord stays null.
                    if (JsonUtil.moveChildren(root, coordElement, "lat", "lon")) {
                        city.coord = context.deserialize(coordElement, Coordinates.class);
                    }
                }
                city.name = JsonUtil.getStringOrNull(root, "name");
                city.country = JsonUtil.getStringOrNull(root, "country");

                city.iso2 = JsonUtil.getStringOrNull(root, "iso2");
                city.type = JsonUtil.getStringOrNull(root, "type");
                city.population = JsonUtil.getLongOrZero(root, "population");
                return city;
            }
        }

        /**
         * Tree form of the same rules: geoname_id is renamed to id, and lat and lon move into
         * coord, which is created if needed; with neither, coord stays as it is.
         */
        public static class PreParser implements JsonPreParser.PreParser {
            @Override
            public JsonElement preParse(JsonElement json) {
                JsonObject root = json.getAsJsonObject();
                // When both names are present, geoname_id replaces id here, whereas the
                // deserializer keeps id.
                JsonUtil.renameChild(root, "geoname_id", "id");
                // The check avoids adding an empty coord when neither value is present.
                if (root.has("lat") || root.has("lon")) {
                    JsonObject coordElement = JsonUtil.getOrCreate(root, "coord");
                    // Top-level lat and lon overwrite any with the same name already inside coord.
                    JsonUtil.moveChildren(root, coordElement, "lat", "lon");
                }
                return json;
            }
        }
    }


}
