// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
