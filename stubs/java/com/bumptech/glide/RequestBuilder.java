// Stand-in for Glide's com.bumptech.glide.RequestBuilder: reads the URL's (or file's) bytes off the main thread,
// decodes them and shows the bitmap in the ImageView; a failed load leaves the view as it was.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<TranscodeType> {
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();
    private final String model;

    RequestBuilder(String model) {
        this.model = model;
    }

    public void into(final ImageView view) {
        if (model == null || model.isEmpty()) return;
        final Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(() -> {
            try (InputStream in = model.contains("://") ? new URL(model).openStream() : new FileInputStream(model)) {
                byte[] bytes = in.readAllBytes();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) main.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.w("Glide", "Load failed for " + model + ": " + e);
            }
        });
    }
}
