// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): AESObfuscator
// (nothing is stored here, so there is nothing to obfuscate).
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
