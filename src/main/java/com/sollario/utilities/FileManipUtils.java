/*
 * Static file helpers: Java serialization of objects into private app files and back, deleting
 * those files, and reading an asset as UTF-8 text.
 */
package com.sollario.utilities;

import android.content.Context;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

public class FileManipUtils {

    /** Reads an object written by saveToFile from the app's files; null if there is none. */
    public static Object loadFile(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (Exception e) {
            // Any failure, including a missing file or a changed class, yields null, so a caller
            // cannot tell an absent file from an unreadable one.
            return null;
        }
    }

    public static void saveToFile(Context context, Object object, String name) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            // Failures are only printed, so the caller is not told that the object wasn't saved.
            e.printStackTrace();
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }

    public static String loadAssetTextAsString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            // null for a missing or unreadable asset.
            return null;
        }
    }
}
