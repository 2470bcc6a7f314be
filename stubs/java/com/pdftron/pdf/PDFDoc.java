// Stands in for PDFTron's com.pdftron.pdf.PDFDoc: a PDF document opened from its bytes (they must be a PDF); it counts
// the page objects and saves the bytes back to a file.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDoc {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private final byte[] mBytes;
    private final int mPageCount;

    public PDFDoc(byte[] bytes) throws PDFNetException {
        if (bytes == null || bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new PDFNetException("Not a PDF document");
        }
        mBytes = bytes;
        Matcher matcher = PAGE.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) count++;
        mPageCount = count;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public boolean hasRepairedXRef() {
        return false;
    }

    /** Nothing edits the document here. */
    public boolean isModified() {
        return false;
    }

    public void save(String path, SDFDoc.SaveMode mode, ProgressMonitor monitor) throws PDFNetException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(mBytes);
        } catch (IOException e) {
            throw new PDFNetException(e.getMessage());
        }
    }

    byte[] getBytes() {
        return mBytes;
    }
}
