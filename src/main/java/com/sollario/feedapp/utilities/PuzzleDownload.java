package com.sollario.feedapp.utilities;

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

/**
 * Downloads the file at the first URL argument into the cache directory and returns its path, or
 * null after any failure.
 */
public class PuzzleDownload extends AsyncTask<String, String, String> {
    private Context mContext;

    public PuzzleDownload(Context context) {
        this.mContext = context;
    }


    @Override
    protected String doInBackground(String... f_url) {
        int count;
        File file = null;
        try {
            URL url = new URL(f_url[0]);
            // Everything after the last '/' becomes the file name, query included:
            // ".../p/day12.puz" gives "day12.puz".
            String fileName = f_url[0].substring( f_url[0].lastIndexOf('/')+1, f_url[0].length() );
            Log.e("Rowan", "fileName " + fileName);
            URLConnection connection = url.openConnection();
            // This connection only supplies the content length; the bytes come through a separate
            // url.openStream().
            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();

            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // target file in the cache directory
             file = new File(mContext.getCacheDir(),fileName);

            // Output stream to write file
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            // Progress is a percentage of the reported length: 512 of 2048 bytes publishes "25".
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data,0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // a part-written file is no puzzle: leave none to be taken for a cached one
            if (file != null) file.delete();
            file = null;
        }
        // The file is non-null only when the whole copy finished without an exception.
        if (file!=null){
            io.flutter.Log.e("Rowan", "puzzle downloaded at " + file.getPath());
            return file.getPath();
        }
        else return null;

    }
}
