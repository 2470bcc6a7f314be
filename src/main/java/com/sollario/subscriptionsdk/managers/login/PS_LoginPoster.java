/*
 * Base for a background login request. Subclasses make the request in doInBackground using the
 * stored credentials, URL and publication guid, and return the response text. AsyncTask delivers
 * that text to the listener on the main thread, or calls cancelled instead when the task was
 * cancelled.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;

/** Sends a login in the background (subclasses make the request) and hands the response text to the listener. */
public abstract class PS_LoginPoster extends AsyncTask<Object, Void, String> {

    public interface HttpRetrieverListener {
        void finished(String resultsJson);
        void cancelled();
    }

    protected String userName;
    protected String password;
    protected String applicationUrl;
    protected String publicationGuid;
    /**
     * May be null, in which case results and cancellation are dropped.
     */
    protected HttpRetrieverListener listener;

    public PS_LoginPoster(String userName, String password, String applicationUrl, String publicationGuid, HttpRetrieverListener listener) {
        this.userName = userName;
        this.password = password;
        this.applicationUrl = applicationUrl;
        this.publicationGuid = publicationGuid;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.finished(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.cancelled();
        }
    }
}
