// Stand-in for Adobe Experience Platform's Campaign extension (a marketing service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class Campaign {
    public static void registerExtension() throws InvalidInitException {
    }
}
