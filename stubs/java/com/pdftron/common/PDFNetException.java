// Stands in for PDFTron's com.pdftron.common.PDFNetException: the checked exception of the PDF renderer.
package com.pdftron.common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }
}
