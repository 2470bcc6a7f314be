// Stands in for PDFTron's com.pdftron.pdf.ProgressMonitor: a type in PDFDoc.save's signature.
package com.pdftron.pdf;

public interface ProgressMonitor {
}
