// Stand-in for Adobe Experience Platform's Signal extension (a marketing service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class Signal {
    public static void registerExtension() throws InvalidInitException {
    }
}
