// Stand-in for Adobe Experience Platform's Lifecycle extension (a marketing service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class Lifecycle {
    public static void registerExtension() throws InvalidInitException {
    }
}
