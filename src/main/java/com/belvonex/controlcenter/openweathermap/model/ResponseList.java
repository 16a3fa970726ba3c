/*
 * Common base for list responses: status code, count, message and the items. It also holds a
 * temperature unit that it pushes down to every item, and a debug string that Gson leaves out.
 */
package com.belvonex.controlcenter.openweathermap.model;

import android.util.Log;

import com.belvonex.controlcenter.openweathermap.TemperatureUnit;

import java.util.List;

public abstract class ResponseList<LIST_ITEM extends WeatherResponse> implements TemperatureUnit.UnitsHolderAndSetter, IDebugStringHost {

    int cod;
    int cnt;
    String message;
    List<LIST_ITEM> list;
    TemperatureUnit temperatureUnits;

    /**
     * transient keeps Gson from reading or writing this field.
     */
    transient public String debugString;


    public int getCod() {
        return cod;
    }

    public int getCnt() {
        return cnt;
    }

    public String getMessage() {
        return message;
    }

    public List<LIST_ITEM> getList() {
        return list;
    }

    @Override
    public TemperatureUnit getTemperatureUnits() {
        return temperatureUnits;
    }

    @Override
    public void setTemperatureUnits(TemperatureUnit temperatureUnits) {
        // The list's own unit is set even when list is null. Items reach the unit only if this is
        // called after the list has been filled.
        this.temperatureUnits = temperatureUnits;
        if(list != null) {
            for (LIST_ITEM item : list) {
                item.setTemperatureUnits(this.temperatureUnits);
            }
        }
        else Log.e("ResponseList", "setTemperatureUnits: missing list!");
    }

    @Override
    public void setDebugString(String debugString) {
        this.debugString = debugString;
    }

    @Override
    public String getDebugString() {
        return debugString;
    }
}
