package com.belvonex.controlcenter.openweathermap;

import java.util.Map;

// Enum representing measure units for Temperature values.
public enum  TemperatureUnit {
    /**
     * toString() lowercases the system, so the "units" value becomes "metric" or "imperial".
     */
    Celsius("Metric", "°C"),
    Fahrenheit("Imperial", "°F"),
    // No unit system is sent for Kelvin
    Kelvin(null, "K");

    public final String system;
    private final String symbol;
    // Offset between Celsius and Fahrenheit
    private static final float C_F_DIFF = 32f;
    // Fahrenheit degrees per Celsius/Kelvin degree
    private static final float F_MUL = 9f/5f; // 1.8
    // Offset between Kelvin-based and Fahrenheit scales
    private static final float K_F_DIFF = 459.67f;
    // Offset between Celsius and Kelvin
    private static final float C_K_DIFF = 273.15f;
    /**
     * This array is built once, because values() returns a new copy on every call.
     */
    public static final TemperatureUnit[] values = values();
    private TemperatureUnit(String system, String symbol) {
        this.system = system;
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        if (system == null) {
            return null;
        }
        return system.toLowerCase();
    }

    /**
     *  Presents a temperature system to the user, for picking items only.
     *  @return a fully qualified and verbal name of the temperature system.
     */
    public String printForPicking() {
        // Kelvin has no system name, so a fixed label replaces "system (symbol)".
        if(system == null)
            return "kelvin";
        return system + " (" + symbol + ")";
    }

    /**
     * Converts tpt from this unit to thereUnit and returns it unchanged when both units match. For
     * example, 100 °C gives 212 °F, 32 °F gives 0 °C, 0 K gives -459.67 °F and 273.15 K gives 0
     * °C. Float arithmetic can leave small rounding errors.
     */
    public float convertTo(float tpt, TemperatureUnit thereUnit) {
        if(this == thereUnit) {
            return tpt;
        }

        switch (this) {
            case Kelvin:
                switch(thereUnit) {
                    case Celsius:
                        return tpt - C_K_DIFF;
                    case Fahrenheit:
                        return ((tpt)*F_MUL - (K_F_DIFF));
                }
                break;
            case Celsius:
                switch(thereUnit) {
                    case Kelvin:
                        return tpt + C_K_DIFF;
                    case Fahrenheit:
                        return ((tpt)*F_MUL + (C_F_DIFF));
                }
                break;
            case Fahrenheit:
                switch(thereUnit) {
                    case Celsius:
                        return (tpt - C_F_DIFF)/F_MUL;
                    case Kelvin:
                        return (tpt + K_F_DIFF)/F_MUL;
                }
                break;
        }
        // This is reached only by a unit pair that no case above handles. A null thereUnit already
        // fails in the inner switch.
        throw new IllegalArgumentException("invalid temperature units");
    }

    /**
     * Generate a temperature unit from a generic query map.
     * @param queryMap the query map, implied to have the right unit keys and values.
     * @return a temperature unit not null, which correctly represents the unit
     * @throws IllegalArgumentException if the map does not represent a valid temperature
     * @see OpenWeatherMapRestAdapter#getQueryMap(android.content.Context)
     */
    public static TemperatureUnit fromMap(Map<String, Object> queryMap) {
        // A missing "units" key means Kelvin, matching getQueryMap, which omits units for Kelvin.
        Object units = queryMap.get("units");
        // undefined temperature unit system means using the K system
        if(units == null) {
            return Kelvin;
        }
        // A string such as "metric" is rejected here, because only the enum object is accepted.
        if (!(units instanceof TemperatureUnit))
            throw new IllegalArgumentException("Non temperature object at \"units\" key: " + units);

        return (TemperatureUnit) units;
    }


    /**
     * Interface for data container (or holder) classes referencing Temperature Units.
     */
    public interface UnitsHolder {
        TemperatureUnit getTemperatureUnits();
    }

    /**
     * Interface for data container (or holder) classes referencing Temperature Units
     * that also allow setting them.
     */
    public interface UnitsHolderAndSetter extends UnitsHolder {
        void setTemperatureUnits(TemperatureUnit units);
    }
}
