/*
 * Maps the weather icon codes found in the JSON to drawable resources. @SerializedName lets Gson
 * turn a code directly into a constant. Several codes share one drawable, such as scattered and
 * broken clouds. getTestTint builds a colour from a temperature and a precipitation amount.
 */
package com.belvonex.controlcenter.openweathermap.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.belvonex.controlcenter.R;

public enum WeatherIcon {
    @SerializedName("01d")
    dayClearSky(R.drawable.ic_w_sun),
    @SerializedName("02d")
    dayFewClouds(R.drawable.ic_w_few_clouds),
    @SerializedName("03d")
    dayScatteredClouds(R.drawable.ic_w_cloud),
    @SerializedName("04d")
    dayBrokenClouds(R.drawable.ic_w_cloud),
    @SerializedName("09d")
    dayShowerRain(R.drawable.ic_w_light_rain),
    @SerializedName("10d")
    dayRain(R.drawable.ic_w_rain),
    @SerializedName("11d")
    dayThunderstorm(R.drawable.ic_w_thunderstorm),
    @SerializedName("13d")
    daySnow(R.drawable.ic_w_snow),
    @SerializedName("50d")
    dayMist(R.drawable.ic_w_mist),
    @SerializedName("01n")
    nightClearSky(R.drawable.ic_w_n_clear),
    @SerializedName("02n")
    nightFewClouds(R.drawable.ic_w_n_few_clouds),
    @SerializedName("03n")
    nightScatteredClouds(R.drawable.ic_w_n_clouds),
    @SerializedName("04n")
    nightBrokenClouds(R.drawable.ic_w_n_clouds),
    @SerializedName("09n")
    nightShowerRain(R.drawable.ic_w_n_light_rain),
    @SerializedName("10n")
    nightRain(R.drawable.ic_w_n_rain),
    @SerializedName("11n")
    nightThunderstorm(R.drawable.ic_w_thunderstorm),
    @SerializedName("13n")
    nightSnow(R.drawable.ic_w_snow),
    @SerializedName("50n")
    nightMist(R.drawable.ic_w_mist);

    private final int drawable;

    WeatherIcon(int drawable) {
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * Red ramps from 0 at 15 to 255 at 30 and above. Blue ramps from 255 at 0 and below down to 0
     * at 15. Green ramps from 0 to 255 as precipitation goes from 0 to 10.
     */
    public static int getTestTint(float temperature, float precipitation) {
        int[] rgb = new int[] {0,0,0};

        // For example, 22.5 gives red (int)(255 × 7.5 / 15) = 127, and 7.5 gives blue 255 − 127 =
        // 128. Exactly 15 gives neither red nor blue.
        if(temperature > 30f) rgb[0] = 255;
        else if(temperature >= 15f) rgb[0] = (int)(255f * (temperature - 15f) / 15f);
        else if(temperature > 0f) rgb[2] = 255 - (int)(255f * temperature / 15f);
        else rgb[2] = 255;

        // For example, a precipitation of 5 gives green 127, so 22.5 with 5 returns Color.rgb(127,
        // 127, 0).
        if(precipitation >= 10f) rgb[1] = 255;
        else if(precipitation > 0f) rgb[1] = (int)(255f * precipitation / 10f);

        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }
}
