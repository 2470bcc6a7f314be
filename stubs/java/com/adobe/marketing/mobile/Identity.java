// Stand-in for Adobe Experience Platform's Identity extension (a marketing service): no Experience Cloud ID is known
// here (there is no Launch configuration to get one with), so a URL comes back without visitor info, as the SDK does.
package com.adobe.marketing.mobile;

public final class Identity {
    public static void registerExtension() throws InvalidInitException {
    }

    public static void appendVisitorInfoForURL(String url, AdobeCallback<String> callback) {
        callback.call(url);
    }
}
