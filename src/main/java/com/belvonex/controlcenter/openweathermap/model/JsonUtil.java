package com.belvonex.controlcenter.openweathermap.model;

import com.google.a.l;
import com.google.a.o;
import com.google.a.r;

abstract class JsonUtil {

    /**
     * Does nothing if oldName is absent.
     */
    static void renameChild(o object, String oldName, String newName) {
        l oldNameJson = object.b(oldName);
        if (oldNameJson != null) {
            object.a(oldName);
            object.a(newName, oldNameJson);
        }
    }

    /**
     * Every name is tried, even after an earlier hit. Returns true if at least one child moved.
     */
    static boolean moveChildren(o source, o dest, String... names) {
        boolean didSomething = false;
        for (String name : names) {
            if (moveChild(source, dest, name)) didSomething = true;
        }
        return didSomething;
    }

    /**
     * The child is removed from source, so afterwards it exists only in dest.
     */
    static boolean moveChild(o source, o dest, String name) {
        l v = source.b(name);
        if (v != null) {
            source.a(name);
            dest.a(name, v);
            return true;
        } else return false;
    }

    static String getStringOrNull(o object, String name) {
        r primitive = object.c(name);
        if (primitive != null) return primitive.b();
        return null;
    }

    /**
     * A missing field gives 0, which cannot be told apart from an explicit 0.
     */
    static long getLongOrZero(o object, String name) {
        r primitive = object.c(name);
        if (primitive != null) return primitive.e();
        return 0;
    }

    /**
     * An object added here stays attached to the parent, so edits to the returned object show up
     * in it.
     */
    static o getOrCreate(o object, String name) {
        l jsonElement = object.b(name);
        if (jsonElement == null) {
            jsonElement = new o();
            object.a(name, jsonElement);
        }
        return jsonElement.l();
    }
}
