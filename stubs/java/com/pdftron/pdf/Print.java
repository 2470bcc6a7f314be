// Stands in for PDFTron's com.pdftron.pdf.Print: hands a document's bytes to Android's print manager as a print job.
package com.pdftron.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.pdftron.common.PDFNetException;

import java.io.FileOutputStream;
import java.io.IOException;

public class Print {
    /**
     * This stub ignores printContent and isRtl and writes the stored bytes as they are, whereas
     * PDFTron's print job uses printContent to choose whether annotations are printed.
     */
    public static void startPrintJob(Context context, String jobName, PDFDoc doc, Integer printContent, Boolean isRtl) throws PDFNetException {
        if (doc == null) throw new PDFNetException("No document to print");
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(doc.getPageCount()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(doc.getBytes());
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, null);
    }
}
