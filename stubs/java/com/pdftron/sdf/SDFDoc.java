// Stands in for PDFTron's com.pdftron.sdf.SDFDoc: only its save modes.
package com.pdftron.sdf;

public class SDFDoc {
    public enum SaveMode { INCREMENTAL }
}
