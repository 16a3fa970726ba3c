/*
 * Adds to the ResponseList of daily entries one package-visible city field, which getCity exposes
 * read-only.
 */
package com.belvonex.controlcenter.openweathermap.model;

/**
 * The "forecast/daily" reply: daily entries and the city they are for.
 */
public class LongForecastList extends ResponseList<LongForecast> {
    LongForecast.CityExt city;

    public LongForecast.CityExt getCity() {
        return city;
    }
}
