package com.belvonex.controlcenter.openweathermap.model;

/**
 * The "forecast" reply: 3-hour entries.
 */
public class ForecastList extends ResponseList<Forecast> {
}
