/*
 * Keeps the SDK's process-wide state: one ReaderManager instance plus static references to every
 * component manager, built in two stages. init creates the path, cache, downloads, endpoint and
 * config managers, then downloads the init endpoint with the API key; on success
 * completeInitialization runs loadReaderManagerContents on the main thread, which creates the
 * remaining managers, registers activity lifecycle callbacks and saves the key in shared
 * preferences. On any failure cancelInitialization shows a toast, clears most statics and reports
 * false. checkReaderManagerAlive rebuilds the same graph from the saved key and a serialized
 * config when the instance has been lost. The loadReader overloads then hand work to the reader
 * loader.
 */
package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.access.IAccessManager;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.adverts.IAdvertManager;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IComparisonManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.ICourierManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.content.ITTSManager;
import com.sollario.reader_sdk.component.content.PSComparisonManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.content.PSCourierManager;
import com.sollario.reader_sdk.component.content.PSPathManager;
import com.sollario.reader_sdk.component.content.PSTTSManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.encryption.IEncryptionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.localization.ILocalizationManager;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.IMediaLoader;
import com.sollario.reader_sdk.component.reader.overlays.medialoader.PSMediaLoader;
import com.sollario.reader_sdk.component.reader.popups.IPopupManager;
import com.sollario.reader_sdk.component.reader.popups.PSPopupManager;
import com.sollario.reader_sdk.component.sharing.ISharingManager;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Per-instance state (application, API key, parent activity, fragment list) lives on the
 * singleton, while the component managers are static, so every getter and setter below reads or
 * writes a value shared by the whole process.
 */
public class ReaderManager {

    /**
     * Interfaces
     */
    public interface StartupListener{
        /**
         * Receives true from the main-thread runnable in completeInitialization, and false from
         * cancelInitialization on whichever thread reported the failure.
         */
        void startupVerdict(boolean verdict);
    }

    /**
     * Null until loadReaderManagerContents assigns the application's package name;
     * cancelInitialization does not clear it.
     */
    public static String PACKAGE_NAME;

    /**
     * Bound to the main looper, so the second setup stage runs on the UI thread whatever thread
     * the download listener is called back on.
     */
    private static Handler mInitHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "PS_" + ReaderManager.class.getSimpleName();

    /**
     * Assigned by init, loadReaderManagerContents or checkReaderManagerAlive and set back to null
     * by cancelInitialization, so getInstance can return null before setup or after a failed
     * start.
     */
    private static ReaderManager sInstance;

    private Application mApplication;

    private String mApplicationId;

    private static PSClassManager sClassManager;
    private static ILocalizationManager sLocalizationManager;

    /**
     * Defaults to true; this class only stores it through the getter and setter.
     */
    private boolean mUseSingleReaderInstance = true;

    /**
     * Created as an empty list in loadReaderManagerContents and replaced on each later call; while
     * it is null, addFragToReference does nothing.
     */
    private List<WeakReference<Fragment>> fragList;

    /**
     * Set only through setAccessManager; no setup path here creates one, and cancelInitialization
     * leaves it as it was.
     */
    private static IAccessManager sAccessManager;

    //Components
    private static IActionManager sActionManager;
    /**
     * Like the access manager, assigned only by its setter and not cleared by
     * cancelInitialization; the same holds for the localization manager.
     */
    private static IAdvertManager sAdvertManager;
    private static IBookmarkManager sBookmarkManager;
    private static IComparisonManager sComparisonManager;
    private static ICacheManager sCacheManager;
    private static IConfigManager sConfigManager;
    private static IContentManager sContentManager;
    private static IDownloadsManager sDownloadsManager;
    private static IEditionManager sEditionManager;
    private static IEncryptionManager sEncryptionManager;
    private static IEndpointManager sEndpointManager;
    private static IImageManager sImageManager;
    private static IMediaLoader sMediaLoader;
    private static IParserManager sParserManager;
    private static IPathManager sPathManager;
    private static IPopupManager sPopupManager;
    private static ISharingManager sSharingManager;
    private static IStylingManager sStylingManager;

    //Courier
    private static ICourierManager sCourierManager;

    //TTS (Text to speech)
    private static ITTSManager sTTSManager;

    /**
     * Overwritten by the ReaderEdition overload of loadReader before each load, provided the
     * options are not null; the JSON, id and page-id overloads leave it untouched.
     */
    public static ReaderLoadListener sReaderLoadListener;

    //Loader
    private static PSReaderLoader sReaderLoader;

    /**
     * Kept so loadReaderManagerContents can unregister the previous callbacks before adding new
     * ones; without that, a second setup would count each reader activity twice.
     */
    private static Application.ActivityLifecycleCallbacks sLifecycleCallbacks;

    private String mAPIKey;

    /**
     * Starts at -1; nothing in this class changes it.
     */
    public static long sReaderActivityHash = -1;

    //Auto kill activities
    private boolean mAutoKillActivities;
    //Counts the ReaderSDK reader activities currently open; the first one becomes the parent
    private int mActivityCount = 0;
    /**
     * Holds the first ReaderContainerActivity created while the count is zero, and is cleared once
     * the count falls back to zero.
     */
    private Activity mParent;

    /**
     * Null before loadReaderManagerContents has run and after cancelInitialization.
     */
    public static PSReaderLoader getReaderLoader() {
        return sReaderLoader;
    }

    /**
     * Copies the debug flag from resources into Consts.isDebug and stores the package name used to
     * build the kill-broadcast action; if the resource lookup throws, the package name is never
     * read and mApplicationId stays null.
     */
    public ReaderManager(Application application) {
        mApplication = application;

        try {
            Consts.isDebug = mApplication.getResources().getBoolean(R.bool.psutils_isdebug);
            mApplicationId = application.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadReaderManagerContents creates a new PSReaderLoader each time it runs, so a loader set
     * here before setup is replaced.
     */
    public void setReaderLoader(PSReaderLoader loader) {
        sReaderLoader = loader;
    }

    public static ReaderManager getInstance() {
        return sInstance;
    }

    /**
     * Set to true at the end of loadReaderManagerContents; nothing in this class reads it or
     * resets it.
     */
    private boolean mIsInitialized = false;

    /**
     * The first-stage managers are built only when no instance exists, so a repeated init reuses
     * the existing path, cache, downloads, endpoint and config managers. A null or empty key
     * cancels at once with the missing-key message; otherwise the verdict arrives later through
     * the download listener. Any exception thrown while starting the request cancels with the
     * general init message.
     */
    public static void init(final Application application, final String apiKey, final StartupListener startupListener){
        try{

            //Sets up instances
            if(sInstance == null){

                sInstance = new ReaderManager(application);

                sPathManager = new PSPathManager(application);
                sCacheManager = new PSCacheManager(application, sPathManager);
                sDownloadsManager = new PSDownloadsManager(application, sCacheManager, sPathManager);
                sEndpointManager = new PSEndpointManager();
                sConfigManager = new PSConfigManager();

            }
            if(!TextUtils.isEmpty(apiKey)) {

                //Validates the api key against the init endpoint
                IDownloadsManager.IDownloaderListener downloaderListener = new IDownloadsManager.IDownloaderListener() {
                    @Override
                    public void downloadComplete(String requestId, CachedObject co, GenericRequest<?> request) {

                        completeInitialization(application, apiKey, startupListener);

                    }

                    @Override
                    public void failed(String requestId, GenericRequest<?> request, ContentException ce) {
                        cancelInitialization(application, R.string.error_apiinvalid, startupListener);
                    }
                };

                // The download uses the endpoint manager's init address, with the API key passed
                // in through ContentOptions.
                String endpoint = sEndpointManager.getInitEndpoint().toString();

                ContentOptions options = new ContentOptions();
                options.apiKey = apiKey;
                options.cacheStrategy = "prefer_network";

                sDownloadsManager.download(application, endpoint, options, downloaderListener);
            } else {
                cancelInitialization(application, R.string.error_apimissing, startupListener);
            }


        }catch(Exception e){
            e.printStackTrace();
            cancelInitialization(application, R.string.error_initproblem, startupListener);
        }

    }

    /**
     * Defers the second stage to the main looper. loadReaderManagerContents catches its own
     * exceptions, so the catch here is reached only by an exception thrown from
     * startupVerdict(true); cancelInitialization then clears the managers and calls the listener
     * again, this time with false.
     */
    protected static void completeInitialization(final Application application, final String apiKey, final StartupListener startupListener){

        mInitHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    loadReaderManagerContents(application, apiKey);

                    if(startupListener != null){
                        startupListener.startupVerdict(true);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    cancelInitialization(application, R.string.error_initproblem, startupListener);
                }
            }
        });


    }

    /**
     * Second setup stage. It expects the endpoint, downloads and path managers from init or
     * checkReaderManagerAlive to exist already, because the content manager is built from them;
     * the bookmark manager is created after the content manager for the same reason.
     */
    protected static void loadReaderManagerContents(Application application, String apiKey){

        try{

            // Removes callbacks left by an earlier call, so exactly one set stays registered.
            if (sLifecycleCallbacks != null) {
                application.unregisterActivityLifecycleCallbacks(sLifecycleCallbacks);
            }
            application.registerActivityLifecycleCallbacks(sLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    // The callbacks stay registered after cancelInitialization clears the
                    // instance, so each one checks for null first.
                    if(sInstance != null) {
                        if (activity instanceof ReaderContainerActivity) {

                            // Only the first reader container becomes the parent. Opening A sets
                            // parent A and count 1; opening B raises the count to 2 and leaves
                            // parent A in place.
                            if (sInstance.mActivityCount == 0 && sInstance.getParent() == null) {
                                sInstance.setParent(activity);
                            }

                            sInstance.mActivityCount++;
                        }

                        if (activity instanceof BaseActivity) {
                            // The direction is read from the config manager when the activity is
                            // created, so a later setRightToLeftMode call affects only activities
                            // created after it.
                            activity.getWindow().getDecorView().setLayoutDirection(PSUtils.getLayoutDirectionFromConfigSetting(sConfigManager.isRightToLeft()));
                        }
                    }

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                    if(sInstance != null) {
                        if (activity instanceof ReaderContainerActivity) {
                            // Only reader containers lower the count, but the zero check below
                            // runs for every destroyed activity. After A and B are both destroyed
                            // the count is 0 and the parent is cleared.
                            sInstance.mActivityCount--;
                        }

                        if (sInstance.mActivityCount == 0 && sInstance.getParent() != null) {
                            sInstance.setParent(null);
                        }
                    }
                }
            });


            // Set here, in the second stage, rather than in init.
            PACKAGE_NAME = application.getPackageName();

            //Sets up instances
            if(sInstance == null){
                sInstance = new ReaderManager(application);
            }

            // Each call creates fresh managers from here on, replacing any supplied earlier
            // through the setters.
            sReaderLoader = new PSReaderLoader();

            sEncryptionManager = new PSEncryptionManager();

            sSharingManager = new PSSharingManager();

            sParserManager = new PSParserManager();
            sContentManager = new PSContentManager(application, sEndpointManager, sDownloadsManager, sParserManager, sPathManager);
            sComparisonManager = new PSComparisonManager();
            sActionManager = new PSActionManager();
            sImageManager = new PSImageManager(application);
            sStylingManager = new PSStylingManager();
            sClassManager = new PSClassManager();
            // Unlike its neighbours, it is created only when absent; only cancelInitialization
            // nulls it, so the next successful setup then builds a new one.
            if(sEditionManager == null) sEditionManager = new PSEditionManager(application, sPathManager); // the first one keeps observing its downloads
            sPopupManager = new PSPopupManager();
            sBookmarkManager = new PSBookmarkManager(sContentManager, sPathManager);
            sCourierManager = new PSCourierManager(application);
            sTTSManager = new PSTTSManager(application);

            sMediaLoader = new PSMediaLoader();

            // Starts a new empty list, which drops every fragment reference gathered before this
            // call.
            sInstance.fragList = new ArrayList<>();

            sInstance.mAPIKey = apiKey;
            sInstance.mIsInitialized = true;

            //Save api key to preferences (used by checkReaderManagerAlive to recover the ReaderManager and its dependencies)
            SharedPreferences sharedPreferences = application.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
            // Stored under "app_apikey" in the private "system_preferences" file; apply() writes
            // to disk asynchronously.
            sharedPreferences.edit().putString("app_apikey", apiKey).apply();

            try{
                // The PDFNet version is logged only in debug builds, and a PDFNetException there
                // does not stop setup.
                if(PSUtils.isDebug())
                    Log.d("version", String.valueOf(PDFNet.getVersion()));

            }catch(PDFNetException e){
                e.printStackTrace();
            }

            if(PSUtils.isDebug())
                Log.d(TAG, "SDK Initialized!");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the error text as a toast, nulls the managers and the instance, then reports false.
     * The access, advert and localization managers, the lifecycle callbacks and PACKAGE_NAME are
     * left as they are, so the callbacks keep running and rely on their null checks.
     */
    protected static void cancelInitialization(Context context, int errorMessageId, StartupListener startupListener) {

        try{

            PSUtils.displayToast(context, context.getResources().getString(errorMessageId));

            sReaderLoader = null;

            sEncryptionManager = null;

            sSharingManager = null;

            sParserManager = null;
            sPathManager = null;
            sCacheManager = null;
            sDownloadsManager = null;
            sEndpointManager = null;
            sContentManager = null;
            sComparisonManager = null;
            sConfigManager = null;
            sActionManager = null;
            sImageManager = null;
            sStylingManager = null;
            sClassManager = null;
            sEditionManager = null;
            sPopupManager = null;
            sBookmarkManager = null;

            sMediaLoader = null;

            sCourierManager = null;

            sInstance = null;

            sTTSManager = null;

            if(startupListener != null){
                startupListener.startupVerdict(false);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Returns true when the instance already exists or was rebuilt, and false when no key was
     * saved or rebuilding threw. If an exception occurs partway, the statics assigned before it
     * stay set.
     */
    public static boolean checkReaderManagerAlive(Application application){

        boolean readerManagerAlive = false;

        try{

            //Rebuilds the ReaderManager from the saved api key if it was lost
            if(sInstance == null) {

                SharedPreferences sharedPreferences = application.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
                String savedAPI = sharedPreferences.getString("app_apikey", "");

                // An empty value means setup never reached loadReaderManagerContents, since that
                // is the only place the key is saved.
                if (TextUtils.isEmpty(savedAPI)) {
                    return readerManagerAlive;
                }

                // Repeats init's first stage and also builds the parser manager, which is needed
                // below to parse the default state; the saved key is not checked against the
                // network again.
                sInstance = new ReaderManager(application);

                sPathManager = new PSPathManager(application);
                sCacheManager = new PSCacheManager(application, sPathManager);
                sDownloadsManager = new PSDownloadsManager(application, sCacheManager, sPathManager);
                sEndpointManager = new PSEndpointManager();
                sParserManager = new PSParserManager();
                sConfigManager = new PSConfigManager();

                //Set default state from asset
                String assetTxt = FileManipUtils.loadAssetTextAsString(application, "defaultState.json");
                if (assetTxt != null) {
                    Object object = sParserManager.parse(new ConfigItemStateParser(), assetTxt, null);
                    if (object instanceof PSConfigItemState) {
                        sConfigManager.setDefaultConfigItemState((PSConfigItemState) object);
                    }
                }

                //Get last saved ps config
                PSConfig psConfig = (PSConfig) getSavedConfig(Consts.Renewal.PSCONFIGFILE);
                sConfigManager.setConfig(psConfig);

                // Runs the second stage directly with the saved key, which also registers the
                // lifecycle callbacks and saves the key again.
                ReaderManager.loadReaderManagerContents(application, savedAPI);

                Log.w(TAG, "ReaderManager renewed");
            }

            readerManagerAlive = true;

        }catch(Exception e){
            e.printStackTrace();
        }

        return readerManagerAlive;

    }

    /**
     * Writes the object with Java serialization to renewal/<fileTo> under the persistent cache
     * directory, replacing any earlier file. It does nothing for a null object or an empty name,
     * and the object must be Serializable, or the write throws and is only logged.
     * checkReaderManagerAlive reads back the file named Consts.Renewal.PSCONFIGFILE.
     */
    public static void saveReaderConfig(Object saveThis, String fileTo) {

        try{

            if (!TextUtils.isEmpty(fileTo) && saveThis != null) {

                // Depends on the path manager; when it is null the exception is caught by the
                // outer handler and nothing is written.
                String rootDir = sPathManager.getPersistentCacheDir() + "/renewal";
                if (rootDir != null) {
                    try {
                        File dir = new File(rootDir);
                        // mkdirs creates the renewal folder on first use and does nothing when it
                        // already exists.
                        dir.mkdirs();

                        String path = dir.getPath();
                        File file = new File(path, fileTo);

                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        ObjectOutputStream out = new ObjectOutputStream(fos);
                        out.writeObject(saveThis);

                        out.close();
                        fos.close();

                        Log.i("seiji", "File saved! " + fileTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads back what saveReaderConfig wrote under the same name and returns it uncast. A missing
     * file, a stream error or an unknown class gives null, and so does a null path manager.
     */
    public static Object getSavedConfig(String fileFrom) {

        Object saved = null;

        try{

            String rootDir = sPathManager.getPersistentCacheDir() + "/renewal";
            if(rootDir != null){
                try {
                    File dir = new File(rootDir);
                    // The folder is created if needed; an absent file then raises
                    // FileNotFoundException, an IOException, so the method returns null.
                    dir.mkdirs();

                    String path = dir.getPath();
                    File file = new File(path,fileFrom);

                    FileInputStream fis = new FileInputStream(file);
                    ObjectInputStream in = new ObjectInputStream(fis);
                    saved = in.readObject();

                    in.close();
                    fis.close();

                    Log.d("seiji", "File loaded! " + fileFrom);

                } catch (IOException | ClassNotFoundException  e) {
                    e.printStackTrace();
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return saved;
    }



    /**
     * These accessors act on static fields, so a value set through one instance is seen through
     * all of them, and loadReaderManagerContents later replaces most of them.
     */
    public IComparisonManager getComparisonManager() {
        return sComparisonManager;
    }

    public void setComparisonManager(IComparisonManager sComparisonManager) {
        ReaderManager.sComparisonManager = sComparisonManager;
    }

    public IAccessManager getAccessManager() {
        return sAccessManager;
    }

    public void setAccessManager(IAccessManager sAccessManager) {
        ReaderManager.sAccessManager = sAccessManager;
    }

    public IActionManager getActionManager() {
        return sActionManager;
    }

    public void setActionManager(IActionManager sActionManager) {
        ReaderManager.sActionManager = sActionManager;
    }

    public IAdvertManager getAdvertManager() {
        return sAdvertManager;
    }

    public void setAdvertManager(IAdvertManager sAdvertManager) {
        ReaderManager.sAdvertManager = sAdvertManager;
    }

    /**
     * Returns the Application given to the constructor.
     */
    public Application getApplicationContext() {
        return mApplication;
    }

    public IBookmarkManager getBookmarkManager() {
        return sBookmarkManager;
    }

    public void setBookmarkManager(IBookmarkManager sBookmarkManager) {
        ReaderManager.sBookmarkManager = sBookmarkManager;
    }

    public ICacheManager getCacheManager() {
        return sCacheManager;
    }

    public void setCacheManager(ICacheManager sCacheManager) {
        ReaderManager.sCacheManager = sCacheManager;
    }



    public PSClassManager getClassManager() {
        return sClassManager;
    }

    public  void setClassManager(PSClassManager sClassManager) {
        ReaderManager.sClassManager = sClassManager;
    }

    public IConfigManager getConfigManager() {
        return sConfigManager;
    }

    public void setConfigManager(IConfigManager sConfigManager) {
        ReaderManager.sConfigManager = sConfigManager;
    }

    public IContentManager getContentManager() {
        return sContentManager;
    }

    public void setContentManager(IContentManager sContentManager) {
        ReaderManager.sContentManager = sContentManager;
    }

    public ITTSManager getTTSManager() {
        return sTTSManager;
    }

    public void setTTSManager(ITTSManager sTTSManager) {
        ReaderManager.sTTSManager = sTTSManager;
    }


    public IDownloadsManager getDownloadsManager() {
        return sDownloadsManager;
    }

    public void setDownloadsManager(IDownloadsManager sDownloadsManager) {
        ReaderManager.sDownloadsManager = sDownloadsManager;
    }

    public IEditionManager getEditionManager() {
        return sEditionManager;
    }

    public void setEditionManager(IEditionManager sEditionManager) {
        ReaderManager.sEditionManager = sEditionManager;
    }

    public IEncryptionManager getEncryptionManager() {
        return sEncryptionManager;
    }

    public void setEncryptionManager(IEncryptionManager sEncryptionManager) {
        ReaderManager.sEncryptionManager = sEncryptionManager;
    }

    public IEndpointManager getEndpointManager() {
        return sEndpointManager;
    }

    public void setEndpointManager(IEndpointManager sEndpointManager) {
        ReaderManager.sEndpointManager = sEndpointManager;
    }

    public IImageManager getImageManager() {
        return sImageManager;
    }

    public void setImageManager(IImageManager sImageManager) {
        ReaderManager.sImageManager = sImageManager;
    }

    public ILocalizationManager getLocalizationManager() {
        return sLocalizationManager;
    }

    public void setLocalizationManager(ILocalizationManager sLocalizationManager) {
        ReaderManager.sLocalizationManager = sLocalizationManager;
    }

    public IMediaLoader getMediaLoader() {
        return sMediaLoader;
    }

    public void setMediaLoader(IMediaLoader sMediaLoader) {
        ReaderManager.sMediaLoader = sMediaLoader;
    }

    public IParserManager getParserManager() {
        return sParserManager;
    }

    public void setParserManager(IParserManager sParserManager) {
        ReaderManager.sParserManager = sParserManager;
    }

    public IPopupManager getPopupManager() {
        return sPopupManager;
    }

    public void setPopupManager(IPopupManager sPopupManager) {
        ReaderManager.sPopupManager = sPopupManager;
    }

    public ISharingManager getSharingManager() {
        return sSharingManager;
    }

    public void setSharingManager(ISharingManager sSharingManager) {
        ReaderManager.sSharingManager = sSharingManager;
    }

    public IStylingManager getStylingManager() {
        return sStylingManager;
    }

    public void setStylingManager(IStylingManager sStylingManager) {
        ReaderManager.sStylingManager = sStylingManager;
    }

    public IPathManager getPathManager() {
        return sPathManager;
    }

    public void setPathManager(IPathManager sPathManager) {
        ReaderManager.sPathManager = sPathManager;
    }

    public ICourierManager getCourierManager() {
        return sCourierManager;
    }

    public void setCourierManager(ICourierManager sCourierManager) {
        ReaderManager.sCourierManager = sCourierManager;
    }

    public boolean getUseSingleReaderInstance() {
        return mUseSingleReaderInstance;
    }

    public void setUseSingleReaderInstance(boolean mUseSingleReaderInstance) {
        this.mUseSingleReaderInstance = mUseSingleReaderInstance;
    }

    /**
     * -1 serves as the marker for a plain startActivity with no result.
     */
    public void loadActivity(AppCompatActivity currentActivity, Class activityClass) {
        loadActivity(currentActivity, activityClass, -1);
    }

    //Keeps a weak reference to each fragment, once per fragment
    public void addFragToReference(Fragment frag){

        try {
            if (fragList != null) {

                boolean addFrag = true;

                // Matches by identity, so a distinct fragment is added even if it equals one
                // already held; entries whose fragment has been collected stay in the list.
                for (WeakReference<Fragment> fragment : fragList) {
                    if (fragment.get() == frag) {
                        addFrag = false;
                    }
                }

                if (addFrag) {
                    fragList.add(new WeakReference<>(frag));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void loadActivity(AppCompatActivity currentActivity, Class activityClass,
                             int resultCode) {
        loadActivity(currentActivity, activityClass, resultCode, null);
    }

    public void loadActivity(AppCompatActivity currentActivity, Class activityClass,
                             Bundle extras) {
        loadActivity(currentActivity, activityClass, -1, extras);
    }

    /**
     * A resultCode other than -1 becomes the request code, so 5 calls
     * startActivityForResult(intent, 5), while -1 calls startActivity. Any extras are copied onto
     * the intent first, and a failed launch is only logged.
     */
    public void loadActivity(AppCompatActivity currentActivity, Class activityClass,
                             int resultCode, Bundle extras) {

        try {

            Intent intent = new Intent(currentActivity, activityClass);
            if (extras != null) {
                intent.putExtras(extras);
            }
            if (resultCode != -1) {
                currentActivity.startActivityForResult(intent, resultCode);
            } else {
                currentActivity.startActivity(intent);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Null options make the call do nothing and never notify the listener; a null edition reports
     * INVALID_EDITION through failed. Unlike the other loadReader overloads, this one has no try
     * block, so an exception from the loader reaches the caller.
     */
    public void loadReader(Context context, AppCompatActivity activity, FragmentManager fragmentManager, ReaderEdition edition, ContentOptions contentOptions, ReaderLoadListener loadListener){

        if (contentOptions != null) {

            sReaderLoadListener = loadListener;

            if(edition != null) {
                sReaderLoader.loadEdition(context, activity, fragmentManager, edition, contentOptions, loadListener);
            }else{
                if(loadListener != null) {
                    loadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }
        }
    }

    public void loadReader(Context context, AppCompatActivity activity, ReaderEdition edition, ContentOptions contentOptions, ReaderLoadListener loadListener){
        // Passes a null FragmentManager through to the edition loader.
        loadReader(context, activity, null, edition, contentOptions, loadListener);
    }

    public void loadReader(Context context, AppCompatActivity currentActivity, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        // Uses a default ContentOptions, so the null-options early return cannot happen here.
        loadReader(context, currentActivity, edition, new ContentOptions(), readerLoadListener);
    }

    public void loadReader(Context context, ReaderEdition edition, ContentOptions contentOptions, ReaderLoadListener loadListener){
        // Passes a null activity through to the edition loader.
        loadReader(context, null, edition, contentOptions, loadListener);
    }

    public void loadReader(Context context, ReaderEdition edition, ReaderLoadListener readerLoadListener) {
        loadReader(context, edition, new ContentOptions(), readerLoadListener);
    }

    /**
     * Hands the JSON to the loader. Null options skip the call without notifying the listener, and
     * exceptions are only logged.
     */
    public void loadReader(Context context, JSONObject ilejson, ContentOptions contentOptions, ReaderLoadListener loadListener){

        if (contentOptions != null) {
            try {
                sReaderLoader.loadJson(context, ilejson, contentOptions, loadListener);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void loadReader(final Context context, final JSONObject ilejson, final ReaderLoadListener readerLoadListener) {
        loadReader(context, ilejson, new ContentOptions(), readerLoadListener);
    }


    /**
     * Loads by edition id. The same rule holds: null options skip the load, and exceptions are
     * printed instead of being reported to the listener.
     */
    public void loadReader(final Context context, String editionId, ContentOptions contentOptions, final ReaderLoadListener loadListener) {

        if (contentOptions != null) {
            try {
                sReaderLoader.loadEdition(context, editionId, contentOptions, loadListener);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadReader(Context context, String id, final ReaderLoadListener readerLoadListener) {
        loadReader(context, id, new ContentOptions(), readerLoadListener);
    }

    /**
     * Loads a set of pages by id, with the same null-options and exception handling as the id
     * overload.
     */
    public void loadReader(Context context, List<String> pageIds, ContentOptions contentOptions, final ReaderLoadListener readerLoadListener) {

        if (contentOptions != null) {
            try {
                sReaderLoader.loadPageIds(context, pageIds, contentOptions, readerLoadListener);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Set and cleared by the lifecycle callbacks as reader containers open and close.
     */
    public Activity getParent() {
        return mParent;
    }

    public void setParent(Activity parent) {
        mParent = parent;
    }

    /**
     * Built from the package name, so for package a.b the action is a.b.killreader.
     */
    public String getBroadcastKillActivityAction(){
        return mApplicationId + ".killreader";
    }

    //Broadcasts the kill action to any listening reader activities
    public void killReader(AppCompatActivity appCompatActivity) {

        try{

            // LocalBroadcastManager delivers only inside this process, to receivers registered for
            // this exact action.
            Intent readerKillIntent = new Intent();
            readerKillIntent.setAction(getBroadcastKillActivityAction());

            LocalBroadcastManager
                    .getInstance(appCompatActivity)
                    .sendBroadcast(readerKillIntent);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void setRightToLeftMode(boolean isRightToLeftMode) {
        // Throws if the config manager is null, for example before init or after a cancelled
        // start.
        sConfigManager.setIsRightToLeft(isRightToLeftMode);
    }

    public boolean isRightToLeftMode(){
        return sConfigManager.isRightToLeft();
    }

    /**
     * Allow screenshots
     */
    public void setAllowScreenshots(boolean allowScreenshots){

        // Stored in the config manager; this class does not itself apply it to any window.
        sConfigManager.setAllowScreenshots(allowScreenshots);
    }

    public boolean allowScreenshots() {
        return sConfigManager.allowScreenshots();
    }
}
