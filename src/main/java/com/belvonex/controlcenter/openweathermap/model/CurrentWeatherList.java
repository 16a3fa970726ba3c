package com.belvonex.controlcenter.openweathermap.model;

/**
 * The "find", "group" and "box/city" replies: current weather of several cities.
 */
public class CurrentWeatherList extends ResponseList<CurrentWeather> {
}
