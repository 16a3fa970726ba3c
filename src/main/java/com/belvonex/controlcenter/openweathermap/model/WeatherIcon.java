package com.belvonex.controlcenter.openweathermap.model;

import android.graphics.Color;

import com.google.a.a.c_2;
import com.belvonex.controlcenter.a_2;

/**
 * Codes ending in d are day icons and codes ending in n are night icons. Several codes share a
 * drawable, e.g. 03d and 04d both use ic_w_cloud.
 */
public enum WeatherIcon {
    @c_2(a = "01d")
    dayClearSky(a_2.d_2.ic_w_sun),
    @c_2(a = "02d")
    dayFewClouds(a_2.d_2.ic_w_few_clouds),
    @c_2(a = "03d")
    dayScatteredClouds(a_2.d_2.ic_w_cloud),
    @c_2(a = "04d")
    dayBrokenClouds(a_2.d_2.ic_w_cloud),
    @c_2(a = "09d")
    dayShowerRain(a_2.d_2.ic_w_light_rain),
    @c_2(a = "10d")
    dayRain(a_2.d_2.ic_w_rain),
    @c_2(a = "11d")
    dayThunderstorm(a_2.d_2.ic_w_thunderstorm),
    @c_2(a = "13d")
    daySnow(a_2.d_2.ic_w_snow),
    @c_2(a = "50d")
    dayMist(a_2.d_2.ic_w_mist),
    @c_2(a = "01n")
    nightClearSky(a_2.d_2.ic_w_n_clear),
    @c_2(a = "02n")
    nightFewClouds(a_2.d_2.ic_w_n_few_clouds),
    @c_2(a = "03n")
    nightScatteredClouds(a_2.d_2.ic_w_n_clouds),
    @c_2(a = "04n")
    nightBrokenClouds(a_2.d_2.ic_w_n_clouds),
    @c_2(a = "09n")
    nightShowerRain(a_2.d_2.ic_w_n_light_rain),
    @c_2(a = "10n")
    nightRain(a_2.d_2.ic_w_n_rain),
    @c_2(a = "11n")
    nightThunderstorm(a_2.d_2.ic_w_thunderstorm),
    @c_2(a = "13n")
    nightSnow(a_2.d_2.ic_w_snow),
    @c_2(a = "50n")
    nightMist(a_2.d_2.ic_w_mist);

    private final int drawable;

    WeatherIcon(int drawable) {
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * Red rises from 15 to 30 degrees, blue falls from 0 to 15, and green follows precipitation up
     * to 10. For example, 22.5 degrees with precipitation 5 gives rgb(127, 127, 0).
     */
    public static int getTestTint(float temperature, float precipitation) {
        int[] rgb = new int[] {0,0,0};

        // From 15 upward blue stays 0, so exactly 15 with no precipitation gives black.
        if(temperature > 30f) rgb[0] = 255;
        else if(temperature >= 15f) rgb[0] = (int)(255f * (temperature - 15f) / 15f);
        else if(temperature > 0f) rgb[2] = 255 - (int)(255f * temperature / 15f);
        else rgb[2] = 255;

        if(precipitation >= 10f) rgb[1] = 255;
        else if(precipitation > 0f) rgb[1] = (int)(255f * precipitation / 10f);

        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }
}
