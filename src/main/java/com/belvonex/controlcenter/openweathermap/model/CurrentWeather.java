package com.belvonex.controlcenter.openweathermap.model;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.google.a.r;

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

    /**
     * Gathers country from sys, and name, id and coord from the root, into one city object read as
     * City.
     */
    public static class Deserializer implements k<CurrentWeather> {

        @Override
        public CurrentWeather deserialize(l json, Type typeOfT, j context) throws p {
            CurrentWeather weather = new CurrentWeather();

            o root = json.l();
            weather.dt = JsonUtil.getLongOrZero(root, "dt");
            weather.main = context.a(root.b("main"), Main.class);
            weather.weather = context.a(root.b("weather"), Weather[].class);
            weather.wind = context.a(root.b("wind"), Wind.class);
            weather.clouds = context.a(root.b("clouds"), Clouds.class);
            weather.rain = context.a(root.b("rain"), Volume.class);
            weather.snow = context.a(root.b("snow"), Volume.class);
            weather.base = JsonUtil.getStringOrNull(root, "base");
            r cod = root.c("cod");
            if (cod != null) weather.cod = cod.f();

            // Reuses an existing city object, for example one built by PreParser, so fields are
            // merged into it rather than replacing it.
            o city = JsonUtil.getOrCreate(root, "city");
            o sys = root.d("sys");
            // country is moved out before sys is read, so System never holds it.
            if (sys != null) JsonUtil.moveChild(sys, city, "country");
            weather.sys = context.a(sys, System.class);
            // Moved fields are removed from root and exist only under city.
            JsonUtil.moveChildren(root, city, "name", "id", "coord");
            weather.city = context.a(city, City.class);
            return weather;
        }
    }

    /**
     * Raw-tree form of the same reshaping. It always replaces any existing city with a new object.
     */
    public static class PreParser implements JsonPreParser.PreParser {
        @Override
        public l preParse(l json) {
            o root = json.l();
            o city = new o();
            JsonUtil.moveChild(root.d("sys"), city, "country");
            JsonUtil.moveChildren(root, city, "name", "id", "coord");
            root.a("city", city);
            return json;
        }
    }

}
