/*
 * Small helpers that reshape Gson JSON trees in place and read optional members. A missing member
 * gives null, zero or false instead of an exception.
 */
package com.belvonex.controlcenter.openweathermap.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

abstract class JsonUtil {

    static void renameChild(JsonObject object, String oldName, String newName) {
        JsonElement oldNameJson = object.get(oldName);
        if (oldNameJson != null) {
            object.remove(oldName);
            object.add(newName, oldNameJson);
        }
    }

    /**
     * Returns true when at least one name was moved. LongForecast uses this to decide whether to
     * build wind or coord at all.
     */
    static boolean moveChildren(JsonObject source, JsonObject dest, String... names) {
        boolean didSomething = false;
        for (String name : names) {
            if (moveChild(source, dest, name)) didSomething = true;
        }
        return didSomething;
    }

    static boolean moveChild(JsonObject source, JsonObject dest, String name) {
        JsonElement v = source.get(name);
        if (v != null) {
            source.remove(name);
            // add replaces any member of the same name already in dest.
            dest.add(name, v);
            return true;
        } else return false;
    }

    static String getStringOrNull(JsonObject object, String name) {
        JsonPrimitive primitive = object.getAsJsonPrimitive(name);
        if (primitive != null) return primitive.getAsString();
        return null;
    }

    /**
     * Zero stands in both for a missing member and for a real 0, which is why CityExt then tries
     * geoname_id.
     */
    static long getLongOrZero(JsonObject object, String name) {
        JsonPrimitive primitive = object.getAsJsonPrimitive(name);
        if (primitive != null) return primitive.getAsLong();
        return 0;
    }

    static JsonObject getOrCreate(JsonObject object, String name) {
        JsonElement jsonElement = object.get(name);
        if (jsonElement == null) {
            jsonElement = new JsonObject();
            object.add(name, jsonElement);
        }
        // If the member exists but is not an object, Gson's getAsJsonObject throws
        // IllegalStateException.
        return jsonElement.getAsJsonObject();
    }
}
