// Stand-in for Adobe Experience Platform's Identity extension (a marketing service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class Identity {
    public static void registerExtension() throws InvalidInitException {
    }
}
