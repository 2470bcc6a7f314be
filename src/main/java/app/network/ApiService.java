/*
 * Retrofit endpoints that return bodies as String through the scalars converter, except getRaw.
 */
package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ApiService {

    @GET("{path}")
    Call<String> getFile(@Path("path") String path);

    @Headers("Content-Type: application/json")
    @POST
    Call<String> postConsent(@Url String pathToFile, @Body String params);

    @GET
    Call<String> getUrl(@Url String url);

    /**
     * Returns the raw body so callers can read image bytes as a stream.
     */
    @GET
    Call<ResponseBody> getRaw(@Url String url);

}
