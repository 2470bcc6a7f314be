// Stand-in for Adobe Experience Platform's Analytics extension (an analytics service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class Analytics {
    public static void registerExtension() throws InvalidInitException {
    }
}
