// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): Obfuscator.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
