/*
 * Writes downloaded text and images into a file cache under the app's files directory, mirroring
 * each URL's path. Both save methods turn the URL path into a directory and file name. They reject
 * any target whose canonical path falls outside the cache root, overwrite the file, and return its
 * path or null. Text responses get extra handling: the prefetch file's raw body is copied into
 * SharedPreferences, and .json bodies are rewritten as a JavaScript window assignment.
 */
package app.consent.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class OfflineFileWriter {
    public Context context;

    public OfflineFileWriter(Context context) {
        this.context = context;
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }

    /**
     * Returns the written file path, or null on a bad URI, a path outside the cache, or a write
     * error.
     */
    public String saveResponse(String response, String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            File file = new File(path);
            String directoryPath = path.replace("/" + file.getName(), "").replace("/", "//");
            // The cache root is the files directory path with ot_file_cache appended directly, so
            // the directory in that example is that root plus //a//b.
            File directory = new File(context.getFilesDir() + "ot_file_cache" + directoryPath);
            // A canonical-path check stops URLs whose path contains .. segments from leading
            // outside the cache root.
            if (!isWithinCache(directory)) {
                OTLogger.e("offlineDPath", "Write to file failed, path outside cache: " + url);
                return null;
            }
            directory.mkdirs();

            SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
            // The prefetch file is named after the stored application id plus .json. With no id
            // stored, the name is just .json.
            String preFetchFileName = preferences.getString("APPLICATION_ID_TO_LOAD", "") + ".json";
            String fileName = file.getName();


            // Only for that file is the raw, unwrapped response copied into preferences, and its
            // Version field is logged.
            if (fileName.equals(preFetchFileName)) {
                preferences.edit().putString("OT_INTERNAL_CONSENT_INTEGRATION_DATA", response).apply();

                if (response != null) {
                    try {
                        if (!ConsentUtils.isInvalidValue(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            String scriptVersion = jsonObject.optString("Version");
                            OTLogger.d("Utils", "script version : " + scriptVersion);
                        }
                    } catch (Exception e) {
                        OTLogger.d("Utils", "error while logging script version");
                    }
                }
            }

            // JSON responses are saved as a JS assignment to a window property
            if (fileName.endsWith(".json")) {
                // c.json becomes c.js, and the property name becomes c.
                fileName = fileName.replace(".json",".js");
                String propertyName = fileName.replace(".js", "");
                // The result is window['c'] = followed by the body. A null body becomes the text
                // null here.
                response = "window['" + propertyName + "'] = " + response;

            }

            // 'location' responses are saved as .js files
            if(fileName.endsWith("location")) {
                // A name ending in location, such as geolocation, is saved as geolocation.js with
                // its body unchanged.
                fileName += ".js";
                OTLogger.d("offlineDPath", "location: "+response);
            }

            // The full file path is checked again, because the file name comes from the URL too.
            File outFile = new File(directory + "//" + fileName);
            if (!isWithinCache(outFile)) {
                OTLogger.e("offlineDPath", "Write to file failed, path outside cache: " + url);
                return null;
            }

            try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
                // Opened with append off, so any earlier copy is replaced. A null, unwrapped body
                // yields an empty file.
                byte[] data = response != null ? response.getBytes() : (new byte[0]);
                outputStream.write(data);

            } catch (Exception e) {
                OTLogger.e("offlineDPath", "Write to file failed e = " + e.getMessage());
                return null;
            }

            return outFile.getPath();
        } catch (URISyntaxException e) {
            OTLogger.e("offlineDPath", "Write to file failed = " + e.getMessage());
            return null;
        }
    }

    /**
     * Mirrors saveResponse's path rules but keeps the original file name, and checks the directory
     * and file together before creating anything.
     */
    public String saveBitmap (Bitmap bitmap, String url) {
        File outFile = null;

        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            File file = new File(path);
            String fileName = file.getName();
            String directoryPath = path.replace("/" + fileName, "").replace("/", "//");
            File directory = new File(context.getFilesDir() + "ot_file_cache" + directoryPath);
            outFile = new File(directory + "//" + fileName);
            if (!isWithinCache(directory) || !isWithinCache(outFile)) {
                OTLogger.e("offlineDPath", "Write to file failed, path outside cache: " + url);
                return null;
            }
            directory.mkdirs();
        } catch (URISyntaxException e) {
            OTLogger.e("offlineDPath", "Write to file failed = " + e.getMessage());
            return null;
        }

        try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
            if (bitmap != null) {
                // A null bitmap, such as an undecodable image, still leaves an empty file, and its
                // path is returned.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            outputStream.flush();
        } catch (Exception e) {
            OTLogger.e("offlineDPath", "Write to file failed e = " + e.getMessage());
            return null;
        }

        return outFile.getPath();

    }

    /**
     * Canonical paths resolve . and .. segments first. Appending the separator rejects a sibling
     * such as ot_file_cache2 that merely shares the prefix. If resolution fails, the path is
     * treated as outside the cache.
     */
    private boolean isWithinCache(File file) {
        try {
            String base = new File(context.getFilesDir() + "ot_file_cache").getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
