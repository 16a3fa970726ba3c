/*
 * Models the current-weather response and offers two ways to read it. The deserializer fills the
 * object field by field. The pre-parser instead rewrites the JSON tree before Gson's default
 * reading. Both gather the top-level name, id and coord, plus country from sys, into one city
 * object so they can be read as a City.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class CurrentWeather extends WeatherResponse {

    String base;
    int cod;
    System sys;
    City city;

    public String getBase() {
        return base;
    }

    public int getCod() {
        return cod;
    }

    public System getSys() {
        return sys;
    }

    public City getCity() {
        return city;
    }

    @Override
    public long getDt() {
        return super.getDt();
    }

    public static class Deserializer implements JsonDeserializer<CurrentWeather> {

        @Override
        public CurrentWeather deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            CurrentWeather weather = new CurrentWeather();

            JsonObject root = json.getAsJsonObject();
            // A missing dt leaves 0, and missing main, wind, clouds, rain or snow members stay
            // null.
            weather.dt = JsonUtil.getLongOrZero(root, "dt");
            weather.main = context.deserialize(root.get("main"), Main.class);
            weather.weather = context.deserialize(root.get("weather"), Weather[].class);
            weather.wind = context.deserialize(root.get("wind"), Wind.class);
            weather.clouds = context.deserialize(root.get("clouds"), Clouds.class);
            weather.rain = context.deserialize(root.get("rain"), Volume.class);
            weather.snow = context.deserialize(root.get("snow"), Volume.class);
            weather.base = JsonUtil.getStringOrNull(root, "base");
            JsonPrimitive cod = root.getAsJsonPrimitive("cod");
            // cod is read only when it is present; otherwise it stays 0.
            if (cod != null) weather.cod = cod.getAsInt();

            // An existing city object is reused, so values already in it are kept unless a moved
            // member has the same name.
            JsonObject city = JsonUtil.getOrCreate(root, "city");
            JsonObject sys = root.getAsJsonObject("sys");
            // country is moved out of sys before sys is read, so only City sees it.
            if (sys != null) JsonUtil.moveChild(sys, city, "country");
            weather.sys = context.deserialize(sys, System.class);
            JsonUtil.moveChildren(root, city, "name", "id", "coord");
            weather.city = context.deserialize(city, City.class);
            return weather;
        }
    }

    public static class PreParser implements JsonPreParser.PreParser {
        @Override
        public JsonElement preParse(JsonElement json) {
            JsonObject root = json.getAsJsonObject();
            JsonObject city = new JsonObject();
            JsonUtil.moveChild(root.getAsJsonObject("sys"), city, "country");
            JsonUtil.moveChildren(root, city, "name", "id", "coord");
            // add replaces any city member the response already had.
            root.add("city", city);
            return json;
        }
    }

}
