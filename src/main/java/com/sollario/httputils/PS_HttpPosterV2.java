/*
 * Posts either a JSON body or a form body to one URL on a background thread with OkHttp, then
 * reports the result through listeners. doInBackground builds the request, checks connectivity,
 * maps HTTP error codes to a DownloaderException stored in failure, and returns the body text.
 * onPostExecute reads failure and the result to choose among failed, cancelled or finished. The
 * optional code and completion listeners are called from doInBackground itself, on the background
 * thread.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.sollario.utilities.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PS_HttpPosterV2 extends AsyncTask<Object, Integer, String> {
    public static final MediaType JSON = MediaType.parse("application/json");

    /**
     * Extra header name/value pairs, applied only in form mode.
     */
    private List<Pair<String,String>> contentType;

    private HttpResponseCodeListener _codeListener;

    private HttpCompletionListener _completionListener;

    protected Context context;

    private String url;
    private JSONObject mJObject;
    /**
     * True only for the JSONObject constructor; it selects a JSON body over a form body.
     */
    private boolean jsonMode = false;
    private List<Pair<String,String>> nameValuePairs;
    private HttpPosterListener listener;
    /**
     * Set by doInBackground on any error; onPostExecute checks it before the result, so a stored
     * failure takes precedence.
     */
    private DownloaderException failure;

    /*
    Constructor for JSON request
     */
    public PS_HttpPosterV2(Context context, String url,JSONObject jObj,HttpPosterListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        this.mJObject = jObj;
        this.jsonMode = true;
    }

    public PS_HttpPosterV2(Context context, String url, List<Pair<String,String>> nameValuePairs, HttpPosterListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        this.nameValuePairs = nameValuePairs;
        this.jsonMode = false;
    }

    public PS_HttpPosterV2(Context context, String url, List<Pair<String,String>> contentType, List<Pair<String,String>> nameValuePairs, HttpPosterListener listener) {
        this.context = context;
        this.url = url;
        this.contentType = contentType;
        this.listener = listener;
        this.nameValuePairs = nameValuePairs;
        this.jsonMode = false;
    }


    @Override
    protected String doInBackground(Object... params) {
        // Starts empty, so an exception or a missing network still returns "" and onPostExecute
        // reports the stored failure.
        String responseBody ="";
        try {

            int httpCode = 0;
            Request.Builder builderReq = new Request.Builder()
                    .url(url);

            if(jsonMode){
                builderReq.addHeader("Accept", "application/json");
                builderReq.addHeader("Content-type", "application/json");
                // The body is the object's toString bytes; a null mJObject throws here and ends as
                // a failure with code 0.
                builderReq.post(RequestBody.create(mJObject.toString().getBytes(), JSON));
            }

            else {
                FormBody.Builder formBody =new FormBody.Builder();;

               // A null or empty pair list still posts, with an empty form body.
               if(this.nameValuePairs!=null&&this.nameValuePairs.size()>0){

                    for(Pair<String,String> pair: nameValuePairs){
                        formBody.add(pair.first,pair.second);
                    }
                }
               if(this.contentType!=null&&this.contentType.size()>0){
                   for(int i =0, size = contentType.size();i<size;i++) {
                       builderReq.addHeader(contentType.get(i).first,contentType.get(i).second);
                   }
               }

                builderReq.post(formBody.build());
            }

            //Add user agent
            builderReq.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36");

            // Connectivity is checked only after the request is built; with no network nothing is
            // sent and NO_NETWORK_NOCACHE is recorded.
            if (NetworkUtils.isConnected(context)) {

                OkHttpClient client = new OkHttpClient();

                Request req = builderReq.build();
               Response response = client.newCall(req).execute();

                httpCode = response.code();
                // Any code of 400 or more fails. 404, 401, 403, 400, 408, 500 and 503 map to
                // specific errors, and any other, such as 429, maps to REQUEST_OTHERHTTPCODE. Null
                // is returned without reading the body.
                if (httpCode >= 400) {// Check for errors
                    DownloaderException exception = new DownloaderException(null, null,httpCode);
                    switch (httpCode) {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            exception.setError(DownloaderException.ERROR.REQUEST_404);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            exception.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            exception.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            exception.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            exception.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            exception.setError(DownloaderException.ERROR.REQUEST_INTERNALSERVERERROR);
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            exception.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
                            break;
                        default:
                            exception.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
                            break;
                    }
                    failure = exception;
                    return null;
                }

                // A task cancelled while waiting stops here without reading the body; AsyncTask
                // then calls onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                responseBody = response.body().string();
                // Runs on the background thread, only for codes below 400.
                if(_codeListener!=null){
                    _codeListener.responseCode(httpCode);
                }

                if(_completionListener!=null)
                {
                    // Cookies are parsed from the response headers for this URL, offered to the
                    // new client's cookie jar, and passed with the body to the completion
                    // listener.
                    List<Cookie> cookies = Cookie.parseAll(req.url(), response.headers());
                    client.cookieJar().saveFromResponse(req.url(),cookies);
                    _completionListener.finished(responseBody,cookies);
                }
            }
            else {
                failure = new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes a failure carrying its message and cause, with code 0.
            failure = new DownloaderException(e.getMessage(), e, 0);
        }
        return responseBody;

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A failure is reported first; a null result or cancellation gives cancelled; a non-empty
        // body gives finished. An empty body with no failure calls no listener method.
        if (failure != null) {
            if (listener != null) {
                listener.failed(failure);
            }
        } else if (result == null || isCancelled()) {
            if (listener != null) {
                listener.cancelled();
            }
        } else if(result.length() > 0 && listener != null){
            listener.finished(result);
        }
        // Dropped after delivery, so this task keeps no reference to the caller's listener.
        listener = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls this instead of onPostExecute once cancel() has been called.
        if (listener != null) {
            listener.cancelled();
        }
    }

    /**
     * Main result callbacks, delivered on the main thread through onPostExecute or onCancelled.
     */
    public interface HttpPosterListener {
        void finished(String html);
        void cancelled();
        void failed(DownloaderException exception);
    }

    public interface HttpResponseCodeListener {
        void responseCode(int code);
    }

    public interface HttpCompletionListener{
        void finished(String html,List<Cookie> cookies);
    }

    /**
     * Read during doInBackground, so it must be set before execute() to be used.
     */
    public void setResponseCodeListener(HttpResponseCodeListener listener){
        _codeListener = listener;
    }

    public void setCompletionListener(HttpCompletionListener listener){
        _completionListener = listener;
    }
}
