/*
 * Opens the private preferences file that ContextProvider also reads and exposes it as a final
 * field.
 */
package consent.sdk.core.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class InternalPreferences {
    public final SharedPreferences preferences;

    public InternalPreferences(Context context) {
        preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }
}
