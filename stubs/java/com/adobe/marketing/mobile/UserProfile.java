// Stand-in for Adobe Experience Platform's UserProfile extension (a marketing service): registering it does nothing here.
package com.adobe.marketing.mobile;

public final class UserProfile {
    public static void registerExtension() throws InvalidInitException {
    }
}
