/*
 * Bridges the "Auth0SDK" Flutter channel to the Auth0 Android SDK. "init" keeps the client id and
 * domain and builds the Auth0 client, API client and SecureCredentialsManager. "loginWithAuth0"
 * and "reauth" rely on those objects, so init must come first. Login runs the web auth flow, saves
 * the credentials, sends the tokens to Dart as "Auth0LoginSuccess" and then completes the Result.
 * Reauth reads the saved credentials, falling back to a plain CredentialsManager when the device
 * is incompatible. Logout builds its own Auth0 from its arguments. Each success reply is posted to
 * a main-looper Handler before the channel or Result is touched.
 */
package com.sollario.feedapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class Auth0ServicePlugin implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "Auth0SDK";
    private static final String TAG = "Auth0SDK";

    public static MethodChannel channel;

    protected Context ctx;

    private static PluginRegistry.Registrar mRegistrar;
    /**
     * A static handler on the main looper, created after the instance in registerWith. Successful
     * replies are posted through it.
     */
    private static Handler handler;

    private AuthenticationAPIClient apiClient;

    /**
     * clientId, domain, auth0, apiClient and credentialsManager are set together by init, and only
     * when both init arguments are non-null.
     */
    private String clientId;
    private String domain;
    private Auth0 auth0;
    private EventChannel.EventSink eventSink;
    private SecureCredentialsManager credentialsManager;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        mRegistrar = registrar;
        Auth0ServicePlugin instance = new Auth0ServicePlugin(registrar.context());
        channel.setMethodCallHandler(instance);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Constructor
     */
    private Auth0ServicePlugin(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "init":
                    clientId = call.argument("auth0clientid");
                    domain = call.argument("auth0domain");
                    // If either argument is missing, the fields keep their old values but the
                    // reply is still true.
                    if(clientId != null && domain != null){
                        auth0 = new Auth0(clientId, domain);
                        auth0.setOIDCConformant(true);
                        auth0.setLoggingEnabled(true);
                        apiClient = new AuthenticationAPIClient(auth0);
                        credentialsManager = new SecureCredentialsManager(ctx, apiClient, new SharedPreferencesStorage(ctx));
                    }
                    result.success(true);
                    break;
                case "loginWithAuth0":
                    Log.d("Auth0","Auth0");
                    String auth0Audience = call.argument("auth0audience");
                    String auth0Schema = call.argument("auth0scheme");
                    // The clientId and domain check stands in for "init ran with both values". The
                    // audience is optional, but the scheme is required.
                    if(clientId != null && domain != null && auth0Schema != null){
                        login(auth0Schema,auth0Audience,result);
                    } else {
                        result.error("Auth0SDK", "init and auth0scheme are needed", null);
                    }
                    break;
                case "logoutWithAuth0":
                    String auth0ClientID = call.argument("auth0clientid");
                    String auth0Domain = call.argument("auth0domain");
                    String auth0Scheme = call.argument("auth0scheme");
                    if(auth0Scheme != null){
                        // Logout builds a fresh Auth0 from its own arguments and replaces the one
                        // from init; apiClient and credentialsManager are left unchanged.
                        auth0 = new Auth0(auth0ClientID, auth0Domain);
                        auth0.setOIDCConformant(true);
                        auth0.setLoggingEnabled(true);
                        logout(auth0Scheme,result);
                    } else {
                        result.error("Auth0SDK", "auth0scheme is needed", null);
                    }
                    break;
                case "reauth":
                    reauthenticate(result);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.error("IOException encountered", call.method, e.getMessage());
        }
    }

    private void logout(String schema, MethodChannel.Result result)
    {
        WebAuthProvider.logout(auth0)
                .withScheme(schema)
                .start(mRegistrar.activity(), new VoidCallback()
                {
                    @Override
                    public 	void onFailure(Auth0Exception error)
                    {
                        // Failures are posted to the main thread before replying to Dart.
                        handler.post(() -> result.error("Auth0SDK", error.getMessage(), null));
                    }

                    @Override
                    public void onSuccess(Void payload) {
                        try {
                            if (handler != null) {
                                handler.post(() -> {
                                    try {
                                        if (channel != null) {
                                            // For a VoidCallback the payload is Void, so the event
                                            // carries no data.
                                            channel.invokeMethod("Auth0LogoutSuccess", payload);
                                        }
                                        result.success(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void login(String schema, String audience, MethodChannel.Result result)
    {
        try {
            WebAuthProvider.Builder builder = WebAuthProvider.login(auth0)
                    .withScheme(schema)
                    .withScope("openid profile offline_access email acs_cookie acs_cookie_secure");
            // A non-empty audience is used as the ID-token issuer and, with "userinfo" appended
            // directly, as the API audience. For example, "abc/" becomes "abc/userinfo"; no
            // separator is added.
            if(audience != null && !audience.equals("")){
                builder.withIdTokenVerificationIssuer(audience)
                        .withAudience(audience + "userinfo");
            }
            builder.start(mRegistrar.activity(), new AuthCallback()
            {
                @Override
                public 	void onFailure(final Dialog dialog)
                {
                    Log.d("Auth0SDK","onFailure");
                    // Failures are replied on the main thread. This overload has no error text, so
                    // the message is the fixed string "onFailure".
                    handler.post(() -> result.error("Auth0SDK", "onFailure", null));
                }

                @Override
                public void onFailure(AuthenticationException exception) {
                    Log.d("Auth0SDK",exception.getDescription());
                    handler.post(() -> result.error("Auth0SDK", exception.getDescription(), null));
                }

                @Override
                public void onSuccess(final Credentials credentials)
                {
                    Log.d("Auth0SDK","Success");
                    // Credentials are saved before Dart is told, so a later "reauth" call can read
                    // them.
                    credentialsManager.saveCredentials(credentials);
                    try {
                        if (handler != null) {
                            handler.post(() -> {
                                try {
                                    if (channel != null) {
                                        Map<String,String> map = new HashMap<>();
                                        map.put("token", credentials.getIdToken());
                                        map.put("accessToken", credentials.getAccessToken());
                                        // Dart receives the ID token under "token" and the access
                                        // token under "accessToken", and the Result is completed
                                        // afterwards.
                                        channel.invokeMethod("Auth0LoginSuccess", map);
                                    }
                                    result.success(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
            result.error("Auth0SDK", e.getMessage(), null);
        }
    }

    private void reauthenticate(MethodChannel.Result result) {
        try {
            // Credentials normally come back through the callback. A CredentialsManagerException
            // thrown directly, including when credentialsManager was never built, lands in the
            // catch below.
            credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                @Override
                public void onSuccess(Credentials credentials) {
                    reauthSuccess(credentials, result);
                }

                @Override
                public void onFailure(CredentialsManagerException cme) {
                    Log.e(TAG, "Auth0 ERROR: " + cme.getMessage());
                    handler.post(() -> result.error("Auth0SDK", cme.getMessage(), null));
                }
            });
        } catch (CredentialsManagerException cme) {
            // On an incompatible device, the same SharedPreferencesStorage is read through a
            // CredentialsManager without the encryption layer.
            if (cme.isDeviceIncompatible()) {
                try {
                    CredentialsManager fallbackCredentialsManager = new CredentialsManager(apiClient, new SharedPreferencesStorage(ctx));
                    fallbackCredentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                        @Override
                        public void onSuccess(Credentials credentials) {
                            reauthSuccess(credentials, result);
                        }

                        @Override
                        public void onFailure(CredentialsManagerException cme) {
                            Log.e(TAG, "Auth0 ERROR: " + cme.getMessage());
                            handler.post(() -> result.error("Auth0SDK", cme.getMessage(), null));
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    result.error("Auth0SDK", e.getMessage(), null);
                }
            }
            else {
                // Any other credentials error is replied directly from this thread.
                cme.printStackTrace();
                result.error("Auth0SDK", cme.getMessage(), null);
            }
        }
    }

    private void reauthSuccess(final Credentials credentials, MethodChannel.Result result) {
        // Credentials are always saved through the secure manager, even when they were read
        // through the fallback.
        credentialsManager.saveCredentials(credentials);
        Log.d(TAG,"New credentials successfully saved");
        try {
            if (handler != null) {
                handler.post(() -> {
                    try {
                        if (channel != null) {
                            Map<String,String> map = new HashMap<>();
                            map.put("token", credentials.getIdToken());
                            map.put("accessToken", credentials.getAccessToken());
                            // Uses the same event name as a fresh login; the added "fromReauth"
                            // flag lets Dart tell the two apart.
                            map.put("fromReauth","true");
                            channel.invokeMethod("Auth0LoginSuccess", map);
                        }
                        result.success(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
