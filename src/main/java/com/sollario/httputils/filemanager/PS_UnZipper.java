/*
 * unzip first reports the entry count as both the total and the progress maximum, then writes each
 * entry under the destination folder and reports how many are done. Any exception stops the loop
 * and goes to unZipError, leaving the entries already written in place; finishedSuccessfully comes
 * only after every entry is written.
 */
package com.sollario.httputils.filemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Extracts a zip file into a folder on the calling thread, reporting entries done of the total. */
public class PS_UnZipper {

    public interface PS_UnZipListener {
        void setTotal(int total);
        void setCurrent(int current);
        void unZipError(Exception e);
        void progressBarMax(int max);
        void progressBarUpdate(int progress);
        void finishedSuccessfully();
    }

    private final String mZipPath;
    private final String mDestDir;
    private final PS_UnZipListener mListener;

    /** @param name the caller's name for this job (callers pass "") */
    public PS_UnZipper(String name, String zipPath, String destDir, PS_UnZipListener listener) {
        mZipPath = zipPath;
        mDestDir = destDir;
        mListener = listener;
    }

    public void unzip() {
        try (ZipFile zip = new ZipFile(mZipPath)) {
            int total = zip.size();
            mListener.setTotal(total);
            mListener.progressBarMax(total);
            File dest = new File(mDestDir);
            // The trailing separator matters: with destination /data/x, the entry "../x2/a"
            // resolves to /data/x2/a, which shares the prefix /data/x but not /data/x/.
            String root = dest.getCanonicalPath() + File.separator;
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Creates parent folders for files whose directory entries come later or not
                    // at all.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        // An existing file at the target is overwritten.
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                current++;
                // Directory entries count too, so current ends equal to total.
                mListener.setCurrent(current);
                mListener.progressBarUpdate(current);
            }
        } catch (Exception e) {
            mListener.unZipError(e);
            return;
        }
        mListener.finishedSuccessfully();
    }
}
