package com.belvonex.controlcenter.openweathermap.model;

import android.support.v4.h.a_2;

import com.google.a.d.c_2;
import com.google.a.f_2;
import com.google.a.l;
import com.google.a.q;
import com.google.a.w;
import com.google.a.x;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

/**
 * For registered types, the parsed JSON tree is rewritten by a PreParser before it is read. create
 * returns null for types without one.
 */
public class JsonPreParser implements x {
    private final a_2<Type, PreParser> preparsers;

    public JsonPreParser() {
        this.preparsers = new a_2<>();
    }

    public JsonPreParser addPreParser(Type type, PreParser preParser) {
        preparsers.put(type, preParser);
        return this;
    }


    @Override
    public <T> w<T> create(f_2 gson, com.google.a.c.a_2<T> type) {
        PreParser preParser = preparsers.get(type.b());
        if(preParser != null) {
            return new PreJsonParser<>(gson, type);
        }
        return null;
    }

    private class PreJsonParser<T> extends w<T>  {
        private final f_2 gson;
        private final com.google.a.c.a_2<T> type;

        public PreJsonParser(f_2 gson, com.google.a.c.a_2<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public void write(c_2 writer, T value) throws IOException {
            gson.a(JsonPreParser.this, type).write(writer, value);
        }

        @Override
        public T read(com.google.a.d.a_2 reader) throws IOException {
            q parser = new q();
            l jsonTree = parser.a(reader);
            // Never null here, because create builds this adapter only when a PreParser exists for
            // the type.
            PreParser preParser = preparsers.get(type.b());
            l json = preParser.preParse(jsonTree);
            // The rewritten tree is turned back into text and read again, so every value is parsed
            // twice.
            StringReader stringReader = new StringReader(json.toString());
            com.google.a.d.a_2 preReader = new com.google.a.d.a_2(stringReader);

            return gson.a(JsonPreParser.this, type).read(preReader);
        }
    }

    /**
     * Receives the whole parsed tree and returns the tree to be read. Both implementations shown
     * edit it in place and return it.
     */
    public interface PreParser {
        l preParse(l t);
    }

}
