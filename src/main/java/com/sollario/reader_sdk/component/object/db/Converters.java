/*
 * Turns the types the database cannot store directly into strings and back again. A download state
 * is stored as its enum constant name. ContentOptions are stored as Gson JSON, and any Class
 * values inside them are written as their class names. Null always maps to null in both
 * directions.
 */
package com.sollario.reader_sdk.component.object.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;

import java.io.IOException;

/**
 * How the database stores the types it has no column type for.
 */
public class Converters {

    // ContentOptions name screen classes: those are stored by name
    private static final Gson sGson = new GsonBuilder().registerTypeHierarchyAdapter(Class.class, new TypeAdapter<Class<?>>() {
        // Writes the fully qualified class name, for example "java.lang.String", so that
        // Class.forName can load it again.
        @Override
        public void write(JsonWriter out, Class<?> value) throws IOException {
            out.value(value.getName());
        }

        // A class that can no longer be found, for example after a rename, reads back as null
        // instead of failing the whole options object.
        @Override
        public Class<?> read(JsonReader in) throws IOException {
            try {
                return Class.forName(in.nextString());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }.nullSafe()).create();

    public static String fromPSDownloadStateToString(PSDownloadState state) {
        return state != null ? state.name() : null;
    }

    /**
     * Enum valueOf throws an IllegalArgumentException for a name that is not a current
     * PSDownloadState constant.
     */
    public static PSDownloadState fromStringToPSDownloadState(String state) {
        return state != null ? PSDownloadState.valueOf(state) : null;
    }

    public static String fromContentOptionsToString(ContentOptions options) {
        return options != null ? sGson.toJson(options) : null;
    }

    /**
     * Uses the same Gson instance as the writer, so stored class names turn back into Class
     * objects.
     */
    public static ContentOptions fromStringToContentOptions(String options) {
        return options != null ? sGson.fromJson(options, ContentOptions.class) : null;
    }
}
