package com.belvonex.controlcenter.openweathermap;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.LongForecastList;

import f.b.f_2;
import f.b.t;
import f.b.u;
import f.b_2;

import java.util.Map;

// Public API for Openweathermap web service, fetching data from it.
// Annotated for Retrofit 2 (REST client).
public interface OpenWeatherMapService {


    /**
     * The overloads share a path and differ only in the query key: "id" for a numeric city id, "q"
     * for a name with country code.
     */
    @f_2(a = "weather")
    b_2<CurrentWeather> getWeatherForCity(@t(a = "id") long cityId,
                                          @u Map<String, Object> queryMap);


    @f_2(a = "weather")
    b_2<CurrentWeather> getWeatherForCity(@t(a = "q") String cityNameAndCountryCode,
                                          @u Map<String, Object> queryMap);


    @f_2(a = "weather")
    b_2<CurrentWeather> getWeatherForZipCode(@t(a = "zip") String zipCode,
                                             @u Map<String, Object> queryMap);


    /**
     * Latitude and longitude go as two separate query parameters, "lat" and "lon".
     */
    @f_2(a = "weather")
    b_2<CurrentWeather> getWeatherForLocation(@t(a = "lat") double latitude, @t(a = "lon") double longitude,
                                              @u Map<String, Object> queryMap);


    /**
     * "find" returns a list, even for a single name match.
     */
    @f_2(a = "find")
    b_2<CurrentWeatherList> getWeatherForName(@t(a = "q") String cityName,
                                              @u Map<String, Object> queryMap);


    /**
     * "cnt" is sent as given and sets the number of results asked for.
     */
    @f_2(a = "find")
    b_2<CurrentWeatherList> getWeatherForCircle(@t(a = "lat") double latitude,
                                                @t(a = "lon") double longitude, @t(a = "cnt") int nb_results,
                                                @u Map<String, Object> queryMap);


    /**
     * All ids go in one request under the "id" key.
     */
    @f_2(a = "group")
    b_2<CurrentWeatherList> getWeatherForArray(@t(a = "id") long[] cityIdArray,
                                               @u Map<String, Object> queryMap);


    /**
     * The bounding box is passed through unparsed as a single "bbox" string.
     */
    @f_2(a = "box/city")
    b_2<CurrentWeatherList> getWeatherForRectangleZone(
            @t(a = "bbox") String rectangleCoordinates,
            @u Map<String, Object> queryMap);


    /**
     * Each method also needs a queryMap from getQueryMap or getDebugQueryMap, which supplies APPID
     * and optionally "units".
     */
    @f_2(a = "forecast")
    b_2<ForecastList> getForecastForCity(@t(a = "id") long cityId,
                                         @u Map<String, Object> queryMap);


    @f_2(a = "forecast")
    b_2<ForecastList> getForecastForCity(@t(a = "q") String cityNameAndCountryCode,
                                         @u Map<String, Object> queryMap);



    @f_2(a = "forecast")
    b_2<ForecastList> getForecastForZipCode(@t(a = "zip") String zipCode,
                                            @u Map<String, Object> queryMap);


    @f_2(a = "forecast")
    b_2<ForecastList> getForecastForLocation(@t(a = "lat") double latitude,
                                             @t(a = "lon") double longitude,
                                             @u Map<String, Object> queryMap);



    /**
     * Daily forecasts use "forecast/daily" and return LongForecastList, unlike the "forecast"
     * endpoints above.
     */
    @f_2(a = "forecast/daily")
    b_2<LongForecastList> getLongForecastForCity(@t(a = "id") long cityId,
                                                 @u Map<String, Object> queryMap);


    @f_2(a = "forecast/daily")
    b_2<LongForecastList> getLongForecastForCity(@t(a = "q") String cityNameAndCountryCode,
                                                 @u Map<String, Object> queryMap);



    @f_2(a = "forecast/daily")
    b_2<LongForecastList> getLongForecastForLocation(@t(a = "lat") double latitude,
                                                     @t(a = "lon") double longitude,
                                                     @u Map<String, Object> queryMap);
}
