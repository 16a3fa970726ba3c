/*
 * Declares one text property, written by setDebugString and read by getDebugString.
 */
package com.belvonex.controlcenter.openweathermap.model;

/**
 * Holds a short text telling where a weather object came from (the API, restored data).
 */
public interface IDebugStringHost {
    void setDebugString(String debugString);

    String getDebugString();
}
