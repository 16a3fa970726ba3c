/*
 * A Gson TypeAdapterFactory that lets the JSON for registered types be rewritten before it is
 * read. For a registered type, read parses the whole value into a tree and hands it to that type's
 * PreParser. It then writes the result back to text and lets the next adapter in Gson's chain read
 * it. Writing goes straight to the next adapter.
 */
package com.belvonex.controlcenter.openweathermap.model;

import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

public class JsonPreParser implements TypeAdapterFactory {
    private final ArrayMap<Type, PreParser> preparsers;

    public JsonPreParser() {
        this.preparsers = new ArrayMap<>();
    }

    public JsonPreParser addPreParser(Type type, PreParser preParser) {
        preparsers.put(type, preParser);
        return this;
    }


    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The lookup matches the exact Type, so a subclass or a differently parameterized type is
        // not matched.
        PreParser preParser = preparsers.get(type.getType());
        if(preParser != null) {
            return new PreParsingAdapter<>(gson, type);
        }
        // Returning null tells Gson to ask the other factories.
        return null;
    }

    private class PreParsingAdapter<T> extends TypeAdapter<T>  {
        private final Gson gson;
        private final TypeToken<T> type;

        public PreParsingAdapter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public void write(JsonWriter writer, T value) throws IOException {
            // getDelegateAdapter skips this factory, so it gets the adapter Gson would otherwise
            // use, and no recursion can happen.
            gson.getDelegateAdapter(JsonPreParser.this, type).write(writer, value);
        }

        @Override
        public T read(JsonReader reader) throws IOException {
            JsonParser parser = new JsonParser();
            JsonElement jsonTree = parser.parse(reader);
            PreParser preParser = preparsers.get(type.getType());
            JsonElement json = preParser.preParse(jsonTree);
            // The rewritten tree goes back through text, because the delegate adapter reads only
            // from a JsonReader.
            StringReader stringReader = new StringReader(json.toString());
            JsonReader preReader = new JsonReader(stringReader);

            return gson.getDelegateAdapter(JsonPreParser.this, type).read(preReader);
        }
    }

    public interface PreParser {
        JsonElement preParse(JsonElement t);
    }

}
