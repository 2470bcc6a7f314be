package consent.sdk.core.handlers;

import android.content.Context;

public abstract class PayloadHandler {
    public final Context context;

    public PayloadHandler(Context context) {
        this.context = context;
    }

    // Takes a payload that the consent page reports through the JS bridge.
    public abstract void handle(String payload);
}
