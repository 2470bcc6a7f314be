/*
 * Downloads one file from the URL passed as the first execute() argument into the app cache
 * directory, using the last path segment as the file name. AsyncTask runs the listener callbacks
 * on the main thread in order: onPreDownload, then any number of onProgressUpdate calls, then
 * onPostDownloaded. If a cache file of that name already exists, its path is returned without
 * writing. On any exception the partly written file is deleted, and onPostDownloaded receives
 * null.
 */
package com.sollario.feedapp.puzzle;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadPuzzle extends AsyncTask<String, String, String> {
    private Context mContext;
    private DownloadPuzzleListener downloadPuzzleListener;
    private String puzzleId;
    private String fontName;

    /**
     * The listener may be null; every callback checks for this before calling it.
     */
    public DownloadPuzzle(Context context, String fontName, String puzzleId, DownloadPuzzleListener downloadPuzzleListener) {
        this.mContext = context;
        this.fontName = fontName;
        this.puzzleId = puzzleId;
        this.downloadPuzzleListener = downloadPuzzleListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Exceptions thrown by the listener are caught and printed, so they do not escape the
            // main-thread callback.
            if (downloadPuzzleListener != null)
                downloadPuzzleListener.onPreDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... url) {
        File cacheFile = null;
        try {
            String zipUrl = url[0];
            URL downloadUrl = new URL(url[0]);
            // The name is the text after the last '/', so a URL ending in /puzzles/p42.zip gives
            // p42.zip. If the URL has no '/', lastIndexOf returns -1 and the whole string is used.
            // PuzzleFragment.loadPuzzleIfFileExist derives the same name, so both look at the same
            // cache path.
            String zipFileName = zipUrl.substring(zipUrl.lastIndexOf('/') + 1, zipUrl.length());
            Log.e("Niv", "fileName " + zipFileName);
            URLConnection connection = downloadUrl.openConnection();
            connection.connect();

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            InputStream input = new BufferedInputStream(downloadUrl.openStream(), 8192);

            cacheFile = new File(mContext.getCacheDir(), zipFileName);
            // An existing cache file counts as a finished download, and its path is returned
            // without reading from input.
            if (cacheFile.exists()) {
                Log.e("Niv", "file.exists() " + cacheFile.exists());
                return cacheFile.getPath();
            } else {
                OutputStream output = new FileOutputStream(cacheFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Each pass reads up to 1024 bytes. count is the number actually read, and -1
                // marks the end of the stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // a part-written file is no puzzle: leave none to be taken for a cached one
            if (cacheFile != null) cacheFile.delete();
            cacheFile = null;
        }
        // cacheFile is non-null here only on the success path, because the catch sets it to null.
        if (cacheFile != null) {
            return cacheFile.getPath();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        try {
            if (downloadPuzzleListener != null)
                downloadPuzzleListener.onProgressUpdate(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // path is null when the download failed, and the listener receives that null.
        Log.e("Niv", "result " + path);
        try {
            if (downloadPuzzleListener != null)
                downloadPuzzleListener.onPostDownloaded(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onProgressUpdate receives a one-element array holding the percentage as a string. pathJson
     * is a local file path, or null on failure.
     */
    public interface DownloadPuzzleListener {
        void onPreDownload();

        void onProgressUpdate(String... progress);

        void onPostDownloaded(String pathJson);
    }
}
