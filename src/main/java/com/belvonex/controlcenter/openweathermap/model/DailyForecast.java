/*
 * Folds one day's forecasts into a summary: the lowest and highest temperature, the largest rain
 * and snow volumes, and the time and temperature unit of the first forecast added. getDescription
 * turns the largest volumes into a short label.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.belvonex.controlcenter.openweathermap.TemperatureUnit;

public class DailyForecast implements TemperatureUnit.UnitsHolder {
    float tempMin;
    float tempMax;
    float rainMax = 0f;
    float snowMax = 0f;
    long dtMs;
    TemperatureUnit temperatureUnits;

    int count;

    public void addForecast(Forecast forecast) {
        // The first forecast seeds min and max, so they do not start from 0.
        if (count == 0) {
            temperatureUnits = forecast.getMain().getTemperatureUnits();
            dtMs = forecast.getDtMs();
            tempMin = forecast.getMain().temp;
            tempMax = forecast.getMain().temp;

            if (forecast.getRain() != null) {
                rainMax = forecast.getRain().getLast3hVolume();
            }

            if (forecast.getSnow() != null) {
                snowMax = forecast.getSnow().getLast3hVolume();
            }
        } else {
            // Temperatures are compared as raw values, read as being in the first forecast's unit.
            tempMin = Math.min(tempMin, forecast.getMain().temp);
            tempMax = Math.max(tempMax, forecast.getMain().temp);

            if (forecast.getRain() != null) {
                rainMax = Math.max(rainMax, forecast.getRain().getLast3hVolume());
            }

            if (forecast.getSnow() != null) {
                snowMax = Math.max(snowMax, forecast.getSnow().getLast3hVolume());
            }
        }
        count++;
    }

    public long getDtMs() {
        return dtMs;
    }

    public float getTempMin(TemperatureUnit unit) {
        // Needs at least one addForecast call first, because temperatureUnits is null until then.
        return temperatureUnits.convertTo(tempMin, unit);
    }

    public float getTempMax(TemperatureUnit unit) {
        return temperatureUnits.convertTo(tempMax, unit);
    }

    public float getRainMax() {
        return rainMax;
    }

    public float getSnowMax() {
        return snowMax;
    }

    public String getDescription() {
        // Rain is checked before snow, so rain wins. For example, rainMax 0.5 with snowMax 5 gives
        // "Rain - light".
        if (rainMax > 2f) {
            return "Rain";
        } else if (rainMax > 0f) {
            return "Rain - light";
        }

        if (snowMax > 2f) {
            return "Snow";
        } else if (snowMax > 0f) {
            return "Snow - light";
        }

        return "Clear";
    }


    @Override
    public TemperatureUnit getTemperatureUnits() {
        return temperatureUnits;
    }
}
