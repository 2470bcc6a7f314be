// Stand-in for the Google Play Licensing Library (com.google.android.vending.licensing): ResponseData (the licence server's signed answer).
package com.google.android.vending.licensing;

public class ResponseData {
    public String userId;
}
