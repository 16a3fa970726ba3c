/*
 * Declares the Retrofit 2 interface for the weather web service;
 * OpenWeatherMapRestAdapter.createInstance turns it into a working client bound to a base URL.
 * Each method maps to a GET on a relative path (weather, find, group, box/city, forecast,
 * forecast/daily), and its own arguments become named query parameters. The trailing query map is
 * appended to the same request and is where shared values such as units and the APPID key go, as
 * built by getQueryMap or getDebugQueryMap. Each method returns a Call that the caller executes or
 * enqueues, and the adapter's Gson converter parses the body into the declared model type.
 */
package com.belvonex.controlcenter.openweathermap;

import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.ForecastList;
import com.belvonex.controlcenter.openweathermap.model.LongForecastList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.Map;

// Public API for Openweathermap web service, fetching data from it.
// Annotated for Retrofit 2 (REST client).
public interface OpenWeatherMapService {


    /**
     * Looks up current weather by numeric city id, sent as the "id" parameter.
     */
    @GET("weather")
    Call<CurrentWeather> getWeatherForCity(@Query("id") long cityId,
                                          @QueryMap Map<String, Object> queryMap);


    /**
     * This overload shares the name and path with the id version; Java picks it because the first
     * argument is a String, which is sent as "q".
     */
    @GET("weather")
    Call<CurrentWeather> getWeatherForCity(@Query("q") String cityNameAndCountryCode,
                                          @QueryMap Map<String, Object> queryMap);


    @GET("weather")
    Call<CurrentWeather> getWeatherForZipCode(@Query("zip") String zipCode,
                                             @QueryMap Map<String, Object> queryMap);


    /**
     * Coordinates are sent as separate "lat" and "lon" parameters.
     */
    @GET("weather")
    Call<CurrentWeather> getWeatherForLocation(@Query("lat") double latitude, @Query("lon") double longitude,
                                              @QueryMap Map<String, Object> queryMap);


    /**
     * The "find" path returns a list, so a name can match several cities.
     */
    @GET("find")
    Call<CurrentWeatherList> getWeatherForName(@Query("q") String cityName,
                                              @QueryMap Map<String, Object> queryMap);


    /**
     * nb_results is sent as the "cnt" parameter alongside the centre point.
     */
    @GET("find")
    Call<CurrentWeatherList> getWeatherForCircle(@Query("lat") double latitude,
                                                @Query("lon") double longitude, @Query("cnt") int nb_results,
                                                @QueryMap Map<String, Object> queryMap);


    /**
     * All ids go in one request as one comma-separated "id" value.
     */
    @GET("group")
    Call<CurrentWeatherList> getWeatherForArray(@Query("id") String cityIds,
                                               @QueryMap Map<String, Object> queryMap);


    /**
     * The bounding box string is passed through unchanged as "bbox", so the caller must format it.
     */
    @GET("box/city")
    Call<CurrentWeatherList> getWeatherForRectangleZone(
            @Query("bbox") String rectangleCoordinates,
            @QueryMap Map<String, Object> queryMap);


    /**
     * Forecast requests mirror the current-weather lookups but are parsed as a ForecastList.
     */
    @GET("forecast")
    Call<ForecastList> getForecastForCity(@Query("id") long cityId,
                                         @QueryMap Map<String, Object> queryMap);


    @GET("forecast")
    Call<ForecastList> getForecastForCity(@Query("q") String cityNameAndCountryCode,
                                         @QueryMap Map<String, Object> queryMap);



    @GET("forecast")
    Call<ForecastList> getForecastForZipCode(@Query("zip") String zipCode,
                                            @QueryMap Map<String, Object> queryMap);


    @GET("forecast")
    Call<ForecastList> getForecastForLocation(@Query("lat") double latitude,
                                             @Query("lon") double longitude,
                                             @QueryMap Map<String, Object> queryMap);



    /**
     * Daily forecasts use a separate path and are parsed as a LongForecastList.
     */
    @GET("forecast/daily")
    Call<LongForecastList> getLongForecastForCity(@Query("id") long cityId,
                                                 @QueryMap Map<String, Object> queryMap);


    @GET("forecast/daily")
    Call<LongForecastList> getLongForecastForCity(@Query("q") String cityNameAndCountryCode,
                                                 @QueryMap Map<String, Object> queryMap);



    @GET("forecast/daily")
    Call<LongForecastList> getLongForecastForLocation(@Query("lat") double latitude,
                                                     @Query("lon") double longitude,
                                                     @QueryMap Map<String, Object> queryMap);
}
