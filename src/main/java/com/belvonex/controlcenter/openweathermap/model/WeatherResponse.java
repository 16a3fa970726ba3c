/*
 * Holds one weather reading whose fields Gson fills from JSON by name, with the "3h" volume key
 * mapped by annotation. Temperature units are not part of that JSON mapping: a caller sets them
 * through setTemperatureUnits, which stores them on the nested Main. Main's converting getters
 * then read them from there. So main must be present, and its units set, before any unit-aware
 * call. The debug string rides along on the instance, but Gson skips it because the field is
 * transient.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.google.gson.annotations.SerializedName;
import com.belvonex.controlcenter.openweathermap.TemperatureUnit;

public abstract class WeatherResponse implements TemperatureUnit.UnitsHolderAndSetter, IDebugStringHost {

    Weather[] weather;

    Main main;

    Wind wind;

    Clouds clouds;

    Volume rain;
    Volume snow;

    /**
     * Seconds since the epoch, as getDtMs shows by scaling it by 1000.
     */
    long dt;

    /**
     * Transient, so Gson neither reads nor writes it; it is only filled through setDebugString
     * after parsing.
     */
    private transient String debugString;

    public Weather[] getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    public Clouds getClouds() {
        return clouds;
    }

    public Volume getRain() {
        return rain;
    }

    public Volume getSnow() {
        return snow;
    }

    public long getDt() {
        return dt;
    }

    public long getDtMs() {
        // The multiply is done in long arithmetic, so a seconds value such as 1,700,000,000
        // becomes 1,700,000,000,000 without int overflow.
        return getDt() * 1000L;
    }

    @Override
    public TemperatureUnit getTemperatureUnits() {
        // Delegates to Main, so this throws NullPointerException if the response had no main
        // object.
        return main.temperatureUnits;
    }

    @Override
    public void setTemperatureUnits(TemperatureUnit temperatureUnits) {
        // Units are kept on Main rather than here so that Main's converting getters can use them
        // without a reference back to this object.
        this.main.temperatureUnits = temperatureUnits;
    }

    @Override
    public void setDebugString(String debugString) {
        this.debugString = debugString;
    }

    @Override
    public String getDebugString() {
        return debugString;
    }

    public static class Weather {
        long id;

        String main;

        String description;

        WeatherIcon icon;

        public long getId() {
            return id;
        }

        public String getMain() {
            return main;
        }

        public String getDescription() {
            return description;
        }

        public WeatherIcon getIcon() {
            return icon;
        }
    }

    public static class Main implements TemperatureUnit.UnitsHolder {
        TemperatureUnit temperatureUnits;

        /**
         * Boxed so a missing JSON value stays null; getTemp unboxes it and would throw
         * NullPointerException on that null, and temp_min, temp_max, sea_level and grnd_level
         * behave the same way.
         */
        Float temp;

        float humidity;
        float pressure;

        Float temp_min;
        Float temp_max;

        Float sea_level;
        Float grnd_level;

        public float getTemp() {
            return temp;
        }

        public float getTemp(TemperatureUnit desiredTemperatureUnits) {
            // Converts from the stored units to the requested ones, so temperatureUnits must
            // already be set through the outer setTemperatureUnits, otherwise this dereferences
            // null.
            return temperatureUnits.convertTo(temp, desiredTemperatureUnits);
        }

        public float getPressure() {
            return pressure;
        }

        public float getHumidity() {
            return humidity;
        }

        public float getTemp_min() {
            return temp_min;
        }

        public float getTemp_min(TemperatureUnit desiredTemperatureUnits) {
            return temperatureUnits.convertTo(temp_min, desiredTemperatureUnits);
        }

        public float getTemp_max() {
            return temp_max;
        }

        public float getTemp_max(TemperatureUnit desiredTemperatureUnits) {
            return temperatureUnits.convertTo(temp_max, desiredTemperatureUnits);
        }

        public float getSea_level() {
            return sea_level;
        }

        public float getGrnd_level() {
            return grnd_level;
        }

        @Override
        public TemperatureUnit getTemperatureUnits() {
            return temperatureUnits;
        }
    }

    public static class Wind {
        float speed;
        float deg;

        public float getSpeed() {
            return speed;
        }

        public float getDeg() {
            return deg;
        }
    }

    public static class Clouds {
        float all;

        public float getAll() {
            return all;
        }
    }

    public static class Volume {
        /**
         * "3h" cannot be a Java identifier, so the annotation maps that JSON key onto this field.
         */
        @SerializedName("3h") float last3hVolume;

        public Volume(float last3hVolume) {
            this.last3hVolume = last3hVolume;
        }

        public float getLast3hVolume() {
            return last3hVolume;
        }
    }

    public static class System {
        int type;

        long id;
        String message;

        long sunrise;
        long sunset;

        public int getType() {
            return type;
        }

        public long getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }

        public long getSunrise() {
            return sunrise;
        }

        public long getSunset() {
            return sunset;
        }
    }


    public static class City {
        long id;
        String name;

        Coordinates coord;

        String country;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Coordinates getCoord() {
            return coord;
        }

        public String getCountry() {
            return country;
        }
    }

    public static class Coordinates {
        float lat;
        float lon;

        public float getLon() {
            return lon;
        }

        public float getLat() {
            return lat;
        }
    }
}
