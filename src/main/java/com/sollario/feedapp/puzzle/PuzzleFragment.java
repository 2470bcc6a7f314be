/*
 * Shows one puzzle in a WebView. onViewCreated configures the WebView, then calls initPuzzle.
 * initPuzzle looks for the cached file named after the puzzle URL's last segment. If the file is
 * missing and the device is online, it starts DownloadPuzzle, whose callbacks lead to
 * postDownload. postDownload fills placeholders in the asset tablet.html with the file path and
 * ids, then posts the page load to the main thread. If the path is empty, it shows the no-content
 * text instead. Between onStart and onStop the fragment is registered on EventBus and prints its
 * WebView when a PrintEvent carries its position.
 */
package com.sollario.feedapp.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.sollario.feedapp.R;
import com.sollario.feedapp.event.PrintEvent;
import com.sollario.feedapp.model.Item;
import com.sollario.feedapp.utils.Utils;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PuzzleFragment extends Fragment {
    private AppCompatActivity activity;
    private Item puzzle;
    private String paletteName;
    private String fontName;
    private String puzzleId;
    private String storageUrl;
    /**
     * The pager index, compared against PrintEvent.getPosition() to pick which page prints.
     */
    private int position = 0;
    private LayoutInflater mLayoutInflater;

    WebView mWebview;
    private ProgressBar progressBar;
    private AppCompatTextView noContentTv;

    /**
     * A main-looper handler created in onCreate. While it is null, displayView does nothing.
     */
    private Handler mHandler;
    private DownloadPuzzle downloadPuzzelAsync;

    /**
     * Used when the system recreates the fragment; the fields are then restored from the arguments
     * in onCreate.
     */
    public PuzzleFragment() {
    }

    /**
     * Used by PuzzlePagerAdapter. activity must be non-null, because its system service is read at
     * once.
     */
    PuzzleFragment(AppCompatActivity activity, Item puzzle, int position, String fontname, String puzzleId, String palette) {
        this.activity = activity;
        this.puzzle = puzzle;
        this.position = position;
        this.fontName = fontname;
        this.puzzleId = puzzleId;
        this.paletteName = palette;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // kept in the arguments too, which a fragment that the system recreates gets back
        Bundle args = new Bundle();
        args.putSerializable("puzzle", puzzle);
        args.putInt("position", position);
        args.putString("fontName", fontname);
        args.putString("puzzleId", puzzleId);
        args.putString("paletteName", palette);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Replaced with the hosting activity so a recreated fragment has one. If this cast or
            // a read below throws, mHandler stays null and displayView becomes a no-op.
            activity = (AppCompatActivity) getActivity();
            if (getArguments() != null) {
                puzzle = (Item) getArguments().getSerializable("puzzle");
                position = getArguments().getInt("position");
                fontName = getArguments().getString("fontName");
                puzzleId = getArguments().getString("puzzleId");
                paletteName = getArguments().getString("paletteName");
            }
            // Bound to the main looper so that work running off the main thread can post view and
            // WebView changes here.
            mHandler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Paired with unregister in onStop, so only started fragments receive PrintEvent. A
            // second register throws, and the catch absorbs it.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.puzzle_pager_adapter, container, false);
        try {
            progressBar = rootView.findViewById(R.id.progressBar);
            mWebview = rootView.findViewById(R.id.webview);
            noContentTv = rootView.findViewById(R.id.noContentTv);
            // Remote WebView debugging is turned on only from KitKat up, and only when
            // PSUtils.isDebug() returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (PSUtils.isDebug())
                    WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The views are looked up again from the view passed in, using the same ids as
            // onCreateView.
            progressBar = view.findViewById(R.id.progressBar);
            mWebview = view.findViewById(R.id.webview);
            noContentTv = view.findViewById(R.id.noContentTv);
            if (mWebview != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (PSUtils.isDebug())
                        WebView.setWebContentsDebuggingEnabled(true);
                }
                // Settings and client are set before initPuzzle, so they are in place before any
                // page load it leads to.
                setWebSettings();
                setupWebViewClient();
                initPuzzle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setWebSettings() {
        try {
            // Settings
            WebSettings wseTablet = mWebview.getSettings();
            // The page runs script, and its base is a file URL. Allowing file access and universal
            // access from file URLs lets that script read the cache file whose path is written
            // into the page.
            wseTablet.setJavaScriptEnabled(true);
            wseTablet.setJavaScriptCanOpenWindowsAutomatically(true);
            wseTablet.setDatabaseEnabled(true);
            wseTablet.setDomStorageEnabled(true);
            wseTablet.setLoadsImagesAutomatically(true);
            wseTablet.setAppCacheEnabled(true);
            wseTablet.setAllowFileAccess(true);
            wseTablet.setAllowUniversalAccessFromFileURLs(true);
            wseTablet.setUseWideViewPort(true);
            wseTablet.setJavaScriptCanOpenWindowsAutomatically(true);
            wseTablet.setLoadsImagesAutomatically(true);
            wseTablet.setDomStorageEnabled(true);
            // LOAD_NO_CACHE keeps the WebView from using its HTTP cache. The puzzle file is cached
            // separately by DownloadPuzzle.
            wseTablet.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wseTablet.setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                wseTablet.setOffscreenPreRaster(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                wseTablet.setAllowUniversalAccessFromFileURLs(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                wseTablet.setOffscreenPreRaster(true);
            }
            // Needs activity to be set, either by the constructor or by onCreate.
            wseTablet.setAppCachePath(activity.getCacheDir().getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wseTablet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupWebViewClient() {
        try {
            // Both overrides defer to the default WebViewClient. Having a client at all keeps
            // navigations inside this WebView rather than passing them to another app.
            mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initPuzzle() {
        try {
            // Does nothing unless the fragment is attached and puzzle is set.
            if (isAdded() && getActivity() != null) {
                if (puzzle != null) {
                    String fileUrl = puzzle.getUrl();
                    Log.e("Niv", "fileUrl  " + fileUrl);
                    // Returns the expected cache File whether or not it exists. The exists() check
                    // below chooses between downloading and showing the file directly.
                    File file = loadPuzzleIfFileExist();
                    Log.e("Niv", "file exist " + file.exists());
                    if (!file.exists()) {
                        // When offline with no cached file, only the progress bar is hidden and a
                        // toast is shown; the WebView and no-content text keep their layout state.
                        if (Utils.isNetworkConnected(activity)) {
                            // DownloadPuzzle invokes these callbacks on the main thread and they
                            // forward to this fragment.
                            downloadPuzzelAsync = new DownloadPuzzle(getContext(), fontName, puzzleId, new DownloadPuzzle.DownloadPuzzleListener() {
                                @Override
                                public void onPreDownload() {
                                    preDownload();
                                }

                                @Override
                                public void onProgressUpdate(String... progress) {
                                    downloadUpdate(progress);
                                }

                                @Override
                                public void onPostDownloaded(String pathJson) {
                                    postDownload(pathJson);
                                }
                            });
                            // fileUrl becomes url[0]. Its last segment names the cache file,
                            // matching the path that loadPuzzleIfFileExist computes.
                            downloadPuzzelAsync.execute(fileUrl);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A cache hit skips DownloadPuzzle and preDownload entirely.
                        postDownload(file.getPath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void preDownload() {
        try {
            displayView(progressBar, true);
            displayView(mWebview, false);
            displayView(noContentTv, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress values are ignored, so the percentage strings from DownloadPuzzle go unused.
     */
    protected void downloadUpdate(String... values) {

    }

    /**
     * A null or empty pathJson means there is nothing to show, and the no-content text is
     * displayed.
     */
    protected void postDownload(final String pathJson) {
        try {
            if (isAdded() && getActivity() != null) {
                // The attached check is repeated inside the task because the fragment may be
                // detached by the time it runs. View changes inside go through displayView and
                // mHandler.
                PSThreadManager.getInstance().submit(() -> {
                    try {
                        if (isAdded() && getActivity() != null) {
                            String basePuzzle = "";
                            if (!TextUtils.isEmpty(pathJson)) {
                                basePuzzle = FileManipUtils.loadAssetTextAsString(activity, "tablet.html");
                                // Each placeholder in the template is replaced by String.replace,
                                // which replaces every occurrence. {PUZZLE_ZIP_URL} becomes the
                                // local file path, such as the cache path ending in p42.zip.
                                // {FORCE_KEYBOARD_HIDDEN} is "false" here and "true" in
                                // printWebView.
                                basePuzzle = basePuzzle.replace("{PUZZLE_ZIP_URL}", pathJson).replace("{PUZZLE_ID}", puzzleId).replace("{PALETTE_NAME}", paletteName).replace("{FORCE_KEYBOARD_HIDDEN}", "false").replace("{FONT_NAME}", fontName);
                            }
                            // An effectively final copy for use inside the anonymous Runnable.
                            final String finalBasePuzzle = basePuzzle;
                            displayView(progressBar, false);
                            if (!TextUtils.isEmpty(pathJson)) {
                                displayView(mWebview, true);
                                displayView(noContentTv, false);
                                if (mHandler != null) {
                                    // The load is posted through the main-looper handler, because
                                    // WebView methods must be called on its UI thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Checked again because the fragment or its view may
                                                // be gone between the post and the run.
                                                if (isAdded() && getActivity() != null && mWebview != null) {
                                                    if (!TextUtils.isEmpty(finalBasePuzzle)) {
                                                        mWebview.loadDataWithBaseURL("file:///android_asset/", finalBasePuzzle, "text/html", "UTF-8", null);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } else {
                                displayView(mWebview, false);
                                displayView(noContentTv, true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where the WebView's print adapter is
     * created. Several pages can be started at once, so only the one whose position matches
     * prints.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintEvent(final PrintEvent event) {
        try {
            if (event.getPosition() == position) {
                createWebPrintJob(mWebview);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in a client whose onPageFinished starts the print job, so printing waits until the
     * reloaded page is ready. It then reloads the template with the keyboard forced hidden.
     */
    private void printWebView() {
        try {
            mWebview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false keeps every navigation inside this WebView.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    createWebPrintJob(mWebview);
                }
            });

            File puzzleZipFile = loadPuzzleIfFileExist();
            if (puzzleZipFile.exists()) {
                String htmlStr = FileManipUtils.loadAssetTextAsString(activity, "tablet.html");
                htmlStr = htmlStr.replace("{PUZZLE_ZIP_URL}", puzzleZipFile.getPath()).replace("{PUZZLE_ID}", puzzleId).replace("{FORCE_KEYBOARD_HIDDEN}", "true").replace("{FONT_NAME}", fontName);
                mWebview.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html", "UTF-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Derives the cache file name the same way DownloadPuzzle does. It returns null only when
     * reading puzzle or activity throws.
     */
    private File loadPuzzleIfFileExist() {
        try {
            String fileUrl = puzzle.getUrl();
            String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
            return new File(activity.getCacheDir(), fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printAdapter = null;
            // From Lollipop up, the print adapter is given the job name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                printAdapter = webView.createPrintDocumentAdapter(jobName);
            else
                printAdapter = webView.createPrintDocumentAdapter();
            // Prints to ISO A4 paper with no minimum margins.
            PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build());
            // print() returns right after the job is queued, and the state is read once at that
            // moment. A toast appears only if the job has already completed or failed by then.
            if (printJob.isCompleted()) {
                io.flutter.Log.d("Niv", "print job success");
                Toast.makeText(activity, R.string.print_complete, Toast.LENGTH_SHORT).show();
            } else if (printJob.isFailed()) {
                io.flutter.Log.d("Niv", "print job failed");
                Toast.makeText(activity, R.string.print_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing while the fragment is detached, the view is null or mHandler is null. On the
     * main thread it sets visibility directly. Elsewhere it posts itself to the main handler,
     * where these checks run again.
     */
    public void displayView(final View view, final boolean display) {
        try {
            if (isAdded() && getActivity() != null && view != null && mHandler != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    view.setVisibility(display ? View.VISIBLE : View.GONE);
                } else {
                    mHandler.post(() -> {
                        displayView(view, display);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
