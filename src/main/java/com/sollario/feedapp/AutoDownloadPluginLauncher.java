/*
 * Bridges a Flutter method channel to the reader SDK so the Dart side can initialise the SDK with
 * an API key and start edition downloads. registerWith stores the registrar and creates the static
 * channel and its handler. "setApiKey" has to succeed before "downloadedition", because downloads
 * use the ReaderManager assigned on that success. A download first fetches the publication config:
 * the remote endpoint, then a bundled asset, then the SDK's path-less lookup. It then caches the
 * config's resources and asks the edition manager for the edition, going ahead even if those
 * earlier steps fail. Progress goes to Flutter on a per-edition channel.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.utilities.FlutterConsts;
import com.sollario.psreadersdk.activity.archive.PSArchiveActivity;
import com.sollario.psreadersdk.activity.bookmarks.PSBookmarksContainerActivity;
import com.sollario.psreadersdk.activity.bookmarks.PSDownloadsContainerActivity;
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity;
import com.sollario.psreadersdk.activity.search.PSSearchActivity;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;
import com.sollario.utilities.Listeners;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoDownloadPluginLauncher implements MethodChannel.MethodCallHandler {
    /**
     * Name of the control channel only; per-edition progress uses separately named channels built
     * from the edition guid.
     */
    private static final String CHANNEL_NAME = "AutoDownload";

    private Context ctx;
    /**
     * Bound to the main looper at construction, but replaced once setApiKey succeeds.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by registerWith; sendEvent dereferences it, so registerWith must run first.
     */
    public static MethodChannel channel;
    /**
     * Stays null with the one-argument constructor until setApiKey succeeds, and every download
     * path dereferences it.
     */
    private ReaderManager mReaderManager;

    /**
     * Static so the download helpers can open per-edition channels from its messenger.
     */
    private static PluginRegistry.Registrar registrar;


    public AutoDownloadPluginLauncher(Context ctx, ReaderManager readerManager) {
        this.ctx = ctx;
        this.mReaderManager = readerManager;
    }

    public AutoDownloadPluginLauncher(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Posts to a Handler bound to the calling thread's Looper, so the caller must be on a looper
     * thread; channel exceptions are only printed.
     */
    public static void sendEvent(final String methodName, final Object arguments) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    channel.invokeMethod(methodName, arguments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each call replaces the static registrar, channel and handler instance, leaving the reader
     * manager unset.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        AutoDownloadPluginLauncher.registrar = registrar;
        channel =
                new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        AutoDownloadPluginLauncher instance = new AutoDownloadPluginLauncher(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(final MethodCall methodCall, final MethodChannel.Result result) {
        try {
            switch (methodCall.method) {
                // Replies with an empty list, posted through mHandler.
                case "init": {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (result != null)
                                    result.success(new ArrayList<>());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;

                case "downloadedition": {
                    handleDownloadEdition(result, methodCall);
                }
                break;

                // The reply is sent only from the startup callback, so Flutter waits until the SDK
                // reports its verdict.
                case "setApiKey": {
                    String api = methodCall.argument("api");
                    ReaderManager.init((Application) ctx.getApplicationContext(), api, new ReaderManager.StartupListener() {
                        @Override
                        public void startupVerdict(boolean success) {
                            try {
                                if (success) {
                                    // Assigned before the rest so that later "downloadedition"
                                    // calls find a manager.
                                    mReaderManager = ReaderManager.getInstance();


                                    SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                                            FlutterConsts.FLUTTER_PREFS,
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString(FlutterConsts.PREF_KEY, api);
                                    edit.apply();

                                    // Gives the SDK per-publication config URLs; see
                                    // FlutterEndpointManager.
                                    mReaderManager.setEndpointManager(new FlutterEndpointManager());

                                    // Maps each reader screen type to the activity or fragment
                                    // class the SDK should open.
                                    PSClassManager classManager = mReaderManager.getClassManager();
                                    classManager.setArchiveClass(PSArchiveActivity.class);
                                    classManager.setSearchClass(PSSearchActivity.class);
                                    classManager.setDownloadsClass(PSDownloadsContainerActivity.class);
                                    classManager.setBookmarksClass(PSBookmarksContainerActivity.class);
                                    classManager.setSavedPopupsClass(FlutterPopupsReaderContainerActivity.class);
                                    classManager.setPageBrowserClass(PSPageBrowserActivity.class);
                                    classManager.setPopupClass(FlutterPopupsReaderContainerActivity.class);
                                    classManager.setPopupsClass(PSPopupsReader.class);

                                    if (mReaderManager.getSharingManager() != null) {
                                        mReaderManager.getSharingManager().enableUrlMasking(true);
                                    }

                                    // The new Handler is bound to the thread running this
                                    // callback, so later posts such as failLoadEdition's run
                                    // there.
                                    mHandler = new Handler();
                                }
                                // Reports the verdict whether true or false, after the
                                // success-only setup above.
                                if (result != null)
                                    result.success(success);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
                break;

            }
        } catch (Exception e) {
            // Covers only exceptions thrown while dispatching; asynchronous callbacks catch their
            // own. Method names not matched by the switch get no reply.
            result.error("IOException encountered", methodCall.method, e.getMessage());
        }

    }

    /**
     * Accepts either an "editionJson" map or a "pubguid" plus "editionguid" pair, with the map
     * taking priority. It replies true as soon as the work is started, and also when neither shape
     * matches or no edition can be built. Completion is reported only over the progress channel.
     */
    private void handleDownloadEdition(MethodChannel.Result result, MethodCall methodCall) {
        try {

            Object editionJson = methodCall.argument("editionJson");
            Object pubguid = methodCall.argument("pubguid");
            Object editionguid = methodCall.argument("editionguid");
            if (editionJson != null) {
                if (editionJson instanceof HashMap) {
                    final ReaderEdition edition = generateEdition((HashMap) editionJson);
                    if (edition != null) {
                        // Only the map path sends this early QUEUED event, so Flutter sees an
                        // indeterminate 0% before the config fetch finishes.
                        sendEditionDownloadProgress(edition.getEditionGuid(), 0, PSEditionManager.PSDownloadState.QUEUED);
                        loadConfigForEditionDownload(edition.getPublicationId(), new IContentManager.IContentListener<PSConfig>() {
                            @Override
                            public void failed(ContentException e) {
                                // A config failure does not stop the download; it just skips
                                // resource caching.
                                downloadEdition(edition.getEditionGuid(), edition.getPublicationId());
                            }

                            @Override
                            public void deliverContent(PSConfig psConfig) {
                                downloadConfigResources(psConfig, edition.getEditionGuid(), edition.getPublicationId());
                            }
                        });
                    }
                }
            } else if (pubguid != null && editionguid != null) {

                // Same flow as the map path, without the early QUEUED event.
                loadConfigForEditionDownload(pubguid.toString(), new IContentManager.IContentListener<PSConfig>() {
                    @Override
                    public void failed(ContentException e) {
                        downloadEdition(editionguid.toString(), pubguid.toString());
                    }

                    @Override
                    public void deliverContent(PSConfig psConfig) {
                        downloadConfigResources(psConfig, editionguid.toString(), pubguid.toString());
                    }
                });
            }
            if (result != null)
                result.success(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the map is null or "editionguid" is missing or empty. It also returns null
     * when any read value is not a String, because the ClassCastException is caught. Example:
     * "pages" "24" sets 24, while "24a" leaves the count unset; "isencrypted" "TRUE" gives true,
     * and "yes" gives false.
     */
    protected ReaderEdition generateEdition(HashMap downloadParams) {
        if (downloadParams != null) {
            try {
                String guid = (String) downloadParams.get("editionguid");
                if (!TextUtils.isEmpty(guid)) {
                    ReaderEdition edition = new ReaderEdition();
                    edition.setEditionGuid(guid);
                    edition.setPublicationName((String) downloadParams.get("publication"));
                    edition.setLastModifiedString((String) downloadParams.get("lastmodified"));
                    edition.setDate((String) downloadParams.get("date"));
                    edition.setName((String) downloadParams.get("name"));
                    edition.setUrl((String) downloadParams.get("url"));
                    // The zip URL is read from the "andZipUrl" key.
                    edition.setZipUrl((String) downloadParams.get("andZipUrl"));
                    String isEncrypted = (String) downloadParams.get("isencrypted");
                    if (!TextUtils.isEmpty(isEncrypted)) {
                        edition.setIsEncrypted(Boolean.parseBoolean(isEncrypted));
                    }
                    String pageCount = (String) downloadParams.get("pages");
                    if (!TextUtils.isEmpty(pageCount) && TextUtils.isDigitsOnly(pageCount)) {
                        edition.setPageCount(Integer.parseInt(pageCount));
                    }
                    edition.setPublicationId((String) downloadParams.get("publicationGuid"));
                    return edition;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Both outcomes of caching lead to downloadEdition, so a cache failure only loses the config
     * resources.
     */
    private void downloadConfigResources(PSConfig psConfig, final String editionguid, final String pubguid) {
        try {
            mReaderManager.getContentManager().cacheConfigResources(psConfig, new Listeners.CompleteFailedListener() {
                @Override
                public void complete() {
                    downloadEdition(editionguid, pubguid);
                }

                @Override
                public void failed() {
                    downloadEdition(editionguid, pubguid);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completion and failure messages go on a channel opened here, while progress goes through
     * sendEditionDownloadProgress, which opens its own channel under the same name. Every callback
     * is moved to the UI thread before invoking the channel. Example: guid "abc" uses channel
     * "Channelabc" and method "progressabc".
     */
    private void downloadEdition(final String editionguid, final String pubguid) {

        try {
            final MethodChannel downloadchannel =
                    new MethodChannel(registrar.messenger(), "Channel" + editionguid);
            mReaderManager.getEditionManager().get(editionguid, pubguid, new IContentManager.IContentProgressListener() {
                @Override
                public void progressUpdate(String s, final int progress, final PSEditionManager.PSDownloadState psDownloadState) {
                    // Flutter channel calls are expected on the platform main thread, hence the
                    // hop from the SDK's callback thread.
                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                        try {
                            sendEditionDownloadProgress(editionguid, progress, psDownloadState);
                            Log.d("Flutter", (double) progress + "%");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void deliverContent(IContent iContent) {
                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                        try {
                            Log.w("Morgan", "Download complete: " + editionguid);
                            HashMap params = new HashMap();
                            // A completion message carries percent 100 and no isIndeterminate key.
                            params.put("percent", 100);
                            params.put("editionguid", editionguid);
                            downloadchannel.invokeMethod(
                                    "progress" + editionguid, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void failed(ContentException e) {
                    // The reason is matched by enum name; ALREADY_DOWNLOADED is reported as a
                    // finished download with 100.
                    if (e.getReason().name().equals("ALREADY_DOWNLOADED")) {
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            try {
                                HashMap params = new HashMap();
                                params.put("percent", 100);
                                params.put("editionguid", editionguid);
                                downloadchannel.invokeMethod(
                                        "progress" + editionguid, params);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    } else {
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            try {
                                HashMap params = new HashMap();
                                // Any other failure reason is signalled with percent -1.
                                params.put("percent", -1);
                                params.put("editionguid", editionguid);
                                downloadchannel.invokeMethod(
                                        "progress" + editionguid, params);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    }
                    Log.d("Flutter", "Failed");
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A QUEUED state forces percent 0 and isIndeterminate true, whatever progress was passed. Any
     * other state passes progress through with false, so 42 is sent as 42.0. Callers reach this
     * from onMethodCall or via submitOnUiThread, keeping the channel call on the main thread.
     */
    private void sendEditionDownloadProgress(String editionguid, double progress, PSEditionManager.PSDownloadState psDownloadState) {
        try {
            HashMap params = new HashMap();
            boolean isIndeterminate = false;
            if (psDownloadState == PSEditionManager.PSDownloadState.QUEUED) {
                isIndeterminate = true;
                progress = 0;
            }
            params.put("percent", progress);
            params.put("isIndeterminate", isIndeterminate);
            params.put("editionguid", editionguid);
            MethodChannel downloadchannel =
                    new MethodChannel(registrar.messenger(), "Channel" + editionguid);
            downloadchannel.invokeMethod("progress" + editionguid, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies true through mHandler, so it runs on whichever thread that handler is bound to at
     * the time.
     */
    private void failLoadEdition(final MethodChannel.Result result) {
        try {
            mHandler.post(() -> {
                try {
                    if (result != null)
                        result.success(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the caller's listener so that a remote failure retries with a bundled asset config
     * instead of reporting failure. The retry gets the caller's listener directly, so a second
     * failure reaches the caller's failed.
     */
    private void loadConfigForEditionDownload(final String pubguid, final IContentManager.IContentListener<PSConfig> iContentListener) {
        try {
            IContentManager.IContentListener listener = new IContentManager.IContentListener<PSConfig>() {
                @Override
                public void deliverContent(PSConfig psConfig) {
                    try {
                        if (iContentListener != null) {
                            iContentListener.deliverContent(psConfig);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(ContentException e) {
                    //attempt to use asset config
                    attemptLoadAssetConfig(null, pubguid, iContentListener);
                }
            };

            // The no-argument endpoint form is used here, not the edition-based override in
            // FlutterEndpointManager.
            Uri configEndPoint = mReaderManager.getEndpointManager().getConfigEndpoint();
            mReaderManager.getContentManager().getConfig(configEndPoint, listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The edition's publication id wins over pubGuid; the path shown here passes a null edition.
     */
    private void attemptLoadAssetConfig(ReaderEdition edition, String pubGuid, IContentManager.IContentListener<PSConfig> listener) {
        try {
            String configPath;
            if (edition != null) {
                configPath = findAssetConfigForEdition(edition.getPublicationId());
            } else {
                configPath = findAssetConfigForEdition(pubGuid);
            }

            // With no matching asset, the path-less getConfig overload is used.
            if (!TextUtils.isEmpty(configPath)) {
                mReaderManager.getContentManager().getConfig(configPath, listener);
            } else {
                mReaderManager.getContentManager().getConfig(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches "<pubId>.json" case-insensitively among the files in the assets "configs" folder.
     * The returned path uses pubId's own casing, so pubId "ABC" with asset "abc.json" returns
     * ".../configs/ABC.json". A null pubId searches for "null.json". It returns null when nothing
     * matches or listing fails.
     */
    private String findAssetConfigForEdition(String pubId) {
        try {
            String assetFile = pubId + ".json";
            String[] configs = ctx.getAssets().list("configs");
            if (configs != null && configs.length > 0) {
                for (String config :
                        configs) {
                    if (config.equalsIgnoreCase(assetFile)) {
                        return "file:///android_asset/configs/" + assetFile;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
