package com.belvonex.controlcenter.openweathermap.model;

/**
 * One 3-hour entry of the "forecast" reply; DailyForecast folds several of them into a day.
 */
public class Forecast extends WeatherResponse {
}
