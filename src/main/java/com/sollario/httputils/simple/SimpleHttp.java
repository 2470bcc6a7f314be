/*
 * execute builds the request on the calling thread from mUrl, mCustomHeaders and the subclass's
 * setMethod, then runs it on a shared pool; deliver posts the response, or its absence, to the
 * main looper.
 */
package com.sollario.httputils.simple;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A request run on a background thread; the listener hears the response (whatever its status code)
 * on the main thread, or cancelled() if there was none.
 */
public abstract class SimpleHttp {

    public interface HttpResponseListener {
        void finished(SimpleResponse response);
        void cancelled();
    }

    /**
     * One client, and so one connection pool, for every request of every subclass.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Threads are created on demand and reused when idle; as daemon threads they do not keep the
     * JVM from exiting.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "SimpleHttp");
        thread.setDaemon(true);
        return thread;
    });

    public String mUrl;
    public HttpResponseListener mListener;
    public HashMap<String, String> mCustomHeaders;
    public String mCustomContentType;

    protected abstract void setMethod(Request.Builder builder);

    public void execute() {
        // Captured now, so changing mListener after execute() does not redirect this response.
        final HttpResponseListener listener = mListener;
        final Request request;
        try {
            Request.Builder builder = new Request.Builder().url(mUrl);
            if (mCustomHeaders != null) {
                for (Map.Entry<String, String> header : mCustomHeaders.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            // Runs after the custom headers, so a Content-Type set by the subclass replaces one
            // from mCustomHeaders.
            setMethod(builder);
            request = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            deliver(listener, null);
            return;
        }
        sExecutor.execute(() -> {
            SimpleResponse result = null;
            // try-with-resources closes the response and its body.
            try (Response response = sClient.newCall(request).execute()) {
                result = new SimpleResponse();
                result.mStatusCode = response.code();
                result.mContent = response.body() != null ? response.body().string() : null;
                // Each header line becomes its own pair, so repeated names stay separate.
                for (Pair<? extends String, ? extends String> header : response.headers()) {
                    result.mHeaders.add(new Pair<>(header.getFirst(), header.getSecond()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            deliver(listener, result);
        });
    }

    private static void deliver(HttpResponseListener listener, SimpleResponse response) {
        // With no listener the result is dropped.
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (response != null) {
                listener.finished(response);
            } else {
                listener.cancelled();
            }
        });
    }
}
